// Stand-in for the Cosmic platform's DynamicObjectType: the runtime type of an entity, known by its name, with its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    protected transient DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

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

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }
}
