// Stand-in for the Cosmic platform's DataEntityPropertyCollection: the properties of an entity type, by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public IDataEntityProperty get(String name) {
        return stream().filter(p -> name.equalsIgnoreCase(p.getName())).findFirst().orElse(null);
    }
}
