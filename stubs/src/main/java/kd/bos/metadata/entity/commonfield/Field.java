// Stand-in for the Cosmic platform's Field: the design metadata of an entity field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field<T> extends EntityItem<T> {

    private boolean mustInput;
    private EntityMetadata entityMetadata;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }
}
