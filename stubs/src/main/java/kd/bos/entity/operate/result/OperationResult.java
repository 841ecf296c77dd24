// Stand-in for the Cosmic platform's OperationResult: how an operation went.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
