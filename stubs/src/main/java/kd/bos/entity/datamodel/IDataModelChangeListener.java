// Stand-in for the Cosmic platform's IDataModelChangeListener: told when a field changes.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    default void propertyChanged(PropertyChangedArgs e) {
    }
}
