// Stand-in for the Cosmic platform's AfterDoOperationEventArgs: a form operation ran; its source is the FormOperate, its result how it went.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient OperationResult operationResult;

    /**
     * operateKey is dropped here; the platform's event returns it from getOperateKey.
     */
    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        super(source);
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
