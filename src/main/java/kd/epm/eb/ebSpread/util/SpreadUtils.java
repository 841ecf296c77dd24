package kd.epm.eb.ebSpread.util;

/**
 * 表格组件的工具
 */
public class SpreadUtils {

    /** 表格组件的许可密钥：导出在此由 POI 写出，不用表格组件，无需设置 */
    public static void SetLicenseKey(boolean set) {
    }
}
