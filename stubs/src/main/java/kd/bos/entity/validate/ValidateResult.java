// Stand-in for the Cosmic platform's ValidateResult: the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }
}
