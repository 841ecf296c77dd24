// Stand-in for the Cosmic platform's FormConfig: the configuration of a form opened in code.
package kd.bos.form;

import java.io.Serializable;

public class FormConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityTypeId;

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
