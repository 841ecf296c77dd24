// Stand-in for the Cosmic platform's DynamicObjectType: the runtime type of an entity, known by its name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
