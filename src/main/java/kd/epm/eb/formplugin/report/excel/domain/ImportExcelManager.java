/*
 * Checks one uploaded .xlsx workbook and streams it, sheet by sheet, into the import. The
 * constructor buffers the upload and opens it twice. The first pass counts sheets, checks the
 * per-file limit and adds the count to the shared total. The second pass keeps an open package, a
 * SAX parser and an ExcelXlsxReader handler for later use. execute checks the sheet layout for
 * single imports, parses each sheet that is not ignored, passes its cell table to an
 * ImportSheetManager, then reverts the package and builds this workbook's error file. Problems
 * during construction go to the shared error manager and are not thrown.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.helper.ExcelXlsxReader;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ImportStreamHelper;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * @Description 表格管理器
 */
public class ImportExcelManager {
    private static final Log log = LogFactory.getLog(ImportExcelManager.class);

    private final ImportBaseManager importBaseManager;
    /**
     * Assigned by build from the second opening of the package and still null if build failed or
     * the upload was empty; doImport drains it, so the sheets can be walked only once.
     */
    private XSSFReader.SheetIterator sheetIterator;
    /**
     * Counts only sheets that ignoreSheet does not skip; it is compared with the per-file maximum
     * and added to the shared running total.
     */
    private int sheetCount = 0;
    /**
     * Holds every sheet name, ignorable ones included, in workbook order; checkByImportType tests
     * its size, not sheetCount.
     */
    private final List<String> sheetNames = new ArrayList<>(16);
    private ExcelXlsxReader excelXlsxReader;
    private XMLReader parser;
    private OPCPackage pkg;

    private final ImportExcelFileInfo importExcelFileInfo;

    /**
     * These exact names are skipped, and so is any name that starts with the hidden data-source
     * prefix (see ignoreSheet).
     */
    private static final Set<String> ignoreSheetNames = Sets.newHashSet(ExportTemplateHelper.dataValidSourceSheetName,
            ExportTemplateHelper.floatTemplateImportDescSheetName, ExportTemplateHelper.hiddenDataValidDataSourceSheetName);

    public ImportExcelManager(ImportExcelFileInfo importExcelFileInfo, ImportBaseManager importBaseManager) {
        this.importBaseManager = importBaseManager;
        this.importExcelFileInfo = importExcelFileInfo;
        build();
    }

    /**
     * A counting pass only: it reads the sheet names, throws KDBizException when the data sheets
     * exceed the limit, and otherwise adds them to the total across all workbooks.
     */
    private void readSheetInfo(InputStream inputStream) throws Exception {
        // This is a static POI setting, so it also applies to any other POI read in the same
        // process.
        IOUtils.setByteArrayMaxOverride(1677721600);

        OPCPackage pkg = OPCPackage.open(inputStream);
        XSSFReader xssfReader = new XSSFReader(pkg);

        // 获取数据工作表
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        while (sheets.hasNext()) {
            // Each sheet stream is opened by next() and closed at once, because only the sheet
            // name is needed here.
            try (InputStream sheet = sheets.next()) {
                String sheetName = sheets.getSheetName();
                if (!ignoreSheet(sheetName)) {
                    sheetCount++;
                }
                sheetNames.add(sheetName);
            }
        }
        // revert closes the package without writing anything back; this opening serves only for
        // counting.
        pkg.revert();

        // 超出最大页签数量，直接弹出错误信息并终止初始化
        if (sheetCount > importBaseManager.getMaxSheetCount()) {
            // Example: the limit is 5 and the file has 6 data sheets plus one ignorable sheet, so
            // sheetCount is 6 and the call throws; build catches the exception and records this
            // message as the file error.
            String errorInfo = ResManager.loadResFormat("每个Excel最大允许导入%1个Sheet页签，%2存在%3个Sheet页签。", "ImportExcelManager_01", "epm-eb-formplugin",
                    importBaseManager.getMaxSheetCount(), importExcelFileInfo.getFileName(), sheetCount);
            throw new KDBizException(errorInfo);
        }

        // 汇总一共有多少页签
        int totalSheetCount = importBaseManager.getTotalSheetCount();
        // The base manager is shared by every workbook of the import, so this sum grows with each
        // file built.
        totalSheetCount += sheetCount;
        importBaseManager.setTotalSheetCount(totalSheetCount);
    }

    private void build() {
        // The upload is buffered because it is read twice, once for readSheetInfo and once for the
        // parser, each time through getInputStream over the same buffer.
        try (ByteArrayOutputStream outputStream = ImportStreamHelper.cacheInputStream(importExcelFileInfo.getInputStream())) {
            // 构造data数据集
            if (outputStream != null && outputStream.size() != 0) {

                // 读取sheet信息
                try (InputStream inputStream = ImportStreamHelper.getInputStream(outputStream)) {
                    // This runs first so that a too-many-sheets exception stops build before any
                    // parser state is created.
                    readSheetInfo(inputStream);
                }

                try (InputStream tempInputStream = ImportStreamHelper.getInputStream(outputStream)) {
                    // The package stays open after this try block ends; it is held in a field and
                    // reverted in afterImport.
                    OPCPackage pkg = OPCPackage.open(tempInputStream);
                    XSSFReader xssfReader = new XSSFReader(pkg);

                    ExcelXlsxReader excelXlsxReader = new ExcelXlsxReader();
                    // The handler receives the styles and shared strings so it can turn the cell
                    // format and string references in the sheet XML into values.
                    excelXlsxReader.setStylesTable(xssfReader.getStylesTable());
                    excelXlsxReader.setSst(xssfReader.getSharedStringsTable());

                    // 获取数据工作表
                    XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
                    XMLReader parser = XMLReaderFactory.createXMLReader();
                    parser.setContentHandler(excelXlsxReader);

                    // The fields are assigned only once all setup has succeeded, so after any
                    // exception they all stay null.
                    this.pkg = pkg;
                    this.parser = parser;
                    this.sheetIterator = sheetIterator;
                    this.excelXlsxReader = excelXlsxReader;
                }
            } else {
                String errorInfo = ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
            }
        } catch (Exception e) {
            log.error("build ImportExcelManager error.");
            log.error(e);
            String errorInfo = ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin");
            if (e instanceof KDBizException) {
                errorInfo = e.getMessage();
            }
            importBaseManager.getImportErrorManager().addFileError(errorInfo);
        }
    }

    /**
     * Only IMPORT_SINGLE is checked; every other import type passes. A data-valid source sheet
     * allows 3 sheets, or 4 with hidden-prefix sheets; with hidden sheets alone the limit is 2,
     * otherwise 1. Example: a data sheet plus one hidden-prefix sheet gives size 2 against a limit
     * of 2, so it passes.
     */
    private boolean checkByImportType() {
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
            boolean flag = false;
            boolean hasEnumDataValidSheet = false;
            // 单个导入时，除可忽略的页签外只允许有一个数据页签
            if (sheetNames.size() > 1 + ignoreSheetNames.size()) {
                String errorInfo = ResManager.loadKDString("导入模板中含有多个页签，不允许导入。",
                        "BgmReportImportDataPlugin_06", "epm-eb-formplugin");
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false;
            }
            for (String sheetName : sheetNames) {
                if (StringUtils.equals(sheetName, ExportTemplateHelper.dataValidSourceSheetName)) {
                    flag = true;
                }
                if (sheetName.startsWith(ExportTemplateHelper.hiddenDataValidDataSourceSheetName)) {
                    hasEnumDataValidSheet = true;
                }
            }
            int maxSheetSize = 1;
            if (flag) {
                if (hasEnumDataValidSheet) {
                    maxSheetSize = 4;
                } else {
                    maxSheetSize = 3;
                }
                if (sheetNames.size() > maxSheetSize) {
                    String errorInfo = ResManager.loadKDString("导入模板中含有多个页签，不允许导入。",
                            "BgmReportImportDataPlugin_06", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return false;
                }
            } else {
                if (hasEnumDataValidSheet) {
                    maxSheetSize = 2;
                }
                if (sheetNames.size() > maxSheetSize) {
                    String errorInfo = ResManager.loadKDString("导入模板中含有多个页签，不允许导入。",
                            "BgmReportImportDataPlugin_07", "epm-eb-formplugin");
                    importBaseManager.getImportErrorManager().addFileError(errorInfo);
                    return false;
                }
            }
        }

        return true;
    }

    private boolean beforeImport() {
        boolean checkPass = checkByImportType();
        if (!checkPass) {
            return false;
        }
        return true;
    }

    /**
     * afterImport runs even when the check fails, so the package is always reverted and the error
     * workbook is still built.
     */
    public void execute() {
        boolean checkPass = beforeImport();
        if (checkPass) {
            doImport();
        }

        afterImport();
    }

    private boolean ignoreSheet(String sheetName) {
        return (ignoreSheetNames.contains(sheetName) || sheetName.startsWith(ExportTemplateHelper.hiddenDataValidDataSourceSheetName));
    }

    /**
     * The handler and parser are shared by all sheets, so each sheet's state is reset before
     * parsing and its data is cleared afterwards.
     */
    private void doImport() {
        try {
            while (sheetIterator.hasNext()) {
                InputStream sheet = sheetIterator.next();
                String sheetName = sheetIterator.getSheetName();

                if (ignoreSheet(sheetName)) {
                    // Skipped sheets do not advance the global sheet index.
                    sheet.close();
                    continue;
                }

                // 读取器在各sheet间共用，每次都需要重置读取状态
                excelXlsxReader.setCurCol(0);
                excelXlsxReader.setCurRow(0);
                excelXlsxReader.setTElement(false);
                excelXlsxReader.setTotalCellSize(0);
                // 设置当前sheet的最大解析单元格上限数量
                excelXlsxReader.setMaxReadCellCount(importBaseManager.getMaxCellCount());

                InputSource sheetSource = new InputSource(sheet);

                // 禁止解析外部dtd实体
                parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                try {
                    // A KDBizException is recorded as a sheet error with its own message, and a
                    // SAXException as the format error. In both cases whatever cells were already
                    // collected still go to ImportSheetManager below.
                    parser.parse(sheetSource);
                } catch (KDBizException e) {
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), e.getMessage(), sheetName);
                } catch (SAXException e) {
                    log.error(e);
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin"), sheetName);
                }

                // 处理sheet数据
                ImportSheetManager importSheetManager = new ImportSheetManager(sheetName, excelXlsxReader.getCurrentSheetTableData(), importBaseManager);
                importSheetManager.setFileName(importExcelFileInfo.getFileName());
                log.info("beginDoImport sheet:{} cellSize:{}", sheetName, excelXlsxReader.getTotalCellSize());
                importSheetManager.execute();
                // The table is cleared so the next sheet starts empty.
                excelXlsxReader.getCurrentSheetTableData().clear();
                sheet.close();

                // 页签索引加1，后一个表格的页签处理时需要接着前一页加1的索引处理
                int globalSheetIndex = importBaseManager.getGlobalSheetIndex();
                importBaseManager.setGlobalSheetIndex(++globalSheetIndex);
            }
        } catch (IOException | SAXException e) {
            // An IOException or a SAXException from setFeature ends the loop here, so later sheets
            // are not imported and the failure is only logged.
            log.error(e);
        }
    }

    /**
     * The error workbook is keyed by file name and by the workbook index that ImportManager set
     * before calling execute.
     */
    private void afterImport() {
        if (pkg != null) {
            pkg.revert();
        }
        importBaseManager.getImportErrorManager().buildErrorWorkBook(importExcelFileInfo.getFileName(), importBaseManager.getCurrentWorkBookIndex());
    }
}
