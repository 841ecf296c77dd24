/*
 * Export and import file states stored as string codes "1" to "7", covering running, finished,
 * failed, cancelled, partial and import outcomes.
 */
package kd.epm.eb.common.enums.status;

/**
 * 导入导出文件列表（t_eb_exportfilelist.fstatus）的状态
 */
public enum ExportFileStatusEnum {

    EXPORT_ING("1"), EXPORT_END("2"), EXPORT_FAIL("3"), EXPORT_CANCEL_END("4"), PART_END("5"), IMPORT_END("6"), IMPORT_FAIL("7");

    private final String index;

    ExportFileStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
