// Stand-in for the Cosmic platform's FieldProp: a field of an entity, known by its name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private String name;

    public FieldProp() {
    }

    public FieldProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
