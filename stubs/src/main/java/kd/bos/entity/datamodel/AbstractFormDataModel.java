// Stand-in for the Cosmic platform's form data model: any field key holds a value; entries are row collections.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Unlike the platform's model, this one reads no form metadata: a key counts as a field only once
 * defineEntry or defineBasedata has declared it or a value has been set on it. Changes reach the
 * listeners only while beginInit has not raised the init level.
 */
public class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;
    /** field key to the entry that holds it */
    private final Map<String, String> entryOfField = new HashMap<>();
    /** basedata field key to the entity it refers to */
    private final Map<String, String> basedataEntity = new HashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private int initLevel;

    public AbstractFormDataModel(String entityName) {
        this.dataEntity = new DynamicObject(new MainEntityType(entityName));
    }

    /** Declares the fields of an entry, so that setValue(field, value, row) reaches its rows. */
    public void defineEntry(String entryKey, String... fieldKeys) {
        for (String field : fieldKeys) {
            entryOfField.put(field, entryKey);
        }
        dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** Declares a basedata field: an id set on it holds the object of that id. */
    public void defineBasedata(String fieldKey, String entityName) {
        basedataEntity.put(fieldKey, entityName);
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public Object getValue(String key) {
        return entryOfField.containsKey(key) ? getValue(key, 0) : dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryOfField.get(key));
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        if (entryOfField.containsKey(key)) {
            setValue(key, value, 0);
            return;
        }
        if (basedataEntity.containsKey(key) && value != null && !(value instanceof DynamicObject)) {
            value = BusinessDataServiceHelper.loadSingle(value, basedataEntity.get(key));
        }
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        fire(key, new ChangeData(0, dataEntity, old, value));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject entryRow = getEntryEntity(entryOfField.get(key)).get(row);
        Object old = entryRow.get(key);
        entryRow.set(key, value);
        fire(key, new ChangeData(row, entryRow, old, value));
    }

    private void fire(String key, ChangeData change) {
        if (initLevel > 0) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key), new ChangeData[]{change});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners)) {
            listener.propertyChanged(args);
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFieldKeys().length; f++) {
                row.set(setter.getFieldKeys()[f], f < values.length ? values[f] : null);
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** A field of the form: one that holds a value, belongs to an entry or is a basedata field (a field not on the form never gets one). */
    @Override
    public IDataEntityProperty getProperty(String key) {
        return dataEntity.containsProperty(key) || entryOfField.containsKey(key) || basedataEntity.containsKey(key) ? new FieldProp(key) : null;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel--;
    }
}
