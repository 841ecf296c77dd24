// Stand-in for the Cosmic platform's MainEntityType: the type of a form's or bill's main entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }
}
