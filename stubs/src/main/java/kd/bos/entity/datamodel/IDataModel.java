// Stand-in for the Cosmic platform's IDataModel: the values of a form, its fields and entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryData(String entryKey);

    IDataEntityProperty getProperty(String key);

    void beginInit();

    void endInit();

    void addDataModelChangeListener(IDataModelChangeListener listener);
}
