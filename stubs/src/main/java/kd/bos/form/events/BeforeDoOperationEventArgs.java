// Stand-in for the Cosmic platform's BeforeDoOperationEventArgs: a form operation is about to run; its source is the FormOperate.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * This stub has no setCancel, unlike the platform's event.
 */
public class BeforeDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    /** the rows selected in a list when the operation runs there */
    private final transient ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source) {
        this(source, new ListSelectedRowCollection());
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
