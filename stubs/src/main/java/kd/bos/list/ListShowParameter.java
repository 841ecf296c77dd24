// Stand-in for the Cosmic platform's ListShowParameter: how a list of a bill or basedata is opened.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    /** the list's entity; the list (BillList) reads it from the custom param billFormId */
    public void setBillFormId(String billFormId) {
        setCustomParam("billFormId", billFormId);
    }
}
