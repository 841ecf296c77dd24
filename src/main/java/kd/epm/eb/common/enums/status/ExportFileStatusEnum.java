package kd.epm.eb.common.enums.status;

/**
 * 导入导出文件列表（t_eb_exportfilelist.fstatus）的状态
 */
public enum ExportFileStatusEnum {

    IMPORT_END("6"),
    IMPORT_FAIL("7");

    private final String index;

    ExportFileStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
