// Stand-in for the Cosmic platform's EntryProp: an entry property, whose rows are of _collectionItemPropertyType.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {

    public DynamicObjectType _collectionItemPropertyType;
}
