/*
 * Lays out a fixed-layout budget report in an Apache POI workbook so it can be exported or
 * imported without an interactive view. invokeSpreadJson builds the layout from a saved export
 * layout or from the superclass. It may then push the sheet down, or down and right, to make room
 * for header rows, and writes the shift into page cache so formula keys and multi-area ranges move
 * by the same amount. firstRefreshData queries float members and prunes them by the row-partition
 * filters. It then checks the estimated cell count against maxExportSize, expands float rows and
 * fills data in windows of batchRowSize rows. The spread manager and the filter list are read from
 * page cache, and cacheSpreadManager writes nothing back.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.report.excel.ExportExceptionHelper;
import kd.epm.eb.common.report.excel.exception.KDEpmExportCancelException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportMaxException;
import kd.epm.eb.common.report.excel.exception.KDEpmExportTimeoutException;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class POIFixReportProcess extends FixReportProcess {
    private final static Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     * Read only when getspreadContainer creates a POISpreadContainer lazily, so setting it after
     * the container exists does not change that container.
     */
    private XSSFWorkbook workbook = null;
    private String fileName = null;
    private String sheetName;

    /**
     * Leaves exportLogId and request null, includePageDim false and maxExportSize at its 500,000
     * default.
     */
    public POIFixReportProcess(ISpreadContainer spreadContainer,
                               String sheetName,
                               ReportExportTypeEnum exportTypeEnum,
                               boolean isRefreshData) {
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = sheetName;
        this.exportTypeEnum = exportTypeEnum;

    }

    /**
     * Copies sheet name, export type and the page-dimension flag from the request, and keeps the
     * request for the filter check in prepareTemplateRow.
     */
    public POIFixReportProcess(Long exportLogId,
                               ISpreadContainer spreadContainer,
                               boolean isRefreshData,
                               ReportExportDataRequest request,
                               int maxExportSize) {
        this.exportLogId = exportLogId;
        this.spreadContainer = spreadContainer;
        this.isRefreshData = isRefreshData;
        this.sheetName = request.getSheetName();
        this.exportTypeEnum = request.getExportTypeEnum();
        this.includePageDim = request.getIncludePageDim();
        this.request = request;
        // A zero or negative limit falls back to the default of field maxexportsize on
        // bgm_reportexport, or to 500,000 when the supplier is used; for example, passing 0 takes
        // that metadata default.
        if (maxExportSize > 0) {
            this.maxExportSize = maxExportSize;
        } else {
            this.maxExportSize = (Integer) CommonUtils.getMetaDataFieldDefaultValue("bgm_reportexport",
                    "maxexportsize", () -> 500_000);
        }
        log.info("ExportParam maxExportSize:{}", this.maxExportSize);
    }

    /**
     * Upper row bound for every view area built in firstRefreshData; with batchRowSize 1000 the
     * batch loop makes 500 refreshCellData calls whatever the real row count is.
     */
    private static final int MAX_REFRESH_ROWS = 500_000;
    /**
     * 是否分批导出
     */
    private boolean batchRefreshRows = true;
    /**
     * 每批导出行数(默认1000行)
     */
    private int batchRowSize = 1000;

    /**
     * 是否刷新数据
     */
    private boolean isRefreshData;
    /**
     * 导出类型
     */
    private ReportExportTypeEnum exportTypeEnum;
    /**
     * Passed to the POI container and to every cancellation check during batched refresh.
     */
    private Long exportLogId;
    private int maxExportSize = 500_000;
    /**
     * When true, or when exporting by org, the sheet is moved down two rows for page-dimension
     * rows.
     */
    private boolean includePageDim = false;
    private ReportExportDataRequest request;
    /**
     * Set for imports; it skips spread locking and relation filtering of dimensions.
     */
    private boolean isImportData = false;

    public void setImportData(boolean importData) {
        isImportData = importData;
    }

    public void setSpreadContainer(ISpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
    }

    public ReportExportTypeEnum getExportTypeEnum() {
        return exportTypeEnum;
    }

    public void setExportTypeEnum(ReportExportTypeEnum exportTypeEnum) {
        this.exportTypeEnum = exportTypeEnum;
    }

    public boolean isRefreshData() {
        return isRefreshData;
    }

    public void setRefreshData(boolean refreshData) {
        isRefreshData = refreshData;
    }

    /**
     * Builds the page-view panel with no view, page locking off and hidden dimensions not shown.
     * It feeds the panel the default members, extra filter and drill-through key already held by
     * this process.
     */
    protected void rebuildPageView() {
        // 模板
        ITemplateModel templateModel = this.getTemplateModel();
        setCacheVar(templateModel,SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());

        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(null, templateModel, this.getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(this.getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(this.getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(this.getDrillthrough_key());
        pageViewPanelDraw.build();

    }

    @Override
    protected void invokeSpreadJson() {
        // 优先使用已保存的导出布局重建表格
        boolean rebuildWithPreviewData = false;
        // Looks up the saved export layout for this template by template id; a non-empty serial
        // rebuilds the spread from it instead of from the template JSON.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial",
                new QFilter[]{new QFilter("template", "=",
                        this.getTemplateModel().getTemplateBaseInfo().getId())});
        if (dynamicObject != null) {
            String serial = dynamicObject.getString("spreadserial");
            if (StringUtils.isNotEmpty(serial)) {
                rebuildWithPreviewData = true;
                this.getspreadContainer().rebuildSpread(serial);
                // Row and column deletion is re-run on the rebuilt layout, with false passed to
                // the superclass.
                super.invokeDeleteRowCol(false);
            }
        }
        if (!rebuildWithPreviewData) {
            super.invokeSpreadJson();
        }
        // Only one shift is applied: page-dimension rows win over the template header when both
        // could apply.
        if (includePageDim || exportTypeEnum == ReportExportTypeEnum.EXPORT_BY_ORG) {
            preparePageRow();
        } else if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE) {
            prepareTemplateRow();
        }
        rebuildFormulaCell();
    }


    /**
     * 原公式单元格的位置发生了变化，进行重新解析
     */
    private void rebuildFormulaCell() {

        Map<String, Map<String, String>> formulaMap = this.getSpreadManager().getFormulaMap();
        if (MapUtils.isNotEmpty(formulaMap)) {
            String moveRowCountStr = this.getPageCache().get("TEMPLATE_MOVE_ROW_COUNT");
            // A missing or blank count means no shift, so the move count is 0.
            int rowMoveCount = StringUtils.isBlank(moveRowCountStr) ? 0 : Integer.parseInt(moveRowCountStr);
            String moveColCountStr = this.getPageCache().get("TEMPLATE_MOVE_COL_COUNT");
            int colMoveCount = StringUtils.isBlank(moveColCountStr) ? 0 : Integer.parseInt(moveColCountStr);
            Map<String, Map<String, String>> newFormulaMap = new HashMap<>(formulaMap.size());
            formulaMap.forEach((key, value) -> {
                RangeModel rangeModel = new RangeModel(key);
                int newRow = rangeModel.getYStart() + rowMoveCount;
                int newCol = rangeModel.getXStart() + colMoveCount;
                String point = ExcelUtils.xy2Pos(newCol, newRow);
                newFormulaMap.put(point + ":" + point, value);
            });
            formulaMap.clear();
            formulaMap.putAll(newFormulaMap);

        }
    }

    /**
     * Does nothing unless the container is a POI container. Only the first sheet is moved.
     */
    private void preparePageRow() {
        if (!isPOISpreadContainer()) {
            return;
        }
        POISpreadContainer poiSpreadContainer = (POISpreadContainer) this.spreadContainer;
        Workbook workbook = poiSpreadContainer.getWorkbook();
        Sheet sheet = workbook.getSheetAt(0);
        CellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(HorizontalAlignment.LEFT);
        int lastRowNum = sheet.getLastRowNum();
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(poiSpreadContainer);
        // Shifts the sheet's rows down by two, the same count recorded below and added to each
        // area range.
        exportTemplateHelper.moveDownRow(sheet, 0, lastRowNum, 2);
        this.getPageCache().put("TEMPLATE_MOVE_ROW_COUNT", "2");
        this.getPageCache().put("TEMPLATE_MOVE_COL_COUNT", "0");
        // 处理多区域偏移
        this.getSpreadManager().getMultiAreaManager().forEach(multiAreaManager -> {
            RangeModel areaRange = multiAreaManager.getAreaRange();
            areaRange.setY_start(areaRange.getY_start() + 2);
            areaRange.setY_end(areaRange.getY_end() + 2);
        });
    }

    /**
     * Header rows are inserted through ExportTemplateHelper, which returns how many rows it used.
     * That count and a fixed one-column shift go to page cache and onto each area range.
     */
    private void prepareTemplateRow() {
        if (!isPOISpreadContainer()) {
            return;
        }
        POISpreadContainer poiSpreadContainer = (POISpreadContainer) this.spreadContainer;
        Workbook xssfWorkbook = poiSpreadContainer.getWorkbook();
        Sheet sheetAt0 = xssfWorkbook.getSheetAt(0);
        boolean isIncludeFilter = false;
        // The filter flag is set when there are two or more filter maps, or one map holding
        // "templateFilter" plus at least one other key. A single map holding only "templateFilter"
        // leaves it false.
        if (CollectionUtils.isNotEmpty(request.getFilterMemberList())) {
            List<Map<String, List<MemberCondition>>> filterMemberList = request.getFilterMemberList();
            if (filterMemberList.size() >= 2) {
                isIncludeFilter = true;
            } else if (filterMemberList.size() == 1) {
                Map<String, List<MemberCondition>> stringListMap = filterMemberList.get(0);
                if (stringListMap.size() > 1 && stringListMap.containsKey("templateFilter")) {
                    isIncludeFilter = true;
                }
            }
        }

        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper(poiSpreadContainer);
        int moveCount = exportTemplateHelper.setTemplateInfo(sheetAt0, templateModel, isIncludeFilter);
        this.getPageCache().put("TEMPLATE_MOVE_ROW_COUNT", String.valueOf(moveCount));
        this.getPageCache().put("TEMPLATE_MOVE_COL_COUNT", String.valueOf(1));
        // 处理多区域偏移
        this.getSpreadManager().getMultiAreaManager().forEach(multiAreaManager -> {
            RangeModel areaRange = multiAreaManager.getAreaRange();
            areaRange.setY_start(areaRange.getY_start() + moveCount);
            areaRange.setY_end(areaRange.getY_end() + moveCount);
            areaRange.setX_start(areaRange.getX_start() + 1);
            areaRange.setX_end(areaRange.getX_end() + 1);
        });


    }

    @Override
    protected void resolveSpreadLock() {
        if (!isImportData) {
            super.resolveSpreadLock();
        }
    }

    @Override
    protected void afterResolveStyles() {
        this.getPageCache().put("isExport", "true");
        super.afterResolveStyles();
        this.getPageCache().remove("isExport");
    }

    @Override
    public void setCellStyles() {
        List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        resolveSpreadStyleController(spreadStyleControls);

        FixSpreadStyleControlContext spreadStyleControlContext = this.getFixSpreadStyleControlContext();

        spreadStyleControlContext.setFormView(this.getView());

        spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));

        if (spreadStyleControlContext.getAreasStyles().size() > 0) {
            this.getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
        }
        if (spreadStyleControlContext.getRowEnumCells().size() > 0) {
            this.getspreadContainer().setFListCellsByRow(spreadStyleControlContext.getRowEnumCells(), true, true);
        }
        if (spreadStyleControlContext.getColEnumCells().size() > 0) {
            this.getspreadContainer().setFListCellsByCol(spreadStyleControlContext.getColEnumCells(), true, true);
        }
    }

    @Override
    protected void firstRefreshData() {
        if (!isRefreshData) {
            return;
        }
        try {
            // 要初始化是为了拿到浮动过滤的成员
            OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(),
                    getModelCacheHelper());
            olapQuerySync.setProcessId(this.getTaskProcessId());
            olapQuerySync.setProcessType(this.getProcessType());
            // The entity member is found by the current entity view id and number. Its long number
            // is set on the query and on this process only when the member exists.
            Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                    IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
            if (orgMember != null) {
                olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
                olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
                this.setCurrentEntityLongNumber(orgMember.getLongNumber());
            }

            // The filter list comes from page cache as stored by setFilterMemberMap; each filter
            // is turned into member number sets keyed by dimension number.
            List<Map<String, List<MemberCondition>>> filterMemberList = this.getFilterWithFilterAndCentralized();
            List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
            if (CollectionUtils.isNotEmpty(filterMemberList)) {
                MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getTemplateModel().getModelId());
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
                Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
                ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper,
                        filterMemberNumberList, bizModel, this.getCurrentEntityNumber());
            }
            if(CollectionUtils.isNotEmpty(filterMemberNumberList)){
                olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
            }

            List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
            List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
            // Float rows are pruned only when there are resolved filters and float results. Areas
            // without rows, without a matching multi-area manager, or without row-partition
            // dimensions are left as they are.
            if(CollectionUtils.isNotEmpty(filterMemberNumberList) && CollectionUtils.isNotEmpty(floatRows)){
                for(FloatRows floatRow : floatRows){
                    Optional<MultiAreaManager> multiAreaManagerFind = multiAreaManager.stream().filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst();
                    if(CollectionUtils.isEmpty(floatRow.getFloatRows()) || !multiAreaManagerFind.isPresent()){
                        continue;
                    }
                    MultiAreaManager areaManager = multiAreaManagerFind.get();
                    List<String> rowpartitionDims = areaManager.getRowpartitionDims();
                    if(CollectionUtils.isEmpty(rowpartitionDims)){
                        continue;
                    }
                    List<Map<String, Set<String>>> needFilterCollection = new ArrayList<>(16);
                    for(Map<String, Set<String>> filter : filterMemberNumberList){
                        // 复制键集合，避免修改过滤条件本身
                        Set<String> keys = new HashSet<>(filter.keySet());
                        if(keys.size()==0){
                            continue;
                        }
                        // A filter applies to the area only if every one of its keys is a
                        // row-partition dimension; with partitions [Account, Product], a filter
                        // {Account, Entity} is skipped.
                        keys.retainAll(rowpartitionDims);
                        if(keys.size() == filter.size()){
                            needFilterCollection.add(filter);
                        }
                    }
                    if(CollectionUtils.isEmpty(needFilterCollection)){
                        continue;
                    }
                    List<FloatRows.FloatRow> areaFloatRows = floatRow.getFloatRows();
                    // A row fails a filter when some row-partition float dimension has a non-empty
                    // member set that lacks the row's member at that position; an empty set does
                    // not restrict. The row is removed only if it fails every applicable filter.
                    // For example, with filters {Account:[A1]} and {Account:[A2]}, a row with A3
                    // is removed and a row with A1 stays.
                    for (Iterator<FloatRows.FloatRow> iterator = areaFloatRows.iterator(); iterator.hasNext(); ) {
                        FloatRows.FloatRow next = iterator.next();
                        // A set of booleans is enough, because only whether any filter passed
                        // decides removal.
                        Set<Boolean> needRemove = new HashSet<>(needFilterCollection.size());
                        for(Map<String, Set<String>> filterMap : needFilterCollection){
                            boolean oneFilterNeedRemove = Boolean.FALSE;
                            for(int i=0;i<floatRow.getFloatDims().size();i++){
                                String dimnumber = floatRow.getFloatDims().get(i);
                                if(rowpartitionDims.contains(dimnumber)){
                                    Set<String> filterMembers = filterMap.get(dimnumber);
                                    String member = next.getColItems().get(i);
                                    if(CollectionUtils.isEmpty(filterMembers)
                                            || filterMembers.contains(member)){
                                        continue;
                                    }else{
                                        oneFilterNeedRemove = Boolean.TRUE;
                                        break;
                                    }
                                }
                            }
                            needRemove.add(oneFilterNeedRemove);
                        }
                        if(!needRemove.contains(Boolean.FALSE)){
                            iterator.remove();
                        }
                    }
                }
            }

            sortFloatRows(floatRows);
            setRowSeqAndRowFormat(floatRows);
            // The size check runs on the pruned rows and before expansion, so an oversized export
            // fails before any rows are added.
            judgeMaxExportSize(floatRows, multiAreaManager);
            // Float rows are expanded once over rows 0 to 500,000 and columns 0 to 50; the later
            // refreshCellData calls pass null float rows, so they do not expand again.
            refreshFloatMembers(new OlapQuerySync.ViewArea(0, MAX_REFRESH_ROWS, 0, 50), floatRows);
            removeRefreshRows();
            if (isBatchRefreshRows()) {
                int index = 0;
                // With batchRowSize 1000, windows are [0,1000), [1000,2000) and onward.
                // Cancellation is checked on batches 0, 10, 20 and so on, which is every 10,000
                // rows.
                for (int i = 0; i < MAX_REFRESH_ROWS; i += batchRowSize) {
                    if (index++ % 10 == 0) {
                        ExportExceptionHelper.getInstance().judgeExportCancel(this.exportLogId);
                    }
                    refreshCellData(new OlapQuerySync.ViewArea(i, i + batchRowSize, 0, 50), null);
                }
            } else {
                refreshCellData(new OlapQuerySync.ViewArea(0, MAX_REFRESH_ROWS, 0, 50), null);
            }
        } catch (Exception e) {
            // Export limit, cancel and timeout exceptions pass through unchanged. Business
            // exceptions are rethrown with the same message. Anything else is logged and wrapped
            // with the template name and the message, or the full throwable text when the message
            // is blank.
            if(e instanceof KDEpmExportMaxException
                    || e instanceof KDEpmExportCancelException
                    || e instanceof KDEpmExportTimeoutException){
                throw e;
            } else if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            } else {
                log.error("POIFixReportProcess firstRefreshData:" + e.getMessage(), e);
                String errorInfo = e.getMessage();
                if (org.apache.commons.lang3.StringUtils.isBlank(errorInfo)){
                    errorInfo = ThrowableHelper.toString(e);
                }
                throw new KDBizException(
                        ResManager.loadResFormat("模板“%1”导出数据查询多维数据时发生异常：%2。",
                                "POIFixReportProcess_01", "epm-eb-formplugin",
                                getTemplateModel().getTemplateBaseInfo().getName(),
                                errorInfo));
            }
        }
    }
    /**
     * Estimates the cells an export will write and lets ExportExceptionHelper reject it above
     * maxExportSize. For example, an area with 3 float dimensions, 200 float rows and 12
     * column-partition members counts 3×200 + 12×200 = 3,000. Areas lacking rows, float
     * dimensions, a manager or column-partition members add nothing.
     */
    private void judgeMaxExportSize(List<FloatRows> floatRows, List<MultiAreaManager> multiAreaManager) {
        // 存在浮动可展开，导出数值区估算
        if (CollectionUtils.isNotEmpty(floatRows)) {
            int totalCellSize = 0;
            for (FloatRows floatRow : floatRows) {
                Optional<MultiAreaManager> multiAreaManagerFind = multiAreaManager.stream()
                        .filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst();
                if (CollectionUtils.isEmpty(floatRow.getFloatRows())
                        || CollectionUtils.isEmpty(floatRow.getFloatDims())
                        || !multiAreaManagerFind.isPresent()) {
                    continue;
                }
                MultiAreaManager areaManager = multiAreaManagerFind.get();
                if (CollectionUtils.isEmpty(areaManager.getColpartitionDimMems())) {
                    continue;
                }
                int rowCount = floatRow.getFloatRows().size();
                int floatCellCount = floatRow.getFloatDims().size() * rowCount;
                int dataCellCount = areaManager.getColpartitionDimMems().size() * rowCount;
                totalCellSize += floatCellCount + dataCellCount;
            }
            ExportExceptionHelper.getInstance().judgeMaxExportSize(totalCellSize, maxExportSize);
        }
    }

    /**
     * 浮动成员获取
     */
    @Override
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        // Returns early when refresh is off, when the layout has no float, or when floatRows is
        // null or empty.
        if (!isRefreshData) {
            return;
        }
        if (!this.getSpreadManager().isHasFloat()) {
            return;
        }
        if (floatRows == null || floatRows.isEmpty()) {
            return;
        }
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), this.getSpreadManager(),
                this.getspreadContainer(), this.getTemplateModel(), false, true);
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        String areaOverLap = "onlyone";

        // A single area is passed to the helper as "onlyone"; with several areas,
        // FixTemplateProcessHelper decides how their rows and columns overlap.
        if (getTemplateModel().getAreaRanges().size() > 1) {
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
        // 多区域下的成员需要加上浮动行
        int rows = viewArea.getEndrow() - viewArea.getStartrow();
        autoFloatHelper.autoFloatByMember(floatRows, rows, true);
        cacheSpreadManager();
        // Rows that the template filter marks are hidden in the workbook rather than deleted.
        Set<Integer> needHiddenByTemplateFilter = hiddenByTemplateFilter(floatRows, viewArea);
        if (CollectionUtils.isNotEmpty(needHiddenByTemplateFilter)) {
            CommonServiceHelper.handleLog(log, "needHiddenByTemplateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
            this.getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenByTemplateFilter), false);
        }
    }

    /**
     * 批量导出-刷新单元格数据
     */
    @Override
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        // Returns early when refresh is off, when there is no view area, or when the template has
        // no area ranges.
        if (!isRefreshData) {
            return;
        }
        if (viewArea == null || this.getTemplateModel() == null || this.getTemplateModel().getAreaRanges() == null
                || this.getTemplateModel().getAreaRanges().isEmpty()) {
            return;
        }
        // In the batched path floatRows is null, so this call returns without expanding anything.
        refreshFloatMembers(viewArea, floatRows);
        // Dimension members are collected only for the current window; the query runs only when at
        // least one dimension has members.
        Pair<Map<String, Set<CellDimMember>>, Map<String, List<String[]>>> memInfoPair = getAllDimensionMembers(viewArea);
        if (memInfoPair != null) {
            Map<String, Set<CellDimMember>> allDimMems = memInfoPair.p1;
            if (allDimMems != null && allDimMems.size() > 0) {

                OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer()
                        , this.getView().getPageId(), viewArea, getRefreshedRows(), allDimMems,
                        memInfoPair.p2, getModelCacheHelper());
                // The report id is read from page cache key "current_report_id". Business rules
                // are set only when there are some, and the query is flagged as an export.
                olapQuerySync.setRptEntityId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
                olapQuerySync.setProcessId(this.getTaskProcessId());
                olapQuerySync.setProcessType(this.getProcessType());
                //增加规则查询和规则执行的标识
                Set<Long> bizRuleSet = this.getBizRules();
                if (bizRuleSet != null && bizRuleSet.size() > 0) {
                    olapQuerySync.setBizRules(bizRuleSet);
                }
                olapQuerySync.setIsRuleExecution(this.isRuleExecution());
                olapQuerySync.setExport(true);
                Counter counter = new Counter();
                // The same counter is passed to the query and to the cell fill.
                Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter,false);
                olapQuerySync.refreshFixCellData(datas, counter);
                cacheSpreadManager();
            }
        }
    }

    @Override
    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow) {
        return relatedRow < 0;
    }

    @Override
    public boolean isExportTemplate() {
        return this.exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    @Override
    public boolean isImportData() {
        return this.isImportData;
    }

    @Override
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber) {
        if (member == null) return;
        c.setValue(member.getName());
    }


    /**
     * A workbook export has no panel, controls or menu, so these hooks do nothing.
     */
    protected void setPanelVisible() {
    }

    protected void iniControl() {
    }

    @Override
    protected void hideOrShowMenu() {
    }

    @Override
    public IEbSpreadManager getSpreadManager() {
        if (ebSpreadManager != null) {
            return ebSpreadManager;
        }
        String serial = this.getPageCache().get("spread_mananger_cache_key");
        if (StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
            ebSpreadManager = FixSpreadManagerSerializerUtil.read(serial);
        }
        return ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
    }

    public void cacheSpreadSelector() {
    }

    @Override
    public boolean beginSaveReportData() {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        // 构造页面成员
        Map<String, String> pageViewMemberMap = new HashMap<String, String>(16);
        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
            pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
        }
        return doSaveReportData(pageViewMemberMap);
    }

    public boolean isBatchRefreshRows() {
        return batchRefreshRows;
    }

    public void setBatchRefreshRows(boolean batchRefreshRows) {
        this.batchRefreshRows = batchRefreshRows;
    }

    public int getBatchRowSize() {
        return batchRowSize;
    }

    public void setBatchRowSize(int batchRowSize) {
        this.batchRowSize = batchRowSize;
    }

    @Override
    public ISpreadContainer getspreadContainer() {
        if (this.spreadContainer == null) {
            this.spreadContainer = new POISpreadContainer(this.workbook, this.fileName, this.sheetName, this.exportLogId);
        }
        return this.spreadContainer;
    }

    private boolean isPOISpreadContainer() {
        return this.getspreadContainer() instanceof POISpreadContainer;
    }

    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> selectedIds, boolean isQuickAddNew) {
        if (isPOISpreadContainer()) {
            ((POISpreadContainer) this.spreadContainer).getOperateMaps().put("backFloatF7Scopes", getF7Result(dimNumber, f7Param));
        }
        return false;
    }

    @Override
    public Boolean checkDimNeedRelationFilter(String dim) {
        //判断如果当前是导入数据情况不走组织，维度匹配
        if (isImportData) {
            return Boolean.FALSE;
        }
        return super.checkDimNeedRelationFilter(dim);
    }

    //region getter & setter...
    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }
    //endregion


    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
        //如果是以导出布局作为json，在导出的时候映射的覆盖底纹样式将会丢失
        cellValueEvent.setSetValueNull(false);
    }

    @Override
    public String getBizEntityNumber() {
        if (this.exportTypeEnum == null) {
            return ResManager.loadKDString("导入数据", "POIFixReportProcess_04", "epm-eb-formplugin");
        }
        return super.getBizEntityNumber();
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            this.getPageCache()
                    .put(this.getProcessId() + "filterMemberCache", ObjectSerialUtil.toByteSerialized(filterMemberMap));
        }
    }

    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        super.handleFilterHidden(filterMemberList);
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        String filterInfoStr = this.getPageCache().get(this.getProcessId() + "filterMemberCache");
        if (StringUtils.isEmpty(filterInfoStr)) {
            return new ArrayList<>(16);
        }
        return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfoStr);
    }
    /**
     * Holds the metric member passed to the last afterEnumSpreadF7LookUpData call, set after the
     * superclass has handled it.
     */
    private Member currentCellMetricMember = null;

    public Member getCurrentCellMetricMember() {
        return currentCellMetricMember;
    }

    @Override
    public void afterEnumSpreadF7LookUpData(Member metricMember) {
        super.afterEnumSpreadF7LookUpData(metricMember);
        this.currentCellMetricMember = metricMember;
    }


    @Override
    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
        OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.ReportImport));
    }

    @Override
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        super.replaceFormulaCellValue(displayTypeIndex);
        Map<String, Map<String, String>> formulaMap = this.getSpreadManager().getFormulaMap();
        if (formulaMap == null || formulaMap.size() <= 0) return;
        if (!isPOISpreadContainer()) return;
        POISpreadContainer poiSpreadContainer = (POISpreadContainer) this.getspreadContainer();
        Map<String, String> formulaCellsMap = poiSpreadContainer.getFormulaCellsMap();
        if (formulaCellsMap == null || formulaCellsMap.size() <= 0) return;
        XSSFFormulaEvaluator evaluator = poiSpreadContainer.getWorkbook().getCreationHelper().createFormulaEvaluator();
        for (Map.Entry<String, String> entry : formulaCellsMap.entrySet()) {
            String key = entry.getKey();
            String[] split = key.split(":");
            if (split.length != 2) continue;
            XSSFRow row = poiSpreadContainer.getSheet().getRow(Integer.parseInt(split[0]));
            if (row == null) continue;
            XSSFCell cell = row.getCell(Integer.parseInt(split[1]));
            if (cell == null || cell.getCellType() != CellType.FORMULA) {
                continue;
            }
            evaluator.evaluateFormulaCell(cell);
        }
    }
}
