/*
 * Declares only the fixed template type, with stored code 0, which getNumber returns for comparing
 * with stored values.
 */
package kd.epm.eb.common.enums;

/**
 * 预算模板类型（eb_templateentity.templatetype）：固定模板；动态模板为 "1"
 */
public enum BgTemplateTypeEnum {

    EBFIX("0");

    private final String number;

    BgTemplateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
