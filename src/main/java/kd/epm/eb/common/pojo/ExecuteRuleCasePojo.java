/*
 * Mutable carrier for the ids of the model, the business model and the selected rule case. It is
 * set and read through plain accessors with no checks.
 */
package kd.epm.eb.common.pojo;

/**
 * 打开规则执行方案列表时的预置：体系、业务模型、选中的方案
 */
public class ExecuteRuleCasePojo {

    /**
     * Fields start null, and each getter returns whatever was last set, null included.
     */
    private Long modelIdLong;
    private Long businessModelIdLong;
    private Long selectedExecuteRuleCaseIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Long getBusinessModelIdLong() {
        return businessModelIdLong;
    }

    public void setBusinessModelIdLong(Long businessModelIdLong) {
        this.businessModelIdLong = businessModelIdLong;
    }

    public Long getSelectedExecuteRuleCaseIdLong() {
        return selectedExecuteRuleCaseIdLong;
    }

    public void setSelectedExecuteRuleCaseIdLong(Long selectedExecuteRuleCaseIdLong) {
        this.selectedExecuteRuleCaseIdLong = selectedExecuteRuleCaseIdLong;
    }
}
