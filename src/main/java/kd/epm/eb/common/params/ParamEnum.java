package kd.epm.eb.common.params;

/**
 * 体系参数：BG018 导出模板时不导出组织、版本、数据类型页面维度
 */
public enum ParamEnum {
    BG018
}
