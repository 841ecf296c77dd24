/*
 * Each process type carries a string number and an int index from 1 to 3, which callers read
 * through the two getters.
 */
package kd.epm.eb.common.enums;

/**
 * 流程类型：报表的来源（任务中的报表、报表编制），及规则执行；变量取值按流程类型保存（eb_rulevariable.processtype）
 */
public enum ProcessTypeEnum {

    TASK("task", 1),
    REPORT("report", 2),
    RULE("rule", 3);

    private final String number;
    private final int index;

    ProcessTypeEnum(String number, int index) {
        this.number = number;
        this.index = index;
    }

    public String getNumber() {
        return number;
    }

    public int getIndex() {
        return index;
    }
}
