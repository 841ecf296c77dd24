// Stand-in for the Cosmic platform's FormMetadata: the design metadata of a form, with its entity's id.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}
