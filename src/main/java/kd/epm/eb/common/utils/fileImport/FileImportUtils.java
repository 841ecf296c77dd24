/*
 * Helps fill import template sheets with Apache POI. It fetches rows and cells, creating them when
 * they are absent, and attaches a comment to a cell as a hint.
 */
package kd.epm.eb.common.utils.fileImport;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 导入模板的 POI 工具：行、单元格不存在时创建，单元格批注提示。
 */
public class FileImportUtils {

    /**
     * Stateless singleton.
     */
    private static final FileImportUtils INSTANCE = new FileImportUtils();

    public static FileImportUtils getInstance() {
        return INSTANCE;
    }

    /**
     * An existing row is returned so its cells are kept; createRow is only used for a missing
     * index.
     */
    public Row getRow(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row != null ? row : sheet.createRow(rowIndex);
    }

    /**
     * Same pattern for cells, so repeated calls never replace existing content.
     */
    public Cell getCell(Row row, int colIndex) {
        Cell cell = row.getCell(colIndex);
        return cell != null ? cell : row.createCell(colIndex);
    }

    /** 单元格批注，作为填写提示 */
    public void setCellTips(Cell cell, String tips) {
        Sheet sheet = cell.getSheet();
        CreationHelper helper = sheet.getWorkbook().getCreationHelper();
        Drawing<?> drawing = sheet.createDrawingPatriarch();
        // The comment box spans three columns to the right and three rows down from the cell, so
        // for C5 it reaches F8.
        ClientAnchor anchor = helper.createClientAnchor();
        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 3);
        anchor.setRow1(cell.getRowIndex());
        anchor.setRow2(cell.getRowIndex() + 3);
        Comment comment = drawing.createCellComment(anchor);
        comment.setString(helper.createRichTextString(tips));
        // Any comment the cell already had is replaced.
        cell.setCellComment(comment);
    }
}
