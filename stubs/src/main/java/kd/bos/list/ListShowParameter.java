// Stand-in for the Cosmic platform's ListShowParameter: how a list (or F7 list) is opened, with its filter.
package kd.bos.list;

import java.util.ArrayList;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private static final long serialVersionUID = 1L;

    private ListFilterParameter listFilterParameter = new ListFilterParameter(new ArrayList<>(), null);

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
