// Stand-in for the Cosmic platform's AfterDoOperationEventArgs: a form operation ran; its source is the FormOperate.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }
}
