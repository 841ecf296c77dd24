/*
 * Each import mode pairs a stored code with a multilingual label resolved when getDesc is called;
 * getEnumByCode maps a code back to its mode.
 */
package kd.epm.eb.common.report.excel.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * 导入数据的方式：非空值覆盖（空单元格不改数据），空值覆盖（空单元格清除数据）
 */
public enum ImportDataTypeEnum {

    value_cover_import("1", new MultiLangEnumBridge("非空值覆盖", "ImportDataTypeEnum_0", "epm-eb-common")),
    empty_cover_import("2", new MultiLangEnumBridge("空值覆盖", "ImportDataTypeEnum_1", "epm-eb-common"));

    private final String code;
    private final MultiLangEnumBridge desc;

    ImportDataTypeEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /** 没有该编码时为 null */
    public static ImportDataTypeEnum getEnumByCode(String code) {
        for (ImportDataTypeEnum value : values()) {
            // Compares from the constant side, so a null code matches nothing and the method
            // returns null; e.g. "2" gives empty_cover_import.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
