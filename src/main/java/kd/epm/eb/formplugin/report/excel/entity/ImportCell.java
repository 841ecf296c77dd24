/*
 * Keeps one imported cell's text and, for numeric cells, its format index and format string. With
 * these, getDataValue can render the number the way the sheet showed it, using a POI
 * DataFormatter.
 */
package kd.epm.eb.formplugin.report.excel.entity;

import org.apache.poi.ss.usermodel.DataFormatter;

/**
 * 导入文件中的一个单元格：读到的值（文本、数字的原值），数字另记其格式，写错误日志时按格式显示
 */
public class ImportCell {

    /**
     * For numbers this is the raw value as text, which getDataValue parses back to a double; text
     * that does not parse throws NumberFormatException there.
     */
    private final String value;
    private final boolean number;
    private final int formatIndex;
    private final String formatString;

    public ImportCell(String value, boolean number, int formatIndex, String formatString) {
        this.value = value;
        this.number = number;
        this.formatIndex = formatIndex;
        this.formatString = formatString;
    }

    public String getValue() {
        return value;
    }

    /** 按单元格格式显示的文本 */
    public String getDataValue(DataFormatter formatter) {
        // Text cells and numbers without a format string come back unchanged; a number with a
        // format is rendered by it, e.g. 0.25 with format 0% gives 25%.
        if (number && formatString != null) {
            return formatter.formatRawCellContents(Double.parseDouble(value), formatIndex, formatString);
        }
        return value;
    }
}
