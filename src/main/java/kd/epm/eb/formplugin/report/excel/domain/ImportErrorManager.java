/*
 * Collects import problems at three levels (whole file, whole sheet, single row) and writes the
 * sheet and row ones into one XSSF workbook per file, next to a copy of the imported data. Sheet
 * and row entries are grouped by workbook index and then by sheet name. Row notices from
 * addCellInfo are stored apart from row errors but are written the same way.
 * writeTableData2ErrorWorkBook must run for a sheet before buildErrorWorkBook runs for its file,
 * because the second call only fills a workbook that the first one created.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataErrorInfo;
import kd.epm.eb.spread.report.excel.helper.POIHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportErrorManager {
    /**
     * Upper limit, in characters, for the joined sheet message and for text already in a row's
     * message cell before more is added.
     */
    private static final int MAX_ERROR_STR_LEN = 200;
    /**
     * Output workbooks keyed by file name. An entry appears only when writeTableData2ErrorWorkBook
     * finds messages for some sheet of that file.
     */
    private final Map<String, Workbook> errorWorkBookMap;
    private final List<ReportImportDataErrorInfo> fileErrorList;
    /**
     * Sheet-level errors by workbook index, then sheet name, then messages in the order added. Any
     * non-empty list moves that sheet's copied data down one row.
     */
    private final Map<Integer, Map<String, List<ReportImportDataErrorInfo>>> sheetErrorMap;
    /**
     * Row-level errors with the same two keys. Each error holds the data row index it points to.
     */
    private final Map<Integer, Map<String, List<ReportImportDataErrorInfo>>> cellErrorMap;

    /**
     * Row-level notices with the same layout. buildErrorWorkBook merges them into the row errors
     * so that they land in the same message column.
     */
    private final Map<Integer, Map<String, List<ReportImportDataErrorInfo>>> cellInfoMap;

    public ImportErrorManager() {
        errorWorkBookMap = new HashMap<>(16);
        fileErrorList = new ArrayList<>(16);
        sheetErrorMap = new HashMap<>(16);
        cellErrorMap = new HashMap<>(16);
        cellInfoMap = new HashMap<>(16);
    }

    public Map<String, Workbook> getErrorWorkBookMap() {
        return errorWorkBookMap;
    }
    
    /**
     * File errors are only stored here and are never written into an error workbook. Callers read
     * them back through getImportFileError.
     */
    public void addFileError(String errorInfo) {
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(errorInfo);
        fileErrorList.add(reportImportDataErrorInfo);
    }


    public void addSheetError(Integer currentWorkbookIndex, String errorInfo, String sheetName) {
        // Sheet errors carry row 0, but that index goes unused because buildErrorWorkBook always
        // writes them to cell (0,0).
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(errorInfo, sheetName, 0);
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = sheetErrorMap
                .computeIfAbsent(currentWorkbookIndex, t -> new HashMap<>(16))
                .computeIfAbsent(sheetName, t -> new ArrayList<>(16));
        reportImportDataErrorInfos.add(reportImportDataErrorInfo);
    }

    /**
     * rowIndex is the data row in tableData, before any shift for a sheet-error row.
     */
    public void addCellError(Integer currentWorkbookIndex, String errorInfo, String sheetName, int rowIndex) {
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(errorInfo, sheetName, rowIndex);
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = cellErrorMap
                .computeIfAbsent(currentWorkbookIndex, t -> new HashMap<>(16))
                .computeIfAbsent(sheetName, t -> new ArrayList<>(16));
        reportImportDataErrorInfos.add(reportImportDataErrorInfo);

    }


    public void addCellInfo(Integer currentWorkbookIndex, String errorInfo, String sheetName, int rowIndex) {
        ReportImportDataErrorInfo reportImportDataErrorInfo = new ReportImportDataErrorInfo(errorInfo, sheetName, rowIndex);
        List<ReportImportDataErrorInfo> reportImportDataErrorInfos = cellInfoMap
                .computeIfAbsent(currentWorkbookIndex, t -> new HashMap<>(16))
                .computeIfAbsent(sheetName, t -> new ArrayList<>(16));
        reportImportDataErrorInfos.add(reportImportDataErrorInfo);

    }

    public List<ReportImportDataErrorInfo> getImportFileError() {
        return fileErrorList;
    }

    public boolean hasFileError() {
        return CollectionUtils.isNotEmpty(fileErrorList);
    }

    /**
     * True if any workbook has a sheet error or a row error. Row notices alone do not count.
     */
    public boolean hasSheetOrCellError() {
        return MapUtils.isNotEmpty(sheetErrorMap) || MapUtils.isNotEmpty(cellErrorMap);
    }

    public boolean hasCellInfo() {
        return MapUtils.isNotEmpty(cellInfoMap);
    }


    /**
     * Decides the one-row shift used by both writers. It is true only when this workbook index has
     * a non-empty list under this exact sheet name.
     */
    public boolean hasSheetError(Integer currentWorkBookIndex, String sheetName) {
        if (sheetErrorMap.size() == 0) {
            return false;
        }

        Map<String, List<ReportImportDataErrorInfo>> reportImportDataSheetErrorInfosMap
                = sheetErrorMap.get(currentWorkBookIndex);

        if (reportImportDataSheetErrorInfosMap != null &&
                reportImportDataSheetErrorInfosMap.size() > 0) {
            List<ReportImportDataErrorInfo> reportImportDataErrorInfos
                    = reportImportDataSheetErrorInfosMap.get(sheetName);
            return CollectionUtils.isNotEmpty(reportImportDataErrorInfos);
        }

        return false;
    }

    public void writeTableData2ErrorWorkBook(Integer currentWorkBookIndex, String fileName, String sheetName, List<List<ImportCell>> tableData) {
        // Returns early only when no workbook at all has messages. The check for this particular
        // sheet comes further down.
        if (sheetErrorMap.size() == 0 && cellErrorMap.size() == 0 && cellInfoMap.size() == 0) {
            return;
        }
        ImportSheetManager importSheetManager = new ImportSheetManager(sheetName, tableData);
        DataFormatter formatter = new DataFormatter();

        // Any of these can be null when only other workbook indexes have messages, and a missing
        // sheet name also yields null. CollectionUtils.isNotEmpty treats null as empty.
        Map<String, List<ReportImportDataErrorInfo>> sheetErrorData = sheetErrorMap.get(currentWorkBookIndex);
        Map<String, List<ReportImportDataErrorInfo>> cellErrorData = cellErrorMap.get(currentWorkBookIndex);
        Map<String, List<ReportImportDataErrorInfo>> cellInfoData = cellInfoMap.get(currentWorkBookIndex);

        List<ReportImportDataErrorInfo> sheetErrorList = new ArrayList<>(16);
        if(sheetErrorData != null){
            sheetErrorList = sheetErrorData.get(sheetName);
        }

        List<ReportImportDataErrorInfo> cellErrorList = new ArrayList<>(16);
        if(cellErrorData != null){
            cellErrorList = cellErrorData.get(sheetName);
        }

        List<ReportImportDataErrorInfo> cellInfoList = new ArrayList<>(16);
        if(cellInfoData != null){
            cellInfoList = cellInfoData.get(sheetName);
        }

        boolean hasErrorInfo = CollectionUtils.isNotEmpty(sheetErrorList) || CollectionUtils.isNotEmpty(cellErrorList) || CollectionUtils.isNotEmpty(cellInfoList);
        if (hasErrorInfo) {
            // One workbook per file name gathers every annotated sheet of that file. It is created
            // for the first sheet that has messages.
            Workbook workbook = errorWorkBookMap.get(fileName);
            if (workbook == null) {
                workbook = new XSSFWorkbook();
                errorWorkBookMap.put(fileName, workbook);
            }
            // POI rejects a sheet name that already exists in the workbook, so each sheet of a
            // file can be written only once.
            Sheet sheet = workbook.createSheet(sheetName);
            int rowOffset = 0;
            int colOffset = 0;
            // Example: with both a sheet error and a row error, the value at data row 2, column 3
            // lands in Excel row 3, column 4. Row 0 stays free for the sheet message and column 0
            // for row messages.
            if(CollectionUtils.isNotEmpty(sheetErrorList)){
                rowOffset = 1;
            }
            if(CollectionUtils.isNotEmpty(cellErrorList) || CollectionUtils.isNotEmpty(cellInfoList)){
                colOffset = 1;
            }
            for (int rowIndex = 0; rowIndex < tableData.size(); rowIndex++) {
                List<ImportCell> colList = tableData.get(rowIndex);
                // Empty or null data rows create no Excel row, but later rows keep their shifted
                // index.
                if (!CollectionUtils.isEmpty(colList)) {
                    int excelRowIndex = rowIndex + rowOffset;

                    Row row = sheet.getRow(excelRowIndex);
                    if (row == null) {
                        row = sheet.createRow(excelRowIndex);
                    }

                    for (int colIndex = 0; colIndex < colList.size(); colIndex++) {
                        // The text from importSheetManager only decides whether the cell is
                        // skipped as blank. The stored value comes from the ImportCell through the
                        // DataFormatter.
                        String cellValue = importSheetManager.getCellValue(rowIndex, colIndex);
                        ImportCell importCell = colList.get(colIndex);
                        if (!StringUtils.isBlank(cellValue)) {
                            int excelColIndex = colIndex + colOffset;
                            Cell cell = row.getCell(excelColIndex);
                            if (cell == null) {
                                cell = row.createCell(excelColIndex);
                            }
                            cell.setCellValue(importCell.getDataValue(formatter));
                        }
                    }
                }
            }
        }
    }


    /**
     * Each call adds a new red, bold, wrapping style and font to the workbook, so every
     * buildErrorWorkBook call adds one more of each.
     */
    private CellStyle createErrorInfoStyle(Workbook workbook) {
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.index);
        font.setBold(true);
        cellStyle.setFont(font);
        cellStyle.setWrapText(true);
        return cellStyle;
    }


    public void buildErrorWorkBook(String fileName, Integer currentWorkBookIndex) {
        // Same global early exit as in writeTableData2ErrorWorkBook.
        if (sheetErrorMap.size() == 0 && cellErrorMap.size() == 0 && cellInfoMap.size() == 0) {
            return;
        }

        Map<String, List<ReportImportDataErrorInfo>> sheetErrorData = sheetErrorMap.get(currentWorkBookIndex);
        Map<String, List<ReportImportDataErrorInfo>> cellErrorData = cellErrorMap.get(currentWorkBookIndex);
        Map<String, List<ReportImportDataErrorInfo>> cellInfoData = cellInfoMap.get(currentWorkBookIndex);

        // With no workbook from writeTableData2ErrorWorkBook for this file there is nowhere to
        // write, so this index's messages are not written.
        Workbook workbook = errorWorkBookMap.get(fileName);
        if (workbook == null) {
            return;
        }

        CellStyle cellStyle = createErrorInfoStyle(workbook);
        boolean hasErrorInfo = false;
        if (sheetErrorData != null && sheetErrorData.size() > 0) {
            hasErrorInfo = true;
            for (Map.Entry<String, List<ReportImportDataErrorInfo>> entry : sheetErrorData.entrySet()) {
                String sheetName = entry.getKey();
                List<ReportImportDataErrorInfo> value = entry.getValue();
                // Messages keep the order they were added in. Any text already in cell (0,0) is
                // appended after them.
                List<String> errorInfos = value.stream().map(ReportImportDataErrorInfo::getErrorDesc).collect(Collectors.toList());

                Sheet sheet = workbook.getSheet(sheetName);

                if (sheet == null) {
                    sheet = workbook.createSheet(sheetName);
                }
                // POI measures column width in 1/256 of a character, so column 0 is roughly 100
                // characters wide.
                sheet.setColumnWidth(0, 25784);

                Row row = sheet.getRow(0);
                if (row == null) {
                    row = sheet.createRow(0);
                }
                Cell cell = row.getCell(0);
                if (cell == null) {
                    cell = row.createCell(0);
                } else {
                    errorInfos.add(POIHelper.getCellValue(cell) + "");
                }
                String errorInfoStr = "";
                if(CollectionUtils.isNotEmpty(errorInfos)){
                    errorInfoStr = String.join(";", errorInfos);
                    // Example: messages that join to 250 characters keep only the first 200. A
                    // joined string of exactly 200 is left unchanged.
                    if(errorInfoStr.length() >= MAX_ERROR_STR_LEN){
                        errorInfoStr = errorInfoStr.substring(0, MAX_ERROR_STR_LEN);
                    }
                }
                cell.setCellValue(errorInfoStr);
                cell.setCellStyle(cellStyle);
            }
        }

        //合并cellInfoData到cellErrorData
        if (MapUtils.isNotEmpty(cellInfoData)) {
            // If cellErrorMap already holds a map for this index, the merge changes that stored
            // map and its lists, so the notices stay among the row errors after this call.
            // Otherwise the new map exists only in this call.
            if(cellErrorData == null){
                cellErrorData = new HashMap<>(16);
            }
            for (Map.Entry<String, List<ReportImportDataErrorInfo>> entry : cellInfoData.entrySet()) {
                String key = entry.getKey();
                List<ReportImportDataErrorInfo> dataList = cellErrorData.get(key);
                if (dataList == null) {
                    // A sheet that has only notices receives the notice list object itself, not a
                    // copy.
                    cellErrorData.put(key, entry.getValue());
                } else {
                    dataList.addAll(entry.getValue());
                }
            }
        }

        if (cellErrorData != null && cellErrorData.size() > 0) {
            hasErrorInfo = true;
            for (Map.Entry<String, List<ReportImportDataErrorInfo>> entry : cellErrorData.entrySet()) {
                String sheetName = entry.getKey();
                List<ReportImportDataErrorInfo> errorInfos = entry.getValue();

                Sheet sheet = workbook.getSheet(sheetName);

                if (sheet == null) {
                    sheet = workbook.createSheet(sheetName);
                }
                sheet.setColumnWidth(0, 25784);
                // 有页签错误时数据行下移了一行
                int rowOffset = hasSheetError(currentWorkBookIndex, sheetName) ? 1 : 0;
                // Several messages for the same row share column 0. Each one reads back what the
                // earlier ones wrote.
                for (ReportImportDataErrorInfo errorInfo : errorInfos) {
                    StringBuilder errorInfoStr = new StringBuilder();
                    // This is the same shift writeTableData2ErrorWorkBook uses, so a message for
                    // data row 4 lands on Excel row 5 when the sheet has a sheet error.
                    int rowIndex = errorInfo.getRowIndex() + rowOffset;

                    Row row = sheet.getRow(rowIndex);
                    if (row == null) {
                        row = sheet.createRow(rowIndex);
                    }
                    Cell cell = row.getCell(0);
                    if (cell == null) {
                        cell = row.createCell(0);
                    } else {
                        errorInfoStr.append(POIHelper.getCellValue(cell));
                    }
                    // If the cell already holds 200 or more characters, it is cut to 200 and the
                    // new message is dropped. Below that, the new message follows a ';'. The limit
                    // checks only the old text, so 190 old characters plus ';' and a 30-character
                    // message give 221.
                    if(StringUtils.isNotBlank(errorInfoStr)){
                        if(errorInfoStr.length() >= MAX_ERROR_STR_LEN){
                            String cellVal = errorInfoStr.length() == MAX_ERROR_STR_LEN ? errorInfoStr.toString() : errorInfoStr.substring(0, MAX_ERROR_STR_LEN);
                            cell.setCellValue(cellVal);
                        } else {
                            cell.setCellValue(errorInfoStr + ";" + errorInfo.getErrorDesc());
                        }
                    } else {
                        // When the cell is new or blank, the message becomes its whole text.
                        cell.setCellValue(errorInfo.getErrorDesc());
                    }

                    // The style is reapplied on every pass, including to a cell created here.
                    cell.setCellStyle(cellStyle);
                }
            }
        }

        // Stores the same instance fetched above, so the map already held it.
        if (hasErrorInfo) {
            errorWorkBookMap.put(fileName, workbook);
        }
    }

}
