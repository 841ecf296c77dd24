/*
 * Collects the options for opening a member range picker: business model, preset conditions, close
 * callback, filters, sign, and flags for views, properties, variables and budget period root
 * selection. canSelectBudgetPeriodRoot starts true, the other booleans start false, and the
 * references start null. Only the close callback has a getter here.
 */
package kd.epm.eb.common.entity.memberF7;

import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 成员范围 F7 的参数，随打开参数交给 F7 页面
 */
public class RangeF7Param {

    private Long bizModelId;
    private List<MemberCondition> con_list;
    private CloseCallBack closeCallBack;
    private List<QFilter> qFilters;
    private String sign;
    private boolean enableView;
    private boolean openProperty;
    private boolean multiVariable;
    /**
     * Held as a string, unlike the boolean flags around it.
     */
    private String isNeedVar;
    /**
     * Defaults to true, so the root can be selected unless a caller turns it off.
     */
    private boolean canSelectBudgetPeriodRoot = true;

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setCon_list(List<MemberCondition> con_list) {
        this.con_list = con_list;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public void setOpenProperty(boolean openProperty) {
        this.openProperty = openProperty;
    }

    public void setMultiVariable(boolean multiVariable) {
        this.multiVariable = multiVariable;
    }

    public void setIsNeedVar(String isNeedVar) {
        this.isNeedVar = isNeedVar;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }
}
