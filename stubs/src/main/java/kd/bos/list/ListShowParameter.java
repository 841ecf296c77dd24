// Stand-in for the Cosmic platform's ListShowParameter: how a list of a bill or basedata (or an F7 list) is opened, with its filter.
package kd.bos.list;

import java.util.ArrayList;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private ListFilterParameter listFilterParameter = new ListFilterParameter(new ArrayList<>(), null);

    /** the list's entity; the list (BillList) reads it from the custom param billFormId */
    public void setBillFormId(String billFormId) {
        setCustomParam("billFormId", billFormId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
