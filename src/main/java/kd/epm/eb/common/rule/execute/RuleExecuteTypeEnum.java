/*
 * Lists the ways rules can run; each constant carries the string code used for it.
 */
package kd.epm.eb.common.rule.execute;

/**
 * 规则执行方式：REPEAT_CALC 按变动数据重算依赖的规则
 */
public enum RuleExecuteTypeEnum {

    REPEAT_CALC("repeatcalc");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
