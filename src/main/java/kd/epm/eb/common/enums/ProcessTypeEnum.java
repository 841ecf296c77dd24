package kd.epm.eb.common.enums;

/**
 * 流程类型：变量取值按流程类型保存（eb_rulevariable.processtype）
 */
public enum ProcessTypeEnum {

    RULE(3);

    private final int index;

    ProcessTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
