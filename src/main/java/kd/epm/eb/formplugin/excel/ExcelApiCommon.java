package kd.epm.eb.formplugin.excel;

/**
 * Excel 插件接口的公共常量
 */
public class ExcelApiCommon {

    /** 返回给 Excel 的保存的单元格数 */
    public static final String KEY_SAVEDATAS = "saveDatas";
}
