/*
 * Each preset dimension ties its constant name, which also serves as the dimension number, to a
 * member tree model and a member structure table; getEnumByMemberTreemodel maps a tree model back
 * to its dimension.
 */
package kd.epm.eb.common.enums;

/**
 * 系统预置维度：编码、成员树模型、成员结构表
 */
public enum SysDimensionEnum {

    Entity("epm_entitymembertree", "t_eb_structofent"),
    Account("epm_accountmembertree", "t_eb_structofaccount"),
    BudgetPeriod("epm_periodmembertree", "t_eb_structofperiod"),
    Version("epm_versionmembertree", "t_eb_structofversion"),
    DataType("epm_datatypemembertree", "t_eb_structofdatatype"),
    Currency("epm_currencymembertree", "t_eb_structofcurrency"),
    Metric("epm_metricmembertree", "t_eb_structofmetric");

    private final String memberTreemodel;
    private final String memberTreetable;

    SysDimensionEnum(String memberTreemodel, String memberTreetable) {
        this.memberTreemodel = memberTreemodel;
        this.memberTreetable = memberTreetable;
    }

    public String getNumber() {
        return name();
    }

    public String getMemberTreemodel() {
        return memberTreemodel;
    }

    public String getMemberTreetable() {
        return memberTreetable;
    }

    public static SysDimensionEnum getEnumByMemberTreemodel(String memberTreemodel) {
        for (SysDimensionEnum e : values()) {
            // Matching is exact and case-sensitive; a null argument matches nothing, and an
            // unknown model makes the method return null.
            if (e.memberTreemodel.equals(memberTreemodel)) {
                return e;
            }
        }
        return null;
    }
}
