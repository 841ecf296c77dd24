/*
 * A SAX handler over one worksheet's xml that builds a 0-based row/column grid of ImportCell
 * values. startElement tracks the current row, column, cell type and style. characters collects
 * text only inside v or t elements. endElement turns each non-empty c element into a cell. Shared
 * strings are resolved through sst and number formats through stylesTable, so both must be set
 * before parsing. Counting against maxReadCellCount stops oversized sheets early.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;

/**
 * 逐个读工作表 xml（sheetN.xml）的单元格：共享字符串、行内字符串、数字（记其格式），
 * 按单元格位置放入从 0 起的行列表格，空缺处为空单元格；超过 maxReadCellCount 个单元格时拒绝。
 */
public class ExcelXlsxReader extends DefaultHandler {

    private StylesTable stylesTable;
    private SharedStringsTable sst;
    private int curRow;
    private int curCol;
    private boolean tElement;
    /**
     * Counts non-empty cells. It is reset only through its setter, so a reused reader keeps
     * counting across sheets unless the caller resets it.
     */
    private int totalCellSize;
    private int maxReadCellCount;
    private final List<List<ImportCell>> currentSheetTableData = new ArrayList<>(16);

    private String cellType;
    private String cellStyle;
    private final StringBuilder text = new StringBuilder();
    private boolean vElement;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("row".equals(qName)) {
            String r = attributes.getValue("r");
            // The row's r attribute is 1-based, so r="7" gives curRow 6. A row without r follows
            // the previous one. curCol resets to -1 so that a first cell without r lands in column
            // 0.
            curRow = r == null ? curRow + 1 : Integer.parseInt(r) - 1;
            curCol = -1;
        } else if ("c".equals(qName)) {
            String r = attributes.getValue("r");
            // CellReference turns "C7" into column 2. The text buffer resets here so each cell
            // collects only its own value.
            curCol = r == null ? curCol + 1 : new CellReference(r).getCol();
            cellType = attributes.getValue("t");
            cellStyle = attributes.getValue("s");
            text.setLength(0);
        } else if ("v".equals(qName)) {
            vElement = true;
        } else if ("t".equals(qName)) {
            tElement = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (vElement || tElement) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("v".equals(qName)) {
            vElement = false;
        } else if ("t".equals(qName)) {
            tElement = false;
        } else if ("c".equals(qName) && text.length() > 0) {
            if (++totalCellSize > maxReadCellCount) {
                throw new KDBizException(ResManager.loadResFormat("页签的单元格数量超过%1个，不允许导入。", "ExcelXlsxReader_0",
                        "epm-eb-formplugin", maxReadCellCount));
            }
            putCell(curRow, curCol, newCell(text.toString()));
        }
    }

    private ImportCell newCell(String value) {
        if ("s".equals(cellType)) {
            // For t="s" the collected text is an index into the shared strings table, and the cell
            // holds that entry's string.
            return new ImportCell(sst.getItemAt(Integer.parseInt(value)).getString(), false, 0, null);
        }
        if (cellType == null || "n".equals(cellType)) {
            // A missing t, or t="n", is a number. Its s attribute indexes the styles table.
            // Without a style the cell gets format 0 and "General".
            XSSFCellStyle style = cellStyle == null ? null : stylesTable.getStyleAt(Integer.parseInt(cellStyle));
            return new ImportCell(value, true, style == null ? 0 : style.getDataFormat(),
                    style == null ? "General" : style.getDataFormatString());
        }
        // Any other type, such as inline strings, booleans, formula strings or errors, keeps the
        // raw text as a non-numeric cell.
        return new ImportCell(value, false, 0, null);
    }

    /**
     * Pads missing rows with empty lists and skipped columns with empty cells, then appends. For
     * example, a first cell at D3 (row 2, col 3) creates rows 0 to 2 and puts three empty cells
     * before it. This relies on cells arriving in ascending column order within a row.
     */
    private void putCell(int row, int col, ImportCell cell) {
        while (currentSheetTableData.size() <= row) {
            currentSheetTableData.add(new ArrayList<>(16));
        }
        List<ImportCell> cells = currentSheetTableData.get(row);
        while (cells.size() < col) {
            cells.add(new ImportCell(null, false, 0, null));
        }
        cells.add(cell);
    }

    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    public void setSst(SharedStringsTable sst) {
        this.sst = sst;
    }

    public void setCurRow(int curRow) {
        this.curRow = curRow;
    }

    public void setCurCol(int curCol) {
        this.curCol = curCol;
    }

    public void setTElement(boolean tElement) {
        this.tElement = tElement;
    }

    public int getTotalCellSize() {
        return totalCellSize;
    }

    public void setTotalCellSize(int totalCellSize) {
        this.totalCellSize = totalCellSize;
    }

    public void setMaxReadCellCount(int maxReadCellCount) {
        this.maxReadCellCount = maxReadCellCount;
    }

    public List<List<ImportCell>> getCurrentSheetTableData() {
        return currentSheetTableData;
    }
}
