/*
 * Turns a budget report sheet into an exportable template: a header row and page-dimension rows
 * are inserted above the report by shifting rows down and columns right, and merges, freeze panes,
 * pictures and validations move with them. Enum-metric cells get list validations fed from hidden
 * sheets, and column 0 receives markers for area and float-row positions. Side sheets for
 * validation sources, allowed float members and import notes go into a lazily created second
 * workbook. handleExportTemplateWorkbook sets the order; beginDataValidCol, dataValidColIndex and
 * dataValidSheetIndexMap persist on the instance, so several templates written through one helper
 * append columns and sheets after each other.
 */
package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.DataTypeEnum;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.helper.POIHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Shape;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 导出模板信息工具类
 */
public class ExportTemplateHelper {

    private final static Log log = LogFactory.getLog(ExportTemplateHelper.class);

    /**
     * The container is kept only for moveDownRow, which hands it to POIHelper.shiftRows.
     */
    public ExportTemplateHelper(POISpreadContainer poiSpreadContainer) {
        this.poiSpreadContainer = poiSpreadContainer;
    }

    /**
     * Leaves poiSpreadContainer null; getFloatAreaRow uses this form just to reach the float-area
     * grouping helpers.
     */
    public ExportTemplateHelper() {
    }

    private POISpreadContainer poiSpreadContainer = null;

    /**
     * 其他信息Sheet所在WorkBook
     */
    private Workbook otherSheetWorkBook = null;

    /**
     * 数据有效性 开始列
     */
    private Integer beginDataValidCol = 0;

    /**
     * 数据有效性 下标
     */
    private int dataValidColIndex = 0;

    /**
     * Created lazily as an XSSFWorkbook on first use, so every side sheet (validation sources,
     * float member list, import notes) lands in one workbook unless setOtherSheetWorkBook supplied
     * another one beforehand.
     */
    public Workbook getOtherSheetWorkBook() {
        if (otherSheetWorkBook == null) {
            otherSheetWorkBook = new XSSFWorkbook();
        }
        return otherSheetWorkBook;
    }

    /**
     * 数据有效性 sheet序号
     */
    private final Map<String, Integer> dataValidSheetIndexMap = new HashMap<>(16);

    /**
     * Replacing the workbook does not reset dataValidColIndex, beginDataValidCol or
     * dataValidSheetIndexMap, so column and sheet placement continues from the earlier cursors.
     */
    public void setOtherSheetWorkBook(Workbook otherSheetWorkBook) {
        this.otherSheetWorkBook = otherSheetWorkBook;
    }

    /**
     * 获取其他信息WorkBook中Sheet
     *
     * @param sheetName sheetName
     * @return Sheet
     */
    private Sheet getOtherWorkBookSheet(String sheetName) {
        // Returns null when no sheet of that name exists yet; callers use that null to decide
        // whether to create it.
        return getOtherSheetWorkBook().getSheet(sheetName);
    }


    /**
     * 数据有效性 数据源 sheet
     */
    public static final String dataValidSourceSheetName = getDataValidSourceSheetName();

    /**
     * 数据有效性 数据源 sheet
     */
    private static String getDataValidSourceSheetName() {

        String sheetName = new MultiLangEnumBridge("浮动成员范围", "ExportTemplateHelper_002", "epm-eb-formplugin")
                .loadKDString();

        // Excel rejects sheet names longer than 31 characters, so the localized text is cut to
        // that length.
        if (sheetName.length() > 31) {
            sheetName = sheetName.substring(0, 31);
        }

        return sheetName;
    }


    /**
     * 浮动模板导入注意事项 sheet
     */
    public static final String floatTemplateImportDescSheetName = getFloatTemplateImportDescSheetName();

    /**
     * 浮动模板导入注意事项 sheet
     */
    private static String getFloatTemplateImportDescSheetName() {

        String sheetName = new MultiLangEnumBridge("浮动模板导入注意事项", "ExportTemplateHelper_003", "epm-eb-formplugin")
                .loadKDString();

        // Same 31-character sheet-name cap, applied to the import-notes sheet name.
        if (sheetName.length() > 31) {
            sheetName = sheetName.substring(0, 31);
        }

        return sheetName;
    }


    /**
     * 数据有效性 数据源 隐藏sheet
     */
    public static final String hiddenDataValidDataSourceSheetName = getHiddenDataValidDataSourceSheetName();

    /**
     * 数据有效性 数据源 隐藏sheet
     */
    private static String getHiddenDataValidDataSourceSheetName() {

        String sheetName = new MultiLangEnumBridge("数据有效性数据源", "ExportTemplateHelper_005", "epm-eb-formplugin")
                .loadKDString();

        // Same cap for the base name of the hidden validation-source sheets;
        // addHiddenDataValidDataSourceSheet appends an underscore and an index to it.
        if (sheetName.length() > 31) {
            sheetName = sheetName.substring(0, 31);
        }

        return sheetName;
    }


    /**
     * 浮动模板导入注意事项文案
     */
    public static final String floatTemplateImportDesc = getFloatTemplateImportDesc();

    public static final String TEMPLATE_MOVE_ROW_COUNT = "TEMPLATE_MOVE_ROW_COUNT";

    public static final String TEMPLATE_MOVE_COL_COUNT = "TEMPLATE_MOVE_COL_COUNT";

    /**
     * Number of columns the whole report is pushed right in setTemplateInfo, freeing column 0 for
     * the marker column that handleExportTemplateWorkbook later groups and collapses.
     */
    public static final int templateColOffset = 1;

    /**
     * Page-dimension rows start at row 1, directly under the template-info row 0.
     */
    public static final int templatePageStartRow = 1;

    /**
     * 浮动区域导入说明文案
     */
    private static String getFloatTemplateImportDesc() {

        // One multi-line localized text; setFloatImportDescSheet puts it in a single wrapped cell.
        return new MultiLangEnumBridge(
                "1、插入行时，请不要在浮动区域的第一行之上去插行\n"
                        + "2、插入行时，请在浮动区域的中间位置插行\n"
                        + "3、粘贴维度成员时，请先插入足够的行，然后再粘贴\n"
                        + "4、浮动区域插行时，整行插入，不允许区域插行\n"
                        + "5、浮动区域行与行之间不要存在空行\n"
                        + "6、当预算模板存在左右两个以上数据区域时，不允许导入\n"
                        + "7、不允许插列导入",
                "ExportTemplateHelper_004", "epm-eb-formplugin")
                .loadKDString();
    }

    /**
     * 获取预算模板行偏移量
     *
     * @param templateModel
     * @return
     */
    public int getTemplateRowOffset(ITemplateModel templateModel) {
        // 1,下方是模板信息
        int moveCount = 0;

        // Row 0 always holds the template-info line, so the offset starts at one before page
        // dimensions are added.
        moveCount++;

        // 开启 BG018 时，组织、版本、数据类型 页面维度不导出
        boolean nopagenumber = ParamQueryServiceHelper.getBoolean(
                templateModel.getTemplateBaseInfo().getModelID(),
                ParamEnum.BG018);

        // The list is iterated before the isNotEmpty check below, so getPagemembentry has to
        // return a list rather than null here.
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();

        int notNeedExportPageNumberCount = 0;

        // Counts the entity, version and data-type page dimensions that setExcelHeadCells skips
        // when BG018 is on, so the offset matches the rows written. Example: five page dimensions
        // including entity and version with BG018 on give 1 + 5 - 2 = 4.
        for (IPageDimensionEntry entry : pagemembentry) {

            if (nopagenumber) {
                String number = entry.getDimension().getNumber();
                if (StringUtils.equalsAny(number, SysDimensionEnum.Entity.getNumber()
                        , SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())) {

                    notNeedExportPageNumberCount++;
                }
            }
        }

        // 页面维度
        if (CollectionUtils.isNotEmpty(pagemembentry)) {

            moveCount = moveCount + pagemembentry.size();
        }

        return moveCount - notNeedExportPageNumberCount;
    }

    /**
     * 设置EXCEl模板信息
     *
     * @param abstractReportPlugin
     * @param sheetAt
     * @param templateModel
     * @param entityViewId
     * @param defaultDimMemberMap
     */
    private int setExcelHeadCells(final AbstractReportPlugin abstractReportPlugin, final Sheet sheetAt, ITemplateModel templateModel,
                                  Long entityViewId, Map<String, String> defaultDimMemberMap, IModelCacheHelper modelCacheHelper,
                                  int moveCount, boolean isIncludeFilter) {

        // 2，设置模板信息
        if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            // Only dynamic reports are shifted and stamped here; for fixed reports the caller's
            // moveCount is returned unchanged, while page rows are still written from row 1.
            moveCount = setTemplateInfo(sheetAt, templateModel, isIncludeFilter);
        }

        CellStyle pageDimCellStyle = createPageDimCellStyle(sheetAt);

        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);

        // 获取页面维度映射
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();

        if (CollectionUtils.isEmpty(pagemembentry)) {
            return moveCount;
        }

        boolean nopagenumber = ParamQueryServiceHelper.getBoolean(
                templateModel.getTemplateBaseInfo().getModelID(),
                ParamEnum.BG018);

        // The entity view from the request is put into the view map taken from the template model,
        // so entity members are resolved in that view.
        Map<String, Long> dimensionView = templateModel.getDimemsionViews();
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), entityViewId);
        int index = templatePageStartRow;
        // The sorted map from ReportExportHelper, dimension number to default member number,
        // decides the row order of the page dimensions.
        Map<String, String> map = ReportExportHelper.getInstance().sortPageDimMap(defaultDimMemberMap, pagemembentry);

        for (Map.Entry<String, String> entry : map.entrySet()) {

            String dimensionNumber = entry.getKey();
            // Skipped dimensions do not consume a row, because index only advances when a row is
            // written; this matches the count removed in getTemplateRowOffset.
            if (nopagenumber) {
                if (StringUtils.equalsAny(dimensionNumber, SysDimensionEnum.Entity.getNumber(),
                        SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber())) {

                    continue;
                }
            }

            String defaultMemberNum = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            String dimName = dimension.getName();
            Member member = modelCacheHelper.getMember(dimensionNumber,
                    dimensionView.get(dimensionNumber), defaultMemberNum);

            // A default member not found in the view is skipped without advancing the row, so
            // later dimensions move up and no blank row is left.
            if (member == null) {
                continue;
            }

            // Layout per row: column 1 dimension name in the bold yellow bordered style, column 2
            // member number and column 3 member name in grey; column 0 stays free for markers.
            // Example: the second written dimension lands on row 2.
            Row pageDimRow = getOrCreateRow(sheetAt, index++);

            Cell dimNameCell = getOrCreateCell(pageDimRow, 1);
            Cell dimMemberNumberCell = getOrCreateCell(pageDimRow, 2);
            Cell dimMemberNameCell = getOrCreateCell(pageDimRow, 3);

            dimNameCell.setCellValue(dimName);
            dimNameCell.setCellStyle(pageDimCellStyle);
            dimMemberNumberCell.setCellValue(member.getNumber());
            dimMemberNameCell.setCellValue(member.getName());
            dimMemberNumberCell.setCellStyle(pageDimMemberCellStyle);
            dimMemberNameCell.setCellStyle(pageDimMemberCellStyle);
        }
        return moveCount;
    }

    /**
     * 设置模板信息
     *
     * @param sheetAt
     * @param templateModel
     */
    public int setTemplateInfo(Sheet sheetAt, ITemplateModel templateModel, boolean isIncludeFilter) {

        // 移动行、列
        int moveCount = getTemplateRowOffset(templateModel);

        // Rows shift first, by exactly the rows the header and page dimensions need, then every
        // filled column shifts right by one to free column 0. Example: an offset of 3 moves the
        // report's row 0 to row 3 and column A to column B.
        moveDownRow(sheetAt, 0, sheetAt.getLastRowNum(), moveCount);

        moveRightCol(sheetAt, 0, POIHelper.getLastFilledColumn(sheetAt), templateColOffset);


        // 1
        Row row = getOrCreateRow(sheetAt, 0);

        // Bold, light-blue, thin-bordered style for the marker cell; the border setters are
        // wrapped so a failure there is only logged and the style is used without them.
        Workbook workbook = sheetAt.getWorkbook();

        CellStyle cellStyle = workbook.createCellStyle();

        Font font = workbook.createFont();

        font.setBold(true);

        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_BLUE.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFont(font);
        try {
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
        } catch (Exception e) {
            log.error(e);
        }

        // The marker text in A1 differs depending on BG018, recording whether the entity, version
        // and data-type rows were left out below.
        Cell kingDeeCell = getOrCreateCell(row, 0);

        boolean nopagenumber =
                ParamQueryServiceHelper.getBoolean(templateModel.getTemplateBaseInfo().getModelID(),
                        ParamEnum.BG018);
        if (nopagenumber) {
            kingDeeCell.setCellValue("Kingdee_1");
        } else {
            kingDeeCell.setCellValue("Kingdee");
        }

        kingDeeCell.setCellStyle(cellStyle);

        // 2
        CellStyle pageDimMemberCellStyle = createPageDimMemberCellStyle(sheetAt);

        // Row 0 columns B to F then hold template number, template name, data-unit code, its
        // display name and the filter flag, all in the grey member style.
        Cell templateNumberCell = getOrCreateCell(row, 1);
        templateNumberCell.setCellValue(templateModel.getTemplateBaseInfo().getNumber());

        templateNumberCell.setCellStyle(pageDimMemberCellStyle);

        // 3 模板名称
        Cell templateNameCell = getOrCreateCell(row, 2);
        templateNameCell.setCellValue(templateModel.getTemplateBaseInfo().getName());

        templateNameCell.setCellStyle(pageDimMemberCellStyle);

        // 4 填报单位编号
        Cell dataunitCell = getOrCreateCell(row, 3);
        dataunitCell.setCellValue(templateModel.getTemplateBaseInfo().getDataunit());
        dataunitCell.setCellStyle(pageDimMemberCellStyle);

        // 5 填报单位名称
        Cell dataunitNameCell = getOrCreateCell(row, 4);
        // The data unit is held as text and parsed to int for getDataUnitName; a non-numeric value
        // makes Integer.parseInt throw NumberFormatException and stops the export.
        dataunitNameCell.setCellValue(ReportHelper
                .getDataUnitName(Integer.parseInt(templateModel
                        .getTemplateBaseInfo().getDataunit())));
        dataunitNameCell.setCellStyle(pageDimMemberCellStyle);
        // 6 是否带过滤
        Cell filterFlagCell = getOrCreateCell(row, 5);
        // Written as the text true or false, not as a boolean cell.
        filterFlagCell.setCellValue(isIncludeFilter ? "true" : "false");
        filterFlagCell.setCellStyle(pageDimMemberCellStyle);

        // Returns the same offset used for the row shift, which is also the first sheet row after
        // the page dimensions.
        return moveCount;
    }

    /**
     * Steps run in a fixed order: enum validations are attached first at the report's own
     * positions, then setExcelHeadCells shifts dynamic reports, and moveDownRow and moveRightCol
     * re-create existing validations at shifted positions, so the earlier ones follow their cells.
     * Float markers need rowOffset, so they come after the header. For fixed templates with float
     * areas, noRefreshDataSpreadManager is read area by area and cannot be null.
     */
    public void handleExportTemplateWorkbook(
            Sheet sheetAt,
            ITemplateModel templateModel, IEbSpreadManager noRefreshDataSpreadManager,
            AbstractReportPlugin abstractReportPlugin,
            AbstractReportPlugin noRefreshDataAbstractReportPlugin,
            IModelCacheHelper modelCacheHelper,
            ReportExportDataRequest request,
            int moveCount,
            boolean isIncludeFilter) {

        // 获取 枚举型指标数据有效性  key：指标名称 value：枚举项
        Map<String, String[]> enumMetricDataValid = setEnumMetricDataValid(abstractReportPlugin, sheetAt, moveCount);

        // 获取预算模板行偏移量，动态表同时 下移行、右移列并填充编码信息，返回的是下一步开始的行索引
        int rowOffset = setExcelHeadCells(abstractReportPlugin, sheetAt, templateModel, request
                .getEntityViewId(), request.getDefaultDimMemberMap(), modelCacheHelper, moveCount, isIncludeFilter);

        // 添加填报区域提示信息
        if (templateModel instanceof FixTemplateModel) {
            // rowOffset converts spread row positions into sheet rows for the markers written in
            // column 0.
            setFloatTemplateAreaFlag(abstractReportPlugin, noRefreshDataSpreadManager, sheetAt, rowOffset);
            // Member ranges come from the plugin without refreshed data when one is given,
            // otherwise from the main plugin; the enum lists gathered above are passed along so
            // they also appear in the member-list sheet.
            setFloatAreaDataValidItems(noRefreshDataAbstractReportPlugin == null
                    ? abstractReportPlugin : noRefreshDataAbstractReportPlugin, enumMetricDataValid);
            // Must follow setFloatAreaDataValidItems, because the notes sheet is created only when
            // the member-list sheet exists.
            setFloatImportDescSheet();
        }

        // 分组 收起页面维度区域  最上方折叠
        sheetAt.groupRow(0, rowOffset - 1);
        // Collapses the header rows and column 0, so the sheet opens showing the report while the
        // grouped header and markers stay in the file.
        sheetAt.setRowGroupCollapsed(0, true);

        sheetAt.groupColumn(0, 0);
        sheetAt.setColumnGroupCollapsed(0, true);
    }

    /**
     * 设置枚举指标的数据有效性
     *
     * @param abstractReportPlugin 报表插件
     * @param sheet                Sheet
     * @param moveCount            偏移量
     */
    private Map<String, String[]> setEnumMetricDataValid(AbstractReportPlugin abstractReportPlugin, Sheet sheet,
                                                         int moveCount) {
        Map<String, String[]> metricValueMap = new HashMap<>(16);

        // The counter and the hash map are shared by the row pass and the column pass, so an enum
        // list already written by the row pass is reused by the column pass instead of getting a
        // second source column.
        AtomicInteger dataSourceColIndex = new AtomicInteger(0);
        Map<Integer, Integer> dataSourceColIndexMap = new HashMap<>(16);
        // Row-keyed enum cells first, then column-keyed; the returned map holds metric name to
        // enum texts from both passes, with a later entry of the same name overwriting an earlier
        // one.
        addValidationData(abstractReportPlugin, sheet, true, metricValueMap, dataSourceColIndex, dataSourceColIndexMap,
                moveCount);
        addValidationData(abstractReportPlugin, sheet, false, metricValueMap, dataSourceColIndex, dataSourceColIndexMap,
                moveCount);
        return metricValueMap;
    }

    /**
     * 设置枚举指标的数据有效性
     *
     * @param abstractReportPlugin 报表插件
     * @param sheet                Sheet
     * @param isRow                是否行
     * @param dataSourceColIndex   数据源索引
     * @param moveCount            偏移量
     */
    private void addValidationData(AbstractReportPlugin abstractReportPlugin, Sheet sheet, boolean isRow, Map<String,
            String[]> metricValueMap,
                                   AtomicInteger dataSourceColIndex, Map<Integer, Integer> dataSourceColIndexMap, int
                                           moveCount) {
        // Only fixed and dynamic POI report plugins are handled; any other plugin type leaves
        // spreadContainer null and the method returns without adding validations.
        boolean isFixReport = true;
        POISpreadContainer spreadContainer = null;
        POIFixReportProcess poiFixReportProcess = null;
        POIDynamicReportProcess poiDynamicReportProcess = null;
        if (abstractReportPlugin instanceof POIFixReportProcess) {
            poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
        } else if (abstractReportPlugin instanceof POIDynamicReportProcess) {
            isFixReport = false;
            poiDynamicReportProcess = (POIDynamicReportProcess) abstractReportPlugin;
            spreadContainer = (POISpreadContainer) poiDynamicReportProcess.getspreadContainer();
        }
        if (spreadContainer == null) {
            return;
        }
        // isRow picks the row or the column enum map from the container; an empty map means no
        // enum cells in that direction.
        Map<Integer, Set<Integer>> enumMap;
        if (isRow) {
            enumMap = spreadContainer.getEnumRowMap();
        } else {
            enumMap = spreadContainer.getEnumColMap();
        }
        if (MapUtils.isEmpty(enumMap)) {
            return;
        }

        String templateNumber = abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getNumber();

        // mergeContinuousRegions turns the enum map into rectangles; each int[] is read as
        // firstRow, lastRow, firstCol, lastCol and used directly as a sheet range below.
        List<int[]> regionList =
                kd.epm.eb.common.utils.CollectionUtils.mergeContinuousRegions(enumMap, isRow, false);
        log.info("mergeContinuousRegions row:{} regionSize:{}", isRow, regionList.size());
        for (int[] region : regionList) {
            log.info("mergeContinuousRegions row:{} region:{}", isRow, Arrays.toString(region));
            int firstRow = region[0];
            int lastRow = region[1];
            int firstCol = region[2];
            int lastCol = region[3];

            // The lookup runs on the region's top-left cell. Fixed reports move that position back
            // one column and up by moveCount rows first; dynamic reports pass it unchanged.
            // Example: a fixed region at row 7, column 3 with moveCount 4 looks up r=3, c=2.
            LookUpDataArgs lookUpDataArgs = new LookUpDataArgs();
            if (isFixReport) {
                lookUpDataArgs.setC(firstCol - 1);
                lookUpDataArgs.setR(firstRow - moveCount);
            } else {
                lookUpDataArgs.setC(firstCol);
                lookUpDataArgs.setR(firstRow);
            }
            // The search value is empty; the lookup's effects on the plugin and the container
            // supply the metric member and enum items read next.
            lookUpDataArgs.setValue("");
            Member currentMetricMember;
            if (poiFixReportProcess != null) {
                poiFixReportProcess.spreadF7LookUpData(lookUpDataArgs);
                currentMetricMember = poiFixReportProcess.getCurrentCellMetricMember();
            } else {
                poiDynamicReportProcess.spreadF7LookUpData(lookUpDataArgs);
                currentMetricMember = poiDynamicReportProcess.getCurrentCellMetricMember();
            }
            // Regions whose lookup yields no enum items get no validation.
            List<Object> currentCellEnumItems = spreadContainer.getCurrentCellEnumItems();
            if (CollectionUtils.isNotEmpty(currentCellEnumItems)) {
                // The source sheet depends on the template number, so templates exported into the
                // same other-info workbook keep separate hidden lists.
                Sheet dataSourceSheet = addHiddenDataValidDataSourceSheet(templateNumber);

                List<String> textList = new ArrayList<>(16);
                // Each enum item is a list whose third element is the display text used for the
                // drop-down.
                for (Object currentCellEnumItem : currentCellEnumItems) {
                    List<String> items = (List<String>) currentCellEnumItem;
                    textList.add(items.get(2));
                }

                // Identical text lists share one source column: the list's hashCode keys the
                // column index, and a new list takes the next index from the counter. Example:
                // lists [A,B], then [C], then [A,B] use columns 0, 1, 0.
                if (!dataSourceColIndexMap.containsKey(textList.hashCode())) {
                    dataSourceColIndexMap.put(textList.hashCode(), dataSourceColIndex.getAndIncrement());
                }
                Integer colIndex = dataSourceColIndexMap.get(textList.hashCode());
                addDataSourceList(dataSourceSheet, colIndex, textList);

                String[] strings = textList.toArray(new String[0]);
                // The metric name maps to its enum texts; a region without a resolved metric still
                // gets its validation.
                if (currentMetricMember != null) {
                    metricValueMap.put(currentMetricMember.getName(), strings);
                }

                String startCellPos = ExcelUtils.int2pos(colIndex);
                // The list formula points at rows 1 to n of the chosen column on the hidden sheet,
                // with the column reference taken from ExcelUtils.int2pos. Example: three texts in
                // column index 0 span rows $1 to $3 of that column.
                String strFormula = dataSourceSheet.getSheetName() + "!$" + startCellPos + "$1:$" + startCellPos + "$" + textList.size();
                DataValidationConstraint explicitListConstraint = new XSSFDataValidationConstraint(
                        DataValidationConstraint.ValidationType.LIST, strFormula
                );
                // The validation covers the whole merged region on the exported sheet, not just
                // the looked-up cell.
                CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
                DataValidation validation =
                        sheet.getDataValidationHelper().createValidation(explicitListConstraint, cellRangeAddressList);
                sheet.addValidationData(validation);
            }
        }

    }

    /**
     * 添加数据有效性数据源
     *
     * @param dataSourceSheet 数据有效性数据源 sheet
     * @param colIndex        列下标
     * @param items           数据
     */
    private void addDataSourceList(Sheet dataSourceSheet, int colIndex, List<String> items) {
        // Writes items top-down from row 0 in the given column, reusing rows and cells that other
        // columns already created.
        int rowIndex = 0;
        for (String item : items) {
            Row row = dataSourceSheet.getRow(rowIndex);
            if (row == null) {
                row = dataSourceSheet.createRow(rowIndex);
            }
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                cell = row.createCell(colIndex);
            }
            cell.setCellValue(item);
            rowIndex++;
        }

    }

    /**
     * 浮动模板导入注意事项
     */
    private void setFloatImportDescSheet() {

        // 1.判断其他信息Workbook的Sheet,用来判断浮动模板
        if (getOtherWorkBookSheet(dataValidSourceSheetName) != null) {

            // Only setFloatAreaDataValidItems creates the member-list sheet in this class, and
            // only for fixed reports with float areas, so its presence marks a floating template;
            // the notes sheet is then created once per workbook.
            Sheet sheet = getOtherWorkBookSheet(floatTemplateImportDescSheetName);

            if (sheet == null) {

                Workbook workbook = getOtherSheetWorkBook();

                sheet = workbook.createSheet(floatTemplateImportDescSheetName);

                Row row = sheet.createRow(0);

                Cell cell = row.createCell(0);

                cell.setCellValue(floatTemplateImportDesc);

                // Width 1000 is in 1/256 character units and the height of 30*50 = 1500 twips is
                // 75 points; the text is read through the merged A1:K4 block with wrapping rather
                // than through column A alone.
                sheet.setColumnWidth(0, 1000);
                row.setHeight((short) (30 * 50));

                CellRangeAddress cellAddresses = new CellRangeAddress(0, 3, 0, 10);

                sheet.addMergedRegion(cellAddresses);

                // Both branches give the cell a red, wrapped, top-left-aligned style; the first
                // copies the cell's current style before overriding those settings.
                CellStyle cellStyle1 = cell.getCellStyle();


                if (cellStyle1 != null) {
                    CellStyle cellStyle = workbook.createCellStyle();

                    cellStyle.cloneStyleFrom(cellStyle1);
                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setWrapText(true);
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);

                    cell.setCellStyle(cellStyle);
                } else {

                    CellStyle cellStyle = workbook.createCellStyle();
                    Font font = workbook.createFont();
                    font.setColor(IndexedColors.RED.index);
                    cellStyle.setWrapText(true);
                    cellStyle.setFont(font);
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    cellStyle.setVerticalAlignment(VerticalAlignment.TOP);

                    cell.setCellStyle(cellStyle);
                }
            }
        }

    }

    /**
     * 设置浮动区域数据有效性数据
     *
     * @param abstractReportPlugin 报表插件
     */
    private void setFloatAreaDataValidItems(AbstractReportPlugin abstractReportPlugin,
                                            Map<String, String[]> enumMetricDataValid) {
        // Only fixed reports with float areas produce the member-list sheet; anything else returns
        // before touching the workbook.
        if (!(abstractReportPlugin instanceof POIFixReportProcess)) {
            return;
        }
        Sheet dataValidSourceSheet = getOtherWorkBookSheet(dataValidSourceSheetName);
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;

        boolean hasFloat = spreadManager.isHasFloat();

        if (!hasFloat) {
            return;
        }

        Workbook workbook = getOtherSheetWorkBook();
        Row templateNameRow;
        Row dimNameRow;
        // Layout of the member-list sheet: row 0 holds template names, each merged over that
        // template's columns; row 1 holds column headers; values start at row 2. Rows 0 and 1 are
        // created with the sheet and reused by later templates.
        if (dataValidSourceSheet == null) {
            dataValidSourceSheet = workbook.createSheet(dataValidSourceSheetName);
            templateNameRow = dataValidSourceSheet.createRow(0);// 模板名称
            dimNameRow = dataValidSourceSheet.createRow(1); // 维度名称
        } else {
            templateNameRow = dataValidSourceSheet.getRow(0);// 模板名称
            dimNameRow = dataValidSourceSheet.getRow(1); // 维度名称
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());

        List<MultiAreaManager> multiAreaManagerList = spreadManager.getMultiAreaManager();

        CellStyle cellStyleCommon = workbook.createCellStyle();
        Font font1 = workbook.createFont();
        font1.setBold(true);
        cellStyleCommon.setFont(font1);
        cellStyleCommon.setAlignment(HorizontalAlignment.CENTER);
        // Counts the columns this template adds, used for the row-0 merge and to move
        // beginDataValidCol at the end.
        int dimColSize = 0;

        // 枚举类型浮动集合的成员编号，用来查询 枚举指标名称
        List<String> enumFloatMemberNumbers = null;

        // Walks each area, then each float scope group; each usable dimension cell yields a pair
        // of columns at dataValidColIndex, one for member names and one for number@name.
        for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            String areaIndex = multiAreaManager.getAreaIndex();
            int data_row_start = valueAreaStart.getData_row_start();
            int col_start = valueAreaStart.getCol_start();

            // 获取浮动区域下的列维度
            Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
            // 按范围合并
            Map<String, List<ECell>> floatAreaScopeMap = getFloatAreaScopeMap(floatAreaCellsList);

            for (Map.Entry<String, List<ECell>> floatAreaEntry : floatAreaScopeMap.entrySet()) {
                List<ECell> cells = floatAreaEntry.getValue();
                for (ECell eCell : cells) {
                    // A cell without a DefaultRowColDimensionEntry scope ends the processing of
                    // the rest of that group.
                    Object scope = eCell.getUserObject("scope");
                    if (!(scope instanceof DefaultRowColDimensionEntry)) {
                        break;
                    }
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;

                    IDimension dimension = rowColDimensionEntry.getDimension();
                    // 找到维度视图
                    String dimensionNumber = dimension.getNumber();
                    // The view is resolved per area index, so one dimension can use different
                    // views in different areas.
                    Long viewId = DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), dimensionNumber, areaIndex);

                    Cell cell = dimNameRow.createCell(dataValidColIndex);

                    Dimension floatDimension = modelCacheHelper.getDimension(dimension.getNumber());
                    if (floatDimension == null) {
                        continue;
                    }

                    // Both headers are localized formats that put the dimension name into the
                    // column title.
                    String colName = ResManager.loadResFormat("%1（名称）", "ExportTemplateHelper_006", "epm-eb-formplugin",
                            floatDimension.getName());
                    cell.setCellValue(colName);

                    cell.setCellStyle(cellStyleCommon);

                    String colNameAndNum = ResManager.loadResFormat("%1（编码@名称）", "ExportTemplateHelper_007", "epm-eb-formplugin",
                            floatDimension.getName());

                    Cell cellNumber = dimNameRow.createCell(dataValidColIndex + 1);
                    cellNumber.setCellValue(colNameAndNum);
                    cellNumber.setCellStyle(cellStyleCommon);

                    // Both header columns are counted even when no members follow, so the
                    // template-name merge spans them.
                    dimColSize++;
                    dimColSize++;

                    // 设置当前列上浮动成员的数据有效性，无写权限成员时跳过
                    Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(dimensionNumber, modelCacheHelper.getModelobj().getId(), spreadManager.getBusModelid(), viewId,
                            DimMembPermType.WRITE, true);

                    // Only an empty, non-null permission set skips the dimension; a null set goes
                    // on to load members. Each skip still advances dataValidColIndex by two, so
                    // the header columns already written keep their place.
                    if (CollectionUtils.isEmpty(permMembIds) && permMembIds != null) {
                        dataValidColIndex++;
                        dataValidColIndex++;
                        continue;
                    }
                    // 选中当前列首个单元格，触发 F7 获取成员范围
                    int rowIndex = eCell.getRow() + data_row_start;
                    // Adding the value area's data start row and start column to the cell's table
                    // position addresses the first cell of the float column in the spread; the
                    // selector is set before spreadF7Click so the click acts on that cell.
                    int colIndex = eCell.getCol() + col_start;

                    final SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
                    poiFixReportProcess.setSpreadSelector(spreadSelector);

                    poiFixReportProcess.spreadF7Click(rowIndex, colIndex);

                    POISpreadContainer spreadContainer = (POISpreadContainer) poiFixReportProcess.getspreadContainer();

                    // The F7 click leaves its result in the container's operate map; a missing map
                    // or an empty backFloatF7Scopes list means no member range, and the two
                    // columns keep headers only.
                    LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
                    if (operateMaps == null || operateMaps.size() == 0) {
                        dataValidColIndex++;
                        dataValidColIndex++;
                        continue;
                    }

                    List<String> backFloatF7Scopes = (List<String>) operateMaps.get("backFloatF7Scopes");
                    if (CollectionUtils.isEmpty(backFloatF7Scopes)) {
                        dataValidColIndex++;
                        dataValidColIndex++;
                        continue;
                    }
                    // 1、 数据有效性
                    // 过滤掉没权限的成员 通过视图
                    Map<Long, Member> memberMap = new LinkedHashMap<>(16);
                    // Members are resolved through the view and collected in a LinkedHashMap by
                    // id, so a member returned twice appears once.
                    List<Member> floatMembers = modelCacheHelper.getMembers(dimensionNumber, viewId, backFloatF7Scopes);

                    if (CollectionUtils.isNotEmpty(floatMembers)) {
                        for (Member floatMember : floatMembers) {
                            memberMap.put(floatMember.getId(), floatMember);
                        }
                    }
                    // 填充数据源
                    int i = 2;
                    // Sorted ascending by member number with null entries first, then written from
                    // row 2 down. Example: numbers 1002 and 1001 put 1001 on row 2 and 1002 on row
                    // 3.
                    List<Member> sortedMems = memberMap.values().stream().sorted((o1, o2) -> {
                        if (o1 == null && o2 == null) {
                            return 0;
                        }
                        if (o1 == null) {
                            return -1;
                        }
                        if (o2 == null) {
                            return 1;
                        }
                        return o1.getNumber().compareTo(o2.getNumber());
                    }).collect(Collectors.toList());

                    // When the current column is the Metric dimension, a list is started to
                    // collect enum-type metric numbers for the drop-down columns added after the
                    // loop.
                    if (SysDimensionEnum.Metric.getNumber()
                            .equals(floatDimension.getNumber())) {
                        // 指标维度：收集枚举类型指标
                        enumFloatMemberNumbers = new ArrayList<>(16);
                    }

                    for (Member member : sortedMems) {
                        String name = member.getName();
                        // The second column holds number and name joined by @, for example
                        // 1001@Sales.
                        String nameAndNum = member.getNumber() + "@" + member.getName();
                        Row row = getOrCreateRow(dataValidSourceSheet, i++);
                        Cell nameCell = getOrCreateCell(row, dataValidColIndex);
                        nameCell.setCellValue(name);

                        Cell numberCell = getOrCreateCell(row, dataValidColIndex + 1);
                        numberCell.setCellValue(nameAndNum);

                        // Enum metrics are collected from members only when the caller passed no
                        // enum lists; a non-empty map from the enum-validation step is used as it
                        // is.
                        if (!(enumMetricDataValid == null || enumMetricDataValid.size() == 0)) {
                            continue;
                        }
                        if (enumFloatMemberNumbers == null) {
                            continue;
                        }

                        if (DataTypeEnum.ENUMTP.getOIndex().equals(member.getDatatype())) {
                            enumFloatMemberNumbers.add(member.getNumber());
                        }
                    }
                    // Width 12984 is in 1/256 character units, about 50 characters; the cursor
                    // then moves past both columns.
                    dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
                    dataValidSourceSheet.setColumnWidth(dataValidColIndex + 1, 12984);
                    dataValidColIndex++;
                    dataValidColIndex++;
                }
            }
        }


        // Looks up the enum entry names of the collected metrics in epm_metricmembertree for this
        // model. The query yields one record per enum entry, so records are grouped by metric name
        // in query order. Example: records (Grade, A) and (Grade, B) become Grade with [A, B].
        if (CollectionUtils.isNotEmpty(enumFloatMemberNumbers)) {

            if (enumMetricDataValid == null) {
                enumMetricDataValid = new HashMap<>(16);
            }

            QFilter qFilter = new QFilter("model", "=", modelCacheHelper.getModelobj().getId());
            qFilter.and("number", "in", enumFloatMemberNumbers);
            DynamicObjectCollection query = QueryServiceHelper.query("epm_metricmembertree",
                    "name, enumentryentity.enumname", new QFilter[]{qFilter});
            if (CollectionUtils.isNotEmpty(query)) {
                Map<String, List<String>> enumValueNames = new LinkedHashMap<>(16);
                for (DynamicObject dynamicObject : query) {
                    enumValueNames.computeIfAbsent(dynamicObject.getString("name"), k -> new ArrayList<>(16))
                            .add(dynamicObject.getString("enumentryentity.enumname"));
                }
                for (Map.Entry<String, List<String>> entry : enumValueNames.entrySet()) {
                    enumMetricDataValid.put(entry.getKey(), entry.getValue().toArray(new String[0]));
                }
            }
        }


        // Each enum metric adds one column after this template's dimension columns: its name in
        // row 1 and its enum texts from row 2 down.
        if (enumMetricDataValid != null) {
            for (Map.Entry<String, String[]> entry : enumMetricDataValid.entrySet()) {
                String metricMemberName = entry.getKey();
                String[] valueList = entry.getValue();

                if (valueList == null || valueList.length == 0) {
                    continue;
                }

                // 2、 数据展示
                if (dimNameRow != null) {
                    Cell cell = dimNameRow.createCell(dataValidColIndex);
                    cell.setCellValue(metricMemberName);
                    cell.setCellStyle(cellStyleCommon);
                    dimColSize++;
                }
                int index = 2;

                for (String textValue : valueList) {

                    Row row = getOrCreateRow(dataValidSourceSheet, index++);
                    Cell excelCell = getOrCreateCell(row, dataValidColIndex);
                    excelCell.setCellValue(textValue);
                }

                dataValidSourceSheet.setColumnWidth(dataValidColIndex, 12984);
                dataValidColIndex++;

            }
        }

        // The template name goes into row 0 at the first column this template used.
        if (templateNameRow != null) {
            Cell cell = templateNameRow.getCell(beginDataValidCol);
            if (cell == null) {
                cell = templateNameRow.createCell(beginDataValidCol);
            }
            cell.setCellValue(templateModel.getTemplateBaseInfo().getName());
            cell.setCellStyle(cellStyleCommon);
        }

        // True only when dimColSize is 2 or more; a one-column template needs no merge. Example:
        // start column 4 with 3 columns merges row 0 columns 4 to 6.
        if (beginDataValidCol.intValue() < (beginDataValidCol.intValue() + dimColSize - 1)) {
            CellRangeAddress cellAddresses = new CellRangeAddress(0, 0, beginDataValidCol,
                    beginDataValidCol.intValue() + dimColSize - 1);
            dataValidSourceSheet.addMergedRegion(cellAddresses);
        }


        // Moves the start column past this template so the next call writes to its right.
        beginDataValidCol = beginDataValidCol.intValue() + dimColSize;
    }

    /**
     * 整理浮动区域范围 一片区域
     *
     * @param floatAreaCellsList
     * @return
     */
    public Map<String, List<ECell>> getFloatAreaScopeMap(Map<String, List<ECell>> floatAreaCellsList) {

        // Keys each group by its bounding box firstRow:firstCol:lastRow:lastCol, taken from the
        // row and column stamped on the cells; the -1 start values are replaced by the first cell.
        // Example: cells at (3,2), (4,2), (5,2) give 3:2:5:2. Groups with the same box share one
        // entry, the later kept, and an empty group gets -1:-1:-1:-1.
        Map<String, List<ECell>> result = new LinkedHashMap<>(16);

        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();

            int firstRow = -1, firstCol = -1, lastRow = -1, lastCol = -1;

            for (ECell cell : cells) {
                int row = cell.getRow();
                int col = cell.getCol();

                if (firstRow == -1) {
                    firstRow = row;
                }
                if (firstCol == -1) {
                    firstCol = col;
                }


                if (firstRow > row) {
                    firstRow = row;
                }

                if (firstCol > col) {
                    firstCol = col;
                }

                if (lastCol < col) {
                    lastCol = col;
                }

                if (lastRow < row) {
                    lastRow = row;
                }
            }

            String str = firstRow + ":" + firstCol + ":" + lastRow + ":" + lastCol;

            result.put(str, cells);

        }

        return result;
    }

    /***
     * 获取浮动区域各列对应的维度编码
     * @param multiAreaManager
     * @return
     */
    public Map<Integer, String> getFloatColDimMap(MultiAreaManager multiAreaManager) {

        // Maps each data-table column to a dimension number, from the cell's scope entry or else
        // its dimnumber user object; when a column has several such cells the last one wins.
        Map<Integer, String> result = new HashMap<>(16);

        Map<String, List<ECell>> floatAreaCellsList = getFloatAreaCellsList(multiAreaManager);
        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> cells = entry.getValue();

            for (ECell cell : cells) {

                if (cell == null) {
                    continue;
                }
                Object scope = cell.getUserObject("scope");
                Object dimnumber = cell.getUserObject("dimnumber");

                if (scope instanceof DefaultRowColDimensionEntry) {
                    DefaultRowColDimensionEntry rowColDimensionEntry = (DefaultRowColDimensionEntry) scope;

                    result.put(cell.getCol(), rowColDimensionEntry.getDimension().getNumber());

                } else {

                    if (dimnumber != null) {
                        result.put(cell.getCol(), dimnumber.toString());
                    }
                }
            }
        }

        return result;
    }

    /***
     * 获取浮动范围
     * @param multiAreaManager
     * @return
     */
    public Map<String, List<ECell>> getFloatAreaCellsList(MultiAreaManager multiAreaManager) {

        // Works on the area's data sheet table, where row and column are list positions relative
        // to the area's value area.
        ISheet dataSheet = multiAreaManager.getData().getDataSheet();

        List<List<ECell>> table = dataSheet.getTable();

        Map<String, List<ECell>> result = new LinkedHashMap<>(16);

        Map<Integer, List<ECell>> tableColListMap = new LinkedHashMap<>(16);

        // 按列分组
        int rowIndex = -1;
        // The first pass groups non-null cells by column index and skips property cells whose
        // isproperty is 1. It stamps each kept cell with its table row and column, changing the
        // ECell objects the area manager holds; later steps read positions only from these stamps.
        for (List<ECell> cells : table) {
            rowIndex++;
            if (CollectionUtils.isEmpty(cells)) {
                continue;
            }

            int colIndex = -1;
            for (ECell cell : cells) {
                colIndex++;
                if (cell == null) {
                    continue;
                }
                Object isproperty = cell.getUserObject("isproperty");

                if (isproperty != null) {
                    if ("1".equals(isproperty.toString())) {
                        continue;
                    }
                }
                final List<ECell> eCellList = tableColListMap.computeIfAbsent(colIndex, t -> new ArrayList<>(16));
                cell.setRow(rowIndex);
                cell.setCol(colIndex);
                eCellList.add(cell);
            }
        }


        List<ECell> eCellList = new ArrayList<>(16);
        for (Map.Entry<Integer, List<ECell>> entry : tableColListMap.entrySet()) {
            List<ECell> value = entry.getValue();

            boolean firstFixMember = false;
            for (ECell cell : value) {
                Object scope = cell.getUserObject("scope");
                if (scope != null) {
                    eCellList = result.computeIfAbsent(cell.getRow() +
                            ":" + cell.getCol(), t -> new ArrayList<>(16));
                    eCellList.add(cell);
                } else if (cell.isFloatCell() && CollectionUtils.isNotEmpty(eCellList)) {
                    // eCellList is declared outside the column loop, so a float cell joins
                    // whichever group was opened last.
                    eCellList.add(cell);
                } else {
                    Object fixMember = cell.getUserObject("fixMember");
                    if (fixMember != null) {
                        if (Boolean.parseBoolean(fixMember.toString())) {
                            if (!firstFixMember) {
                                eCellList = result.computeIfAbsent(cell.getRow() +
                                        ":" + cell.getCol(), t -> new ArrayList<>(16));
                                eCellList.add(cell);
                                firstFixMember = true;
                            } else {
                                eCellList.add(cell);
                            }
                        } else {
                            firstFixMember = false;
                        }
                    } else {
                        firstFixMember = false;
                    }
                }
            }
        }


        return result;
    }

    public boolean templateIsNeedSetFloatAreaFlag(IEbSpreadManager spreadManager) {
        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
        // False when there are no area managers; otherwise the spread manager's own float flag
        // decides.
        if (CollectionUtils.isEmpty(multiAreaManager)) {
            return false;
        }
        return spreadManager.isHasFloat();
    }

    /**
     * 设置浮动模板区域标识
     *
     * @param abstractReportPlugin
     * @param sheetAt              Sheet
     */
    private void setFloatTemplateAreaFlag(final AbstractReportPlugin abstractReportPlugin,
                                          IEbSpreadManager noRefreshDataSpreadManager,
                                          Sheet sheetAt, int rowMoveCount) {
        // 是否浮动表，否就不需要添加标示
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();

        // Returns early for templates without area managers or float areas.
        boolean flag = templateIsNeedSetFloatAreaFlag(spreadManager);
        if (!flag) {
            return;
        }

        List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();

        List<MultiAreaManager> noRefreshDataSpreadManagerMultiAreaManager = noRefreshDataSpreadManager.getMultiAreaManager();

        // All markers below share one grey-font style created here.
        Workbook workbook1 = sheetAt.getWorkbook();

        CellStyle cellStyle = workbook1.createCellStyle();

        Font font = workbook1.createFont();

        font.setColor(IndexedColors.GREY_50_PERCENT.index);

        cellStyle.setFont(font);

        // Areas are paired by position: index i of the manager without data matches index i of the
        // refreshed manager, so the refreshed list must be at least as long as the other.
        for (int i = 0; i < noRefreshDataSpreadManagerMultiAreaManager.size(); i++) {
            MultiAreaManager noRefreshAreaManager = noRefreshDataSpreadManagerMultiAreaManager.get(i);
            MultiAreaManager refreshDataAreaManager = multiAreaManager.get(i);
            RangeModel areaRange = refreshDataAreaManager.getAreaRange();
            RangeModel areaRange1 = noRefreshAreaManager.getAreaRange();
            // The area marker goes on the area's first spread row plus rowMoveCount, while its
            // text is the range string of the same area taken from the manager without data.
            int y_start = areaRange.getY_start();

            // 主体填报区域
            Row row = getOrCreateRow(sheetAt, y_start + rowMoveCount);

            Cell cell = getOrCreateCell(row, 0);

            String value = cell.getStringCellValue();

            // An existing marker is combined through a HashSet, so an identical range is not
            // written twice, but the order of two different parts around the semicolon is not
            // fixed.
            if (StringUtils.isNotBlank(value)) {

                Set<String> temp = new HashSet<>(16);

                temp.add(value);
                temp.add(areaRange1.toString());

                cell.setCellValue(String.join(";", temp));
            } else {

                cell.setCellValue(areaRange1.toString());
            }
            cell.setCellStyle(cellStyle);

            // -1 from getFloatonWhere means the area has no float rows; otherwise each float group
            // gets start and end markers.
            if (noRefreshAreaManager.getFloatonWhere() != -1) {
                // 标识当前区域内所有浮动区域的开始、结束位置

                // 有数据的浮动区域单元格集合
                Map<String, List<ECell>> floatAreaMapCells = getFloatAreaCellsList(refreshDataAreaManager);

                // 获取无数据浮动区域 的单元格集合
                Map<String, List<ECell>> noRefreshDataFloatAreaMapCells = getFloatAreaCellsList(noRefreshAreaManager);

                int floatIndex = 0;

                // Groups of the refreshed area and of the data-free area are paired by their
                // iteration order in the LinkedHashMaps; a refreshed group with no counterpart at
                // the same position is skipped.
                for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                    List<ECell> eCellList = entry.getValue();

                    List<ECell> noRefreshDataCellList = null;

                    int noRefreshIndex = 0;

                    for (Map.Entry<String, List<ECell>> stringListEntry : noRefreshDataFloatAreaMapCells.entrySet()) {

                        if (floatIndex == noRefreshIndex) {
                            noRefreshDataCellList = stringListEntry.getValue();
                            break;
                        }
                        noRefreshIndex++;
                    }

                    if (CollectionUtils.isEmpty(noRefreshDataCellList)) {
                        continue;
                    }

                    // 获取浮动区域起始位置 行
                    Integer floatAreaFirstPosRow = getFloatAreaFirstPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());

                    // 获取浮动区域起始位置
                    String floatAreaFirstPos = getFloatAreaFirstPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());

                    // 获取浮动区域结束位置 行
                    Integer floatAreaLastPosRow = getFloatAreaLastPosRow(eCellList, refreshDataAreaManager.getValueAreaStart());

                    // 获取浮动区域结束位置
                    String floatAreaLastPos = getFloatAreaLastPos(noRefreshDataCellList, noRefreshAreaManager.getValueAreaStart());


                    // 获取开始单元格， 判断  rangeType ==0 不能合并行
                    ECell eCell = eCellList.get(0);
                    // The marker text comes from the data-free cells, while the row it is written
                    // on comes from the refreshed cells plus rowMoveCount and the value area's
                    // row_start.
                    Object rangeType = eCell.getUserObject("rangeType", 0);
                    // When the group's first cell has rangeType 0 and the float range starts and
                    // ends at the same position, the export stops with a business exception naming
                    // the sheet.
                    if (rangeType != null && StringUtils.equals(rangeType.toString(), "0")) {

                        if (StringUtils.equals(floatAreaFirstPos, floatAreaLastPos)) {
                            // 不允许导出
                            throw new KDBizException(ResManager.loadResFormat("浮动模板“%1”的每个明细浮动区域范围至少有两行才允许导出，请修改模板后导出。",
                                    "ExportTemplateHelper_001"
                                    , "epm-eb-formplugin", sheetAt.getSheetName()));
                        }
                    }

                    row = getOrCreateRow(sheetAt, floatAreaFirstPosRow + rowMoveCount
                            + refreshDataAreaManager.getValueAreaStart().getRow_start());

                    cell = getOrCreateCell(row, 0);

                    value = cell.getStringCellValue();

                    // Start and end markers are appended after a semicolon to any text already
                    // there, keeping order and duplicates, unlike the area marker above.
                    if (StringUtils.isNotBlank(value)) {

                        List<String> temp = new ArrayList<>(16);

                        temp.add(value);
                        temp.add(floatAreaFirstPos);

                        cell.setCellValue(String.join(";", temp));
                    } else {

                        cell.setCellValue(floatAreaFirstPos);
                    }
                    cell.setCellStyle(cellStyle);

                    row = getOrCreateRow(sheetAt, floatAreaLastPosRow + rowMoveCount
                            + refreshDataAreaManager.getValueAreaStart().getRow_start());

                    cell = getOrCreateCell(row, 0);

                    value = cell.getStringCellValue();

                    if (StringUtils.isNotBlank(value)) {

                        List<String> temp = new ArrayList<>(16);

                        temp.add(value);
                        temp.add(floatAreaLastPos);

                        cell.setCellValue(String.join(";", temp));
                    } else {

                        cell.setCellValue(floatAreaLastPos);
                    }

                    cell.setCellStyle(cellStyle);

                    // The pairing index advances only after a pair was written.
                    floatIndex++;
                }
            }
        }
    }

    /**
     * 获取浮动区域起始位置 行
     *
     * @param eCellList
     * @return
     */
    public Integer getFloatAreaFirstPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Returns the table row of the group's first cell; callers add the value-area and sheet
        // offsets themselves. The list must not be empty.
        ECell firstFloatRow = eCellList.get(0);

        return firstFloatRow.getRow();
    }

    /**
     * 获取浮动区域结束位置 行
     *
     * @param eCellList
     * @return
     */
    public Integer getFloatAreaLastPosRow(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        // Table row of the group's last cell; the list must not be empty.
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);

        return lastFloatRow.getRow();
    }

    /**
     * 获取浮动区域结束位置
     *
     * @param eCellList
     * @return
     */
    public String getFloatAreaLastPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        ECell lastFloatRow = eCellList.get(eCellList.size() - 1);

        // Converts the table position to spread coordinates by adding the value area's starting
        // column and row, then formats it with ExcelUtils.xy2Pos; a negative coordinate is logged
        // and yields an empty string.
        int x = lastFloatRow.getCol() + valueArea.getCol_start();
        int y = lastFloatRow.getRow() + valueArea.getRow_start();
        if (x < 0 || y < 0) {
            log.info("x = " + x + ";y = " + y);
            return "";
        }
        return ExcelUtils.xy2Pos(x, y);
    }

    /**
     * 获取浮动区域起始位置
     *
     * @param eCellList
     * @return
     */
    public String getFloatAreaFirstPos(List<ECell> eCellList, MultiAreaManager.ValueArea valueArea) {
        ECell firstFloatRow = eCellList.get(0);

        // Same conversion as getFloatAreaLastPos, applied to the group's first cell.
        int x = firstFloatRow.getCol() + valueArea.getCol_start();
        int y = firstFloatRow.getRow() + valueArea.getRow_start();

        if (x < 0 || y < 0) {
            log.info("x = " + x + ";y = " + y);
            return "";
        }

        return ExcelUtils.xy2Pos(x, y);
    }

    /**
     * 获取浮动区域开始、结束 位置
     *
     * @param floatAreaCellsList
     * @return
     */
    public Map<String, String> getFloatAreaPos(Map<String, List<ECell>> floatAreaCellsList, MultiAreaManager.ValueArea valueArea) {

        // Maps each group's start position to its end position; two groups starting at the same
        // position keep only the later end.
        Map<String, String> result = new LinkedHashMap<>(16);

        for (Map.Entry<String, List<ECell>> entry : floatAreaCellsList.entrySet()) {
            List<ECell> eCellList = entry.getValue();
            result.put(getFloatAreaFirstPos(eCellList, valueArea), getFloatAreaLastPos(eCellList, valueArea));
        }
        return result;
    }


    /**
     * 页面维度成员CellStyle
     *
     * @param sheetAt
     * @return
     */
    private CellStyle createPageDimMemberCellStyle(Sheet sheetAt) {
        // Each call adds a new style and font to the workbook; setTemplateInfo and
        // setExcelHeadCells each create it once and reuse it across their cells.
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook
                .createCellStyle();

        Font font = workbook.createFont();

        font.setColor(IndexedColors.GREY_50_PERCENT.index);

        cellStyle.setFont(font);


        return cellStyle;
    }

    /**
     * 页面维度CellStyle
     *
     * @param sheetAt
     * @return
     */
    private CellStyle createPageDimCellStyle(Sheet sheetAt) {
        // Bold font, light-yellow solid fill and thin borders for dimension-name cells; a failure
        // in the border setters is logged and the style is still returned.
        Workbook workbook = sheetAt.getWorkbook();
        CellStyle cellStyle = workbook.createCellStyle();
        Font font = workbook.createFont();

        font.setBold(true);

        cellStyle.setFillForegroundColor(IndexedColors.LIGHT_YELLOW.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        cellStyle.setFont(font);
        try {
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
        } catch (Exception e) {
            log.error(e);
        }


        return cellStyle;
    }


    /**
     * 获取行，如果行不存在，就创建
     *
     * @param sheet    Sheet
     * @param rowIndex rowIndex
     * @return 行
     */
    private Row getOrCreateRow(Sheet sheet, int rowIndex) {
        // Every row passed through here is set to 300 twips (15 points), including rows that
        // already existed, so header and marker rows share one height.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        // 行高 15 磅
        row.setHeight((short) 300);
        return row;
    }

    /**
     * 获取列，如果列不存在，就创建
     *
     * @param row 行
     * @param col 列
     * @return 行
     */
    private Cell getOrCreateCell(Row row, int col) {
        // Left alignment is applied on every call through CellUtil, which gives the cell a
        // workbook style matching its current one except for the alignment.
        Cell cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
        // 默认左对齐
        CellUtil.setAlignment(cell, HorizontalAlignment.LEFT);
        return cell;
    }

    /**
     * 整列右移 并且，附带完整迁移了整列的
     * <p>
     * 1.整列合并、
     * 2.整列禁用时，
     * 3.交错设置列宽度
     * 4.锁定行 列
     * 5.图片
     * 6.数据有效性
     * </p>
     *
     * @param sheet     Sheet
     * @param startCol  startCol
     * @param endCol    endCol
     * @param moveCount moveCount
     */
    public void moveRightCol(Sheet sheet, int startCol, int endCol, int moveCount) {
        // 合并的单元格 向右移动
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();

        // All merged regions are removed before the shift and the multi-cell ones re-added
        // afterwards with columns moved by moveCount; single-cell regions are dropped. Collecting
        // every index lets removeMergedRegions clear them in one call.
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);

        Set<Integer> deleteIndex = new HashSet<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 判断 开始列==结束列 并且 开始行=结束行 不合并
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn()
                    && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }

            cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + moveCount);
            cellAddresses.setLastColumn(cellAddresses.getLastColumn() + moveCount);

            newMergedRegions.add(cellAddresses);
        }
        sheet.removeMergedRegions(deleteIndex);

        // shiftColumns moves the cells between startCol and endCol.
        sheet.shiftColumns(startCol, endCol, moveCount);

        // 添加单元格 合并
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }

        // Walks from the last filled column down to 1, so each width is read from column i-1
        // before that column is itself overwritten. Hidden columns move their hidden flag by
        // moveCount; visible ones copy the width of i-1 into i, which is always a one-column move.
        int lastFilledColumn = POIHelper.getLastFilledColumn(sheet);

        // 设置隐藏列

        for (int i = lastFilledColumn; i > 0; i--) {
            if (sheet.isColumnHidden(i - 1)) {
                sheet.setColumnHidden(i - 1, false);
                sheet.setColumnHidden(i - 1 + moveCount, true);
            } else {
                sheet.setColumnWidth(i, sheet.getColumnWidth(i - 1));
            }
        }

        // 设置第一列宽度

        sheet.setColumnWidth(0, 25784);

        // A frozen pane is re-created with its column split and left column moved right by
        // moveCount; the row settings stay.
        PaneInformation paneInformation = sheet.getPaneInformation();
        if (paneInformation != null) {
            short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
            short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
            boolean freezePane = paneInformation.isFreezePane();
            if (freezePane) {
                sheet.createFreezePane(
                        verticalSplitPosition + moveCount,
                        horizontalSplitPosition,
                        paneInformation.getVerticalSplitLeftColumn() + moveCount,
                        paneInformation.getHorizontalSplitTopRow()
                );
            }
        }

        // Both anchor columns of each XSSF picture are shifted by moveCount; other shape types
        // keep their place.
        Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();


        // 只处理 XSSFPicture 图片
        if (pictureDrawing != null) {
            for (Shape shape : pictureDrawing) {
                if (shape instanceof XSSFPicture) {
                    XSSFPicture xssfPicture = (XSSFPicture) shape;

                    XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();

                    clientAnchor.setCol1(clientAnchor.getCol1() + moveCount);
                    clientAnchor.setCol2(clientAnchor.getCol2() + moveCount);
                }
            }
        }

        // 数据有效性
        List<? extends DataValidation> dataValidations = sheet.getDataValidations();

        // Validations are read first, all removed from the underlying worksheet XML, then
        // re-created with their column ranges shifted; the sheet must be an XSSFSheet for the
        // cast.
        if (CollectionUtils.isNotEmpty(dataValidations)) {

            ((XSSFSheet) sheet).getCTWorksheet().unsetDataValidations();

            for (DataValidation dataValidation : dataValidations) {

                CellRangeAddressList regions = dataValidation.getRegions();

                if (regions != null) {
                    CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                    if (cellRangeAddresses != null) {
                        for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
                            cellRangeAddress.setFirstColumn(cellRangeAddress.getFirstColumn() + moveCount);
                            cellRangeAddress.setLastColumn(cellRangeAddress.getLastColumn() + moveCount);
                        }
                    }

                }

                // The ranges inside the read regions were changed in place, and the same
                // constraint is reused for the new validation.
                DataValidation validation = sheet.getDataValidationHelper().createValidation(dataValidation
                        .getValidationConstraint(), regions);

                sheet.addValidationData(validation);
            }
        }

    }


    /**
     * 移动行
     * <p>
     * 1.所有元素全部下移
     * 2.包括 合并单元格
     * 3.冻结行
     * 4.图片
     * 5.数据有效性
     * </p>
     *
     * @param sheet     Sheet
     * @param startRow  startRow
     * @param endRow    endRow
     * @param moveCount moveCount
     */
    public void moveDownRow(Sheet sheet, int startRow, int endRow, int moveCount) {
        // 合并的单元格 向下移动
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();

        // Same merged-region handling as moveRightCol, applied to rows.
        List<CellRangeAddress> newMergedRegions = new ArrayList<>(16);

        Set<Integer> deleteIndex = new HashSet<>(16);
        for (int i = 0; i < mergedRegions.size(); i++) {
            deleteIndex.add(i);
            CellRangeAddress cellAddresses = mergedRegions.get(i);
            // 判断 开始列==结束列 并且 开始行=结束行 不合并
            if (cellAddresses.getFirstColumn() == cellAddresses.getLastColumn()
                    && cellAddresses.getFirstRow() == cellAddresses.getLastRow()) {
                continue;
            }

            cellAddresses.setFirstRow(cellAddresses.getFirstRow() + moveCount);
            cellAddresses.setLastRow(cellAddresses.getLastRow() + moveCount);

            newMergedRegions.add(cellAddresses);
        }

        sheet.removeMergedRegions(deleteIndex);

        // Row shifting goes through POIHelper with this helper's container, which is null when the
        // no-argument constructor was used.
        POIHelper.shiftRows(startRow, endRow, moveCount, sheet, poiSpreadContainer, Boolean.FALSE);

        // 添加单元格 合并
        for (CellRangeAddress mergedRegion : newMergedRegions) {
            sheet.addMergedRegion(mergedRegion);
        }

        // Unlike moveRightCol, the pane, picture and validation moves each sit in their own try
        // block, so a failure in one is logged and the others still run.
        try {
            PaneInformation paneInformation = sheet.getPaneInformation();
            if (paneInformation != null) {
                short horizontalSplitPosition = paneInformation.getHorizontalSplitPosition();
                short verticalSplitPosition = paneInformation.getVerticalSplitPosition();
                boolean freezePane = paneInformation.isFreezePane();
                // The row split and the top row move down by moveCount; the column settings stay.
                if (freezePane) {
                    sheet.createFreezePane(
                            verticalSplitPosition,
                            horizontalSplitPosition + moveCount,
                            paneInformation.getVerticalSplitLeftColumn(),
                            paneInformation.getHorizontalSplitTopRow() + moveCount
                    );
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move paneInformation has exception.");
        }


        try {
            Drawing<?> pictureDrawing = sheet.getDrawingPatriarch();

            // 只处理 XSSFPicture 图片
            if (pictureDrawing != null) {
                for (Shape shape : pictureDrawing) {
                    if (shape instanceof XSSFPicture) {
                        XSSFPicture xssfPicture = (XSSFPicture) shape;

                        XSSFClientAnchor clientAnchor = xssfPicture.getClientAnchor();

                        // Both anchor rows of each XSSF picture move down by moveCount.
                        clientAnchor.setRow1(clientAnchor.getRow1() + moveCount);
                        clientAnchor.setRow2(clientAnchor.getRow2() + moveCount);
                    }
                }
            }

        } catch (Exception e) {
            log.error(e);
            log.error("move pictureDrawing has exception.");
        }

        try {

            // 数据有效性
            List<? extends DataValidation> dataValidations = sheet.getDataValidations();

            // Same remove-and-recreate of validations as moveRightCol, shifting rows instead of
            // columns.
            if (CollectionUtils.isNotEmpty(dataValidations)) {

                ((XSSFSheet) sheet).getCTWorksheet().unsetDataValidations();

                for (DataValidation dataValidation : dataValidations) {

                    CellRangeAddressList regions = dataValidation.getRegions();

                    if (regions != null) {
                        CellRangeAddress[] cellRangeAddresses = regions.getCellRangeAddresses();
                        if (cellRangeAddresses != null) {
                            for (CellRangeAddress cellRangeAddress : cellRangeAddresses) {
                                cellRangeAddress.setFirstRow(cellRangeAddress.getFirstRow() + moveCount);
                                cellRangeAddress.setLastRow(cellRangeAddress.getLastRow() + moveCount);
                            }
                        }

                    }

                    DataValidation validation = sheet.getDataValidationHelper().createValidation(dataValidation
                            .getValidationConstraint(), regions);

                    sheet.addValidationData(validation);
                }
            }
        } catch (Exception e) {
            log.error(e);
            log.error("move dataValidations has exception.");
        }
    }


    /**
     * 添加隐藏数据有效性数据源 sheet
     *
     * @param sheetNumber 预算模板编码
     */
    private Sheet addHiddenDataValidDataSourceSheet(String sheetNumber) {
        Workbook workbook = getOtherSheetWorkBook();

        // Each template number gets a stable index in order of first request: the first template
        // 0, the next 1, and a repeat gets its earlier index. The sheet name is the base name plus
        // _index, created and hidden on first use and returned as is afterwards.
        int index = 0;

        if (dataValidSheetIndexMap.get(sheetNumber) == null) {
            index = dataValidSheetIndexMap.size();
            dataValidSheetIndexMap.put(sheetNumber, dataValidSheetIndexMap.size());
        } else {
            index = dataValidSheetIndexMap.get(sheetNumber);
        }

        Sheet sheet = getOtherWorkBookSheet(hiddenDataValidDataSourceSheetName + "_" + index);
        if (sheet == null) {
            sheet = workbook.createSheet(hiddenDataValidDataSourceSheetName + "_" + index);
            workbook.setSheetHidden(workbook.getSheetIndex(sheet), true);
        }

        return sheet;
    }


    /**
     * 获取 多维浮动区 有数据的浮动行范围
     */
    public Map<Integer, String> getFloatAreaRow(List<MultiAreaManager> areaManagers) {
        // Numbers float groups across all areas in iteration order and maps each index to a
        // 1-based sheet row range start~end, for groups holding at least one non-null value.
        AtomicInteger floatAreaIndexObj = new AtomicInteger(0);
        Map<Integer, String> floatRowRange = new HashMap<>(16);
        Set<String> floatRowRangeSet = new HashSet<>(16);

        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        for (MultiAreaManager areaManager : areaManagers) {
            final Map<String, List<ECell>> floatAreaCellsList = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            // Areas without float groups or with a blank range string add no indexes.
            if (MapUtils.isEmpty(floatAreaCellsList)) {
                continue;
            }
            String areaRange = areaManager.getAreaRange().toString();
            if (StringUtils.isBlank(areaRange)) {
                continue;
            }
            MultiAreaManager.ValueArea valueArea = areaManager.getValueAreaStart();
            floatAreaCellsList.forEach((k, v) -> {
                // The index is taken before the value check, so a group without values still uses
                // up a number and leaves a gap.
                int floatAreaIndex = floatAreaIndexObj.getAndIncrement();
                int dataSize = (int) v.stream()
                        .filter(eCell -> Objects.nonNull(eCell.getValue()))
                        .count();
                if (dataSize == 0) {
                    return;
                }
                ECell firstFloatRow = v.get(0);
                // Table row plus the value area's row_start, plus one for 1-based row numbers.
                // Example: table rows 0 to 2 with row_start 4 give 5~7.
                int floatRowStart = firstFloatRow.getRow() + valueArea.getRow_start() + 1;
                ECell lastFloatRow = v.get(v.size() - 1);
                int floatRowEnd = lastFloatRow.getRow() + valueArea.getRow_start() + 1;
                String floatRange = floatRowStart + "~" + floatRowEnd;
                // A range already recorded is not stored again, and the counter is stepped back so
                // the next group reuses that index.
                if (floatRowRangeSet.add(floatRange)) {
                    floatRowRange.put(floatAreaIndex, floatRange);
                } else {
                    floatAreaIndexObj.decrementAndGet();
                }
            });
        }
        return floatRowRange;
    }
}
