package kd.epm.eb.common.params;

/**
 * 体系参数（epm_modelparam：model、number、value）及其默认值；BG039 的值为各子参数的 JSON
 */
public enum ParamEnum {

    /** 导出模板时不导出组织、版本、数据类型页面维度 */
    BG018("false"),
    /** 启用方案变动驱动 */
    BG025("false"),
    /** 每条规则执行时长 */
    BG026("30"),
    /** 采集变动数据 */
    BG027("false"),
    /** 多维计算分页：分页数、分页方式（0 不分页，1 按组织，2 按笛卡尔积）、按笛卡尔积分页大小 */
    BG039("{\"custom_shrek_page\":1,\"shrek_page_type\":0,\"custom_shrek_cart_page\":1000000}"),
    /** 多维分页大小 */
    BG040("10000000"),
    /** 右式含实数时执行范围笛卡尔积上限，0 不检查 */
    BG044("1000000"),
    /** 启用模板范围筛选 */
    BG072("false"),
    /** 不可拆分维度的最大运算数量 */
    BG075("1000000"),
    /** 导出时带小数的数值按显示格式转为录入值 */
    EXPORT_FORMAT_VALUE("false"),
    /** 非明细成员的单元格可录入 */
    EDIT_NO_LEAF_CELL("false");

    private final String defaultValue;

    ParamEnum(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
