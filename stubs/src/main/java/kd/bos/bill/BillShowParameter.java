// Stand-in for the Cosmic platform's BillShowParameter: how a bill is opened, with its primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
