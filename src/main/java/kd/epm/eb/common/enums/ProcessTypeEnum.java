package kd.epm.eb.common.enums;

/**
 * 报表的来源：任务中的报表、报表编制
 */
public enum ProcessTypeEnum {

    TASK("task"),
    REPORT("report");

    private final String number;

    ProcessTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
