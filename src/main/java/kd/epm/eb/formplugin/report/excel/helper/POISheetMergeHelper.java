/*
 * Copies each sheet of a source workbook into a streaming export workbook. For each sheet it
 * checks for export cancellation and creates a same-named sheet with the same hidden state. It
 * then copies rows and cells, taking styles through a cache keyed by source style index, followed
 * by column widths and hidden flags, merged regions and data validations. Row and column indexes
 * are kept, so addresses match the source.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.report.excel.ExportExceptionHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 把一个工作簿的各页复制为导出工作簿的新页：值、公式、样式、合并格、列宽、隐藏的行列、数据有效性、隐藏的页
 */
public class POISheetMergeHelper {

    /**
     * sourceType：报表类型（fix、dynamic）；colOffset、rowOffset：报表表格之前的列、行数（页面维度、模板信息），随页原样复制
     */
    public static void mergeWorkBook(boolean needFlush, SXSSFWorkbook workbook, Workbook source, String sourceType,
                                     Long exportLogId, int colOffset, int rowOffset) {
        // The cache spans all sheets of one call, so each source style index becomes exactly one
        // target style, keeping the number of created styles down.
        Map<Short, CellStyle> styles = new HashMap<>(16);
        for (int i = 0; i < source.getNumberOfSheets(); i++) {
            // Checked once per sheet before copying, so a cancel takes effect between sheets.
            ExportExceptionHelper.getInstance().judgeExportCancel(exportLogId);
            Sheet from = source.getSheetAt(i);
            Sheet to = workbook.createSheet(from.getSheetName());
            workbook.setSheetHidden(workbook.getSheetIndex(to), source.isSheetHidden(i));
            int lastCol = 0;
            for (Row fromRow : from) {
                Row toRow = to.createRow(fromRow.getRowNum());
                toRow.setHeight(fromRow.getHeight());
                toRow.setZeroHeight(fromRow.getZeroHeight());
                // getLastCellNum is one past the last cell index, or -1 for an empty row, so
                // lastCol ends as the widest row's column count, and widths are copied for columns
                // 0 to lastCol-1.
                lastCol = Math.max(lastCol, fromRow.getLastCellNum());
                for (Cell fromCell : fromRow) {
                    Cell toCell = toRow.createCell(fromCell.getColumnIndex());
                    toCell.setCellStyle(styles.computeIfAbsent(fromCell.getCellStyle().getIndex(), k -> {
                        CellStyle style = workbook.createCellStyle();
                        style.cloneStyleFrom(fromCell.getCellStyle());
                        return style;
                    }));
                    // Formula cells copy only the formula text, not the cached result; blank and
                    // error cells get only the style.
                    switch (fromCell.getCellType()) {
                        case FORMULA:
                            toCell.setCellFormula(fromCell.getCellFormula());
                            break;
                        case NUMERIC:
                            toCell.setCellValue(fromCell.getNumericCellValue());
                            break;
                        case BOOLEAN:
                            toCell.setCellValue(fromCell.getBooleanCellValue());
                            break;
                        case STRING:
                            toCell.setCellValue(fromCell.getStringCellValue());
                            break;
                        default:
                            break;
                    }
                }
            }
            for (int c = 0; c < lastCol; c++) {
                to.setColumnWidth(c, from.getColumnWidth(c));
                to.setColumnHidden(c, from.isColumnHidden(c));
            }
            // Regions are added at the same addresses, which is valid because rows and cells keep
            // their original indexes.
            for (CellRangeAddress region : from.getMergedRegions()) {
                to.addMergedRegion(region);
            }
            for (DataValidation validation : from.getDataValidations()) {
                // Each validation is rebuilt through the target sheet's own helper from the source
                // constraint and regions.
                to.addValidationData(to.getDataValidationHelper().createValidation(
                        validation.getValidationConstraint(),
                        validation.getRegions()));
            }
        }
    }
}
