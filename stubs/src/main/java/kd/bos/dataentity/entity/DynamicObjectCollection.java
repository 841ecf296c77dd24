// Stand-in for the Cosmic platform's DynamicObjectCollection: a list of rows with their row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dynamicObjectType;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /** Adds a new row of this collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }
}
