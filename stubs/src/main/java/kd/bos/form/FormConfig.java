// Stand-in for the Cosmic platform's FormConfig: a form's configuration, here its entity.
package kd.bos.form;

import java.io.Serializable;

public class FormConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityTypeId;

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
