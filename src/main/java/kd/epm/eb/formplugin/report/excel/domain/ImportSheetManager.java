/*
 * Imports one spreadsheet sheet, held as a grid of cells, into a budget report. execute runs
 * beforeImport, runs doImport only when every check passed, and then runs afterImport.
 * beforeImport validates the header row, the page-dimension column, the template, the import mode,
 * the report process state and member permissions. It then builds a headless report plugin, its
 * spread manager and the lock-cell map. doImport resets report process status, writes values
 * through simulated spread events into either the multi-area fixed spread manager (resolving
 * floating rows first) or the dynamic one, and saves. Problems go to the base manager's error
 * manager under workbook index and sheet name, and most steps stop once the sheet has an error.
 */
package kd.epm.eb.formplugin.report.excel.domain;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.task.util.DateCheckUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.excel.POIDynamicReportProcess;
import kd.epm.eb.formplugin.report.excel.POIFixReportProcess;
import kd.epm.eb.formplugin.report.excel.command.ExportHelper;
import kd.epm.eb.formplugin.report.excel.entity.ImportCell;
import kd.epm.eb.formplugin.report.excel.entity.ReportImportDataFloatArea;
import kd.epm.eb.formplugin.report.excel.helper.ExportTemplateHelper;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.formplugin.reportscheme.helper.EntityDimPermHelper;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.POISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AutoFloatHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 处理sheet中的一些状态
 *
 */
public class ImportSheetManager {

    private static final Log log = LogFactory.getLog(ImportSheetManager.class);

    /**
     * Placeholder texts that, after trimming, mean "no value". Floating member cells and data
     * cells holding one of them are skipped rather than resolved or parsed. The exception is
     * dynamic import with empty-value overwrite, where they are not filtered and pass on as
     * values.
     */
    private final static Set<String> specialCharacters = Sets.newHashSet("--","-", "/", "——");

    /**
     * 导入工具类
     */
    private ImportBaseManager importBaseManager;

    /**
     * Workbook file name, used only by afterImport when it copies the sheet into the error
     * workbook. Set it through setFileName before execute so that copy carries the name.
     */
    private String fileName;

    /**
     * Together with the base manager's current workbook index, names the sheet for every error and
     * info entry. hasSheetError lookups use the same pair, which is how later steps see that
     * earlier ones failed.
     */
    private String sheetName;

    /**
     * Imported cell grid, rows then columns, zero-based. Row 0 is the header: A1 holds the marker,
     * B1 the template number, D1 the data unit and F1 the filter flag. Column A of later rows
     * carries area position tokens joined by ";", and column C carries page-dimension members.
     * Data cells sit at template positions shifted by the row and column offsets.
     */
    private final List<List<ImportCell>> tableData;

    /**
     * 当前sheet对应的模板
     */
    private ITemplateModel currentTemplateModel;

    /**
     * Entity the sheet's data belongs to. It starts as the base manager's current entity and
     * setCurrentReportEntityId replaces it with the entity found in the hidden or page dimensions.
     * initReportPlugin and doImport read the base manager's entity instead, so the two can differ
     * when the sheet names another entity.
     */
    private Long currentEntityId;

    /**
     * 当前sheet对应的报表任务描述
     */
    private AbstractReportPlugin abstractReportPlugin;

    /**
     * 当前sheet对应的领域模型实体
     */
    private IEbSpreadManager currentEbSpreadManager;

    /**
     * Ordered map from page dimension number to member number, read from the sheet or, for
     * dimensions not exported, taken from the import context. A value is null when its cell was
     * blank or a context member was not found; the key is kept either way.
     */
    private Map<String, String> pageDimMemberMap;

    /**
     * Lock cells per lock controller, stored as row to the set of locked columns in spread
     * coordinates. initLockCells rebuilds it and keeps only controllers that produced cells.
     * checkCellIsLock and checkCellIsNoLeafLock read it, splitting controllers by their no-leaf
     * class.
     */
    private final Map<ISpreadLockControl, Map<Integer, Set<Integer>>> lockCellsMap = new HashMap<>(16);

    /**
     * Keys "row@col" (data-sheet coordinates) of cells the fixed template marks locked through
     * user object "l". They are gathered while floating rows are inserted, so inserted rows
     * inherit the lock, and checkDataCell clears matching cells.
     */
    private final Set<String> templateLockCellSet = new HashSet<>(128);

    /**
     * Set when any page dimension member or hidden (view point) member is non-leaf, and never
     * cleared afterwards. beforeImport then rejects the sheet unless the model allows editing
     * non-leaf cells. When that is allowed, the cell checks consult the no-leaf lock controllers
     * before the general lock.
     */
    private boolean pageAndViewMemIsNoleaf = false;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Reads one cell as text by zero-based row and column. An empty table, a row past the end, an
     * empty row, a column past the end or an empty value all yield "" rather than an exception or
     * null. Callers can therefore probe beyond the used range: getCellValue(5, 9) on a 3-row sheet
     * returns "".
     */
    public String getCellValue(int rowIndex, int colIndex) {

        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }

        if (rowIndex >= tableData.size()) {
            return "";
        }

        List<ImportCell> colList = tableData.get(rowIndex);

        if (CollectionUtils.isEmpty(colList)) {
            return "";
        }

        if (colIndex >= colList.size()) {
            return "";
        }

        ImportCell importCell = colList.get(colIndex);

        String result = importCell.getValue();

        if (StringUtils.isEmpty(result)) {
            return "";
        }

        return result;
    }

    /**
     * Constructor for a full import. It keeps the base manager that supplies the model, the
     * context ids, the form view and the error manager, and seeds currentEntityId from it.
     */
    public ImportSheetManager(String sheetName, List<List<ImportCell>> tableData, ImportBaseManager importBaseManager) {
        this.sheetName = sheetName;
        this.tableData = tableData;
        this.importBaseManager = importBaseManager;
        this.currentEntityId = importBaseManager.getCurrentEntityId();
    }

    /**
     * Leaves importBaseManager and currentEntityId null. An instance built this way supports only
     * the header getters and getCellValue; every check and import step needs the base manager.
     */
    public ImportSheetManager(String sheetName, List<List<ImportCell>> tableData) {
        this.sheetName = sheetName;
        this.tableData = tableData;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * A1 holds the marker text that checkTemplateLegal checks for its prefix and for the exact key
     * that depends on parameter BG018.
     */
    public String getKingdeeStr() {
        return getCellValue(0, 0);
    }

    /**
     * B1 holds the template number. It is used to load the template and, in single import, is
     * compared with the open report's template number.
     */
    public String getTemplateNumber() {
        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        return getCellValue(0, 1);
    }

    /**
     * D1 holds the data unit the sheet was exported with. Both import modes require it to equal
     * the report's or the template's unit.
     */
    public String getDataUnit() {
        if (CollectionUtils.isEmpty(tableData)) {
            return "";
        }
        return getCellValue(0, 3);
    }


    /**
     * F1 is "true" when the export included filter-dimension columns. Only that exact lowercase
     * text counts, so "TRUE" or "yes" read as false. Sheets with the flag set are refused for
     * empty-value overwrite.
     */
    public boolean getIncludeFilter() {
        if (CollectionUtils.isEmpty(tableData)) {
            return Boolean.FALSE;
        }
        String cellValue = getCellValue(0, 5);
        if (StringUtils.isNotBlank(cellValue) && "true".equals(cellValue)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Loads the template entity by model id and the B1 number through the cached single-object
     * loader, selecting layout, relation and data fields plus the read-only flag. Returns null
     * when the model has no template with that number. Both checkTemplateLegal and
     * initImportReportDataModel call it.
     */
    private DynamicObject queryTemplateObj() {
        QFilter filter = new QFilter("model", "=", importBaseManager.getModelId());
        filter.and("number", "=", getTemplateNumber());

        String selectFields = "id,name,number,templatetype,dataunit,model,templateCatalog,dataset,isrelation,dimrelationinfo,dimrelationinfo2,data,spreadserial,isreadonly, varbaseforeb";

        return BusinessDataServiceHelper
                .loadSingleFromCache("eb_templateentity", selectFields, filter.toArray());
    }


    /**
     * 基础的校验
     */
    private boolean checkTemplateLegal() {
        // Runs the header and template checks in order, and the first failure adds a sheet error
        // and returns false. A1 must start with the marker, and A1 must exactly equal the key
        // implied by BG018 (the marker plus "_1" when that parameter is on). The template named in
        // B1 must exist and must not be read-only.
        if (StringUtils.isEmpty(getKingdeeStr()) || (getKingdeeStr() != null && !getKingdeeStr().startsWith("Kingdee"))) {
            String errorInfo = ResManager
                    .loadKDString("非法的导入模板", "BgmReportImportDataPlugin_08", "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        // BG018 decides whether exports leave out the Entity, Version and DataType page rows, and
        // the A1 suffix records which layout this sheet has. A mismatch would shift every
        // page-dimension row that getPageDimMemberMap reads, so it is rejected here.
        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(importBaseManager.getModelId(), ParamEnum.BG018);
        String flagKey = nopagenumber.booleanValue() ? "Kingdee_1" : "Kingdee";
        if (!StringUtils.equals(flagKey, getKingdeeStr())) {
            String errorInfo = ResManager
                    .loadKDString("导入模板格式与当前\"导出模板不含页面维\"参数关系不一致。", "BgmReportImportDataPlugin_59", "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        // Queries the template a first time only to validate it; initImportReportDataModel queries
        // it again to build the model.
        DynamicObject templateDynamicObject = queryTemplateObj();
        if (templateDynamicObject == null) {
            String errorInfo = ResManager
                    .loadKDString("导入模板中B1单元格的模板编码对应的模板不存在", "BgmReportImportDataPlugin_09", "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }

        // Read-only templates are refused before any model or spread manager is built for them.
        boolean isreadonly = templateDynamicObject.getBoolean("isreadonly");
        if(isreadonly){
            String errorInfo = ResManager
                    .loadKDString("当前模板为只读模板，不允许导入数据。", "BgmReportImportDataPlugin_54", "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        log.info("beforeImport templateNumber:" + templateDynamicObject.getString("number") +
                ";importType:" + importBaseManager.getImportDataTypeEnum().getDesc());
        return true;
    }

    /**
     * Rebuilds the template model from the same query, using the form's page cache and the current
     * entity view. When the base manager carries a data unit, it overrides the template's unit, so
     * the batch unit check and the number scaling use that unit. Finally it reads the
     * page-dimension members from column C. checkTemplateLegal has already ensured the template
     * exists, so the early return does not normally occur.
     */
    private void initImportReportDataModel() {
        DynamicObject templateDynamicObject = queryTemplateObj();
        if (templateDynamicObject == null) {
            return;
        }
        IFormView iFormView = importBaseManager.getFormView();
        currentTemplateModel = ExportHelper
                .buildTemplateModel(templateDynamicObject, iFormView.getPageCache(), importBaseManager.getCurrentEntityViewId());
        if(StringUtils.isNotEmpty(importBaseManager.getCurrentDataUnit())){
            currentTemplateModel.getTemplateBaseInfo().setDataunit(importBaseManager.getCurrentDataUnit());
        }
        //获取页面维对应成员
        pageDimMemberMap = getPageDimMemberMap(currentTemplateModel);
    }


    /**
     * Builds the headless report plugin and takes its spread manager. A KDBizException raised
     * while building becomes a sheet error and leaves abstractReportPlugin unassigned, which
     * beforeImport treats as failure. Any other exception is rethrown and ends the whole import.
     */
    private void initSpreadManager() {
        try {
            abstractReportPlugin = initReportPlugin(pageDimMemberMap,importBaseManager.getModelCacheHelper());
        }catch (Exception e){
            log.error("import initSpreadManager exception.");
            log.error(e);
            if( e instanceof KDBizException ){
                String errorInfo = e.getMessage();
                importBaseManager.getImportErrorManager()
                        .addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return;
            }else{
                throw e;
            }
        }

        currentEbSpreadManager = abstractReportPlugin.getSpreadManager();
    }

    /**
     * Applies the single-import rules and passes straight through for other import types. Template
     * number and unit mismatches, the filter conflict with empty-value overwrite and a submitted
     * report are file-level errors. Page-dimension mismatches against the form's defaultPageDimMap
     * are sheet-level errors. Needs pageDimMemberMap, so it runs after initImportReportDataModel.
     */
    private boolean checkSingleImport() {

        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE) {
            // 模板编码
            String currentTemplateNumber = importBaseManager.getCurrentTemplateNumber();

            String templateNumberFromSheet = getTemplateNumber();
            if (!StringUtils.equals(currentTemplateNumber, templateNumberFromSheet)) {
                String errorInfo = ResManager
                        .loadKDString("请检查导入的预算模板编码是否与当前报表一致。", "BgmReportImportDataPlugin_10", "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false;
            }

            //对比单位
            String currentDataUnit = importBaseManager.getCurrentDataUnit();
            String dataUnitFromSheet = getDataUnit();
            if( !StringUtils.equals(currentDataUnit, dataUnitFromSheet) ){
                String errorInfo = null;
                // Separates a blank D1, which means the sheet must be exported again, from a D1
                // holding a different unit.
                if(StringUtils.isEmpty(dataUnitFromSheet)){
                    errorInfo = ResManager
                            .loadResFormat("Excel模板中“%1”单元格设置的单位为空，请重新导出模板。",
                                    "BgmReportImportDataPlugin_011", "epm-eb-formplugin", new Object[]{ "D1" });
                }else{
                    errorInfo = ResManager
                            .loadResFormat("Excel模板中“%1”单元格设置的单位与报表的单位不一致，请检查。",
                                    "BgmReportImportDataPlugin_010", "epm-eb-formplugin", new Object[]{ "D1" });
                }
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false;
            }

            //是否有筛选条件列
            boolean includeFilter = getIncludeFilter();
            // A sheet whose F1 flag is true may not be imported with empty-value overwrite. The
            // message asks the user to choose non-empty overwrite instead.
            if( includeFilter  && importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import ){
                String errorInfo = ResManager
                        .loadResFormat("设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。", "BgmReportImportDataPlugin_012", "epm-eb-formplugin", new Object[]{ "D1" });
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false;
            }

            //验证当前报表是否可编缉
            if (checkCurrentRptStatus(importBaseManager.getCurrentReportProcessId())) {
                // checkCurrentRptStatus returns true for UNDERWAY or COMPLETED. Only a report
                // still being edited, or one without a process record, accepts the import.
                String errorInfo = ResManager
                        .loadKDString("报表已提交，禁止导入。", "BgmReportImportDataPlugin_11", "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false;
            }

            //导入单张需校验
            Map<String, String> pageDimMemberMapFromSingle = null;
            FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
            // The form that opened a single import passes its page members as a Base64-serialized
            // map under defaultPageDimMap. When the map is present, the sheet must name the same
            // page dimensions with the same members.
            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
            if(defaultPageDimMap != null){
                pageDimMemberMapFromSingle = SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
            }
            if( pageDimMemberMapFromSingle != null ){
                Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(importBaseManager.getModelId(), ParamEnum.BG018);
                // Compares the key sets first. The message lists dimensions the form has but the
                // sheet lacks: a form with {Entity, Version, Account} and a sheet with {Entity,
                // Version} gives "Account".
                if( pageDimMemberMapFromSingle.size() != pageDimMemberMap.size()
                            || !pageDimMemberMapFromSingle.keySet().equals( pageDimMemberMap.keySet() ) ){
                    Set<String> keySet = pageDimMemberMapFromSingle.keySet();
                    keySet.removeAll( pageDimMemberMap.keySet() );
                    String errorInfo = ResManager
                            .loadResFormat("导入模板中的页面维数量与当前报表不一致，差异维度%1，请检查。",
                                    "BgmReportImportDataPlugin_60", "epm-eb-formplugin", new Object[]{ String.join(",", keySet) });
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }

                for( Map.Entry<String, String> entry : pageDimMemberMap.entrySet() ){
                   String key = entry.getKey();
                   String value = entry.getValue();
                   String s = pageDimMemberMapFromSingle.get(key);
                   // With BG018 on, Entity, Version and DataType were not exported.
                   // getPageDimMemberMap filled them from the context or from this same form map,
                   // so they are not compared here.
                   if( nopagenumber && StringUtils.equalsAny( key,
                           new CharSequence[]{
                               SysDimensionEnum.Entity.getNumber(),
                               SysDimensionEnum.Version.getNumber(),
                               SysDimensionEnum.DataType.getNumber()
                           } )
                       ){
                       continue;
                   }
                   // Any other page member that differs stops the check at the first mismatch. The
                   // message shows the dimension name, or the dimension number when the model has
                   // no such dimension.
                   if( !StringUtils.equals( s, value ) ){
                        Dimension dimension = importBaseManager.getModelCacheHelper().getDimension(key);
                        String errorInfo = ResManager
                                .loadResFormat("请检查导入模板中的页面维“%1”与当前报表是否一致。",
                                        "BgmReportImportDataPlugin_21", "epm-eb-formplugin",
                                        new Object[]{ dimension == null? key :dimension.getName() });
                        importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                       return false;
                   }
                }
            }
        }
        return true;
    }


    /**
     * Applies the batch-import rules and passes straight through for other import types. The D1
     * unit is compared with the template model's unit, which initImportReportDataModel may already
     * have replaced with the context unit. The filter conflict with empty-value overwrite is
     * refused. Permission is then checked by scheme for the REPORT process type, or otherwise by
     * task after confirming the task is enabled for this entity and template.
     */
    private boolean checkBatchImport() {

        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        Long schemeId = importBaseManager.getSchemeId();
        Long schemeBizRange = importBaseManager.getSchemeBizRange();
        Long modelId = importBaseManager.getModelId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long currentPeriodId = importBaseManager.getCurrentPeriodId();
        // Requires currentTemplateModel, so this runs after initImportReportDataModel.
        Long currentTemplateId = currentTemplateModel.getTemplateBaseInfo().getId();
        String currentDataUnit = currentTemplateModel.getTemplateBaseInfo().getDataunit();

        // The process type decides below whether permission comes from the report scheme or from
        // the task list.
        String processType = importBaseManager.getProcessType();

        //批量导入需要校验
        if (importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_BATCH) {

            //对比单位
            String dataUnitFromSheet = getDataUnit();
            if( !StringUtils.equals(currentDataUnit, dataUnitFromSheet) ){
                String errorInfo = null;
                if(StringUtils.isEmpty(dataUnitFromSheet)){
                    errorInfo = ResManager
                            .loadResFormat("Excel模板中“%1”单元格设置的单位为空，请重新导出模板。",
                                    "BgmReportImportDataPlugin_011", "epm-eb-formplugin", new Object[]{ "D2" });

                }else{
                    errorInfo = ResManager
                            .loadResFormat("Excel模板中“%1”单元格设置的单位与报表的单位不一致，请检查。",
                                    "BgmReportImportDataPlugin_010", "epm-eb-formplugin", new Object[]{ "D1" });
                }
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }

            //是否有筛选条件列
            boolean includeFilter = getIncludeFilter();
            if( includeFilter  && importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import ){
                String errorInfo = ResManager
                        .loadResFormat("设置了筛选维度信息的模板不支持空值覆盖，请选择非空值覆盖后重试。", "BgmReportImportDataPlugin_012", "epm-eb-formplugin", new Object[]{ "D1" });
                importBaseManager.getImportErrorManager().addFileError(errorInfo);
                return false;
            }

            //报表任务
            if (StringUtils.equals(processType, ProcessTypeEnum.REPORT.getNumber())) {
                // For the REPORT process type, the scheme, entity view, period, data type, version
                // and template ids select the report processes whose existence grants the import.
                return checkReportProcessPermByScheme(modelId, schemeId, schemeBizRange, currentEntityViewId, currentPeriodId,
                        currentDataTypeId, currentVersionId, currentTemplateId);
            } else {
                //报表填报
                if (BgTaskExecuteHelper.importDataTaskIsNotEnable(currentEntityId, currentTemplateId)) {
                    // Uses currentEntityId as seeded from the base manager.
                    // setCurrentReportEntityId has not run yet at this point in beforeImport.
                    String errorInfo = ResManager
                            .loadKDString("任务未启用，不允许导入数据。", "BgmReportImportDataTask_004", "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
                return checkReportProcessPermByTask();
            }
        }
        return true;
    }

    /**
     * Task-based permission check. The allowed set is the children of the selected left-tree
     * entity, narrowed to permitted organizations when that permission set is not null (null means
     * no narrowing). ListPanelDraw, fed the form's role, task package, task and filter parameters,
     * must report at least one task process for the template. The sheet's page Entity member, when
     * given, must be in the allowed set. An unknown left-tree entity returns false without adding
     * an error entry.
     */
    private boolean checkReportProcessPermByTask() {

        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        Member currentMember = importBaseManager.getModelCacheHelper()
                .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        if (currentMember == null) {
            return false;
        }
        List<Member> children = importBaseManager.getModelCacheHelper().getChildren(currentMember, true);

        EntityDimPermHelper entityDimPermHelper = new EntityDimPermHelper();
        Set<Long> hasPermOrgIdSet = entityDimPermHelper
                .getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel(),
                        currentEntityViewId);
        //汇总的组织
        Set<Long> collect = children.stream().map(BaseCache::getId).collect(Collectors.toSet());
        if (hasPermOrgIdSet != null) {
            collect.retainAll(hasPermOrgIdSet);
        }

        // The trailing true flag and the entity id as text are passed straight to ListPanelDraw.
        // Only whether the returned list is empty is used here.
        ListPanelDraw listPanelDraw = new ListPanelDraw(importBaseManager.getModelId(), getUserRole(), getTaskPack(),
                currentEntityId + "", getTask(), getFilterCache(), importBaseManager.getFormView(), true);
        List<Map<String, Object>> taskProcessList = listPanelDraw
                .hasTaskProcessList(currentTemplateModel.getTemplateBaseInfo().getId());

        if (taskProcessList == null || taskProcessList.isEmpty()) {
            //说明当前组织没有分到该模板的编制权限
            String errorInfo = ResManager
                    .loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。",
                            "BgmReportImportDataPlugin_19", "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }

        // A blank page Entity (dimension absent from the page, or cell left empty) skips the
        // membership test below.
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member pageEntityDimMember = importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);
            if (pageEntityDimMember == null) {
                String errorInfo = ResManager
                        .loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_17", "epm-eb-formplugin",
                                new Object[]{ entityNumberStrInPageDim });
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
            // The page entity is looked up in the current entity view, so an entity from another
            // view is reported as missing rather than as outside the tree.
            if (!collect.contains(pageEntityDimMember.getId())) {
                //说明页面维组织不在左树组织及其下级的有权范围内
                String errorInfo = ResManager.loadResFormat("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。",
                        "BgmReportImportDataPlugin_19", "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager()
                        .addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
        }
        return true;
    }

    /**
     * Scheme-based permission check. The scheme must expose at least one entity and one template
     * to the user. When the left-tree entity exists, every member in its full range is sorted into
     * two sets: those in the scheme's entity tree, and those passing dimension permission (all of
     * them when that permission set is null). The first set must be non-empty and must have report
     * processes for this template, and the sheet's page Entity must fall in the second set. An
     * unknown left-tree entity skips these steps and passes.
     */
    private boolean checkReportProcessPermByScheme(Long modelId, Long schemeId, Long schemeBizRange, Long currentEntityViewId,
                                                   Long currentPeriodId, Long currentDataTypeId, Long currentVersionId, Long currentTemplateId) {

        ReportPreparationListHelper reportPreparationListHelper = new ReportPreparationListHelper();
        //当前方案下可查看的组织id
        Set<Long> entityTreeIdSet = reportPreparationListHelper
                .getEntityTreeIdSet(importBaseManager.getModelId(), schemeId, schemeBizRange, currentEntityViewId);
        //当前方案下可查看的模板id
        Set<Long> templateTreeIdSet = reportPreparationListHelper.getTemplateTreeIdSet(importBaseManager.getModelId(), schemeId);

        if (CollectionUtils.isEmpty(entityTreeIdSet) || CollectionUtils.isEmpty(templateTreeIdSet)) {
            String errorInfo = ResManager
                    .loadKDString("当前用户没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_007", "epm-eb-formplugin",
                            new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        //判断当前左树是否可见
        Member leftTreeEntityMember = importBaseManager.getModelCacheHelper()
                .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, currentEntityId);
        if (leftTreeEntityMember != null) {
            EntityDimPermHelper entityDimPermHelper = new EntityDimPermHelper();
            Set<Long> hasPermOrgIdSet = entityDimPermHelper
                    .getHasPermOrgIdSet(importBaseManager.getModelId(), currentTemplateModel.getTemplateBaseInfo().getBizModel(),
                            currentEntityViewId);

            Set<Long> hasPermEntityIds = new HashSet<>(16);
            Set<Long> hasPermEntityIdsOnlyFilterDimPerm = new HashSet<>(16);
            // Members in the ALL range of the selected left-tree member are classified one by one.
            // A member can land in both sets, in either one, or in neither.
            List<Member> allRangeMembers = importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, leftTreeEntityMember.getNumber(),
                            RangeEnum.ALL.getIndex());
            for (Member allRangeMember : allRangeMembers) {
                if (entityTreeIdSet.contains(allRangeMember.getId())) {
                    hasPermEntityIds.add(allRangeMember.getId());
                }
                if (hasPermOrgIdSet == null || hasPermOrgIdSet.contains(allRangeMember.getId())) {
                    hasPermEntityIdsOnlyFilterDimPerm.add(allRangeMember.getId());
                }
            }

            // The user may view the scheme, but none of the entities under the selected one belong
            // to its entity tree.
            if (CollectionUtils.isEmpty(hasPermEntityIds)) {
                String errorInfo = ResManager
                        .loadKDString("当前用户选中的左树组织没有可编制的报表，无法导入数据。", "BgmReportImportDataTask_008",
                                "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);

                return false;
            }

            // Only entities in the scheme's tree are passed. A report process that exists for an
            // entity outside the scheme does not satisfy this check.
            List<ReportProcess> currentTemplateAllReportProcess = reportPreparationListHelper
                    .getCurrentTemplateAllReportProcess(modelId, currentPeriodId, currentDataTypeId, currentVersionId,
                            importBaseManager.getModelCacheHelper(), currentEntityViewId, schemeId, currentTemplateId, hasPermEntityIds);
            if (CollectionUtils.isEmpty(currentTemplateAllReportProcess)) {
                String errorInfo = ResManager
                        .loadKDString("当前用户选中的左树组织没有编制当前模板的报表，无法导入数据。", "BgmReportImportDataTask_009",
                                "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }

            String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
            if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
                Member pageEntityDimMember = importBaseManager.getModelCacheHelper()
                        .getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, entityNumberStrInPageDim);
                if (pageEntityDimMember == null) {
                    String errorInfo = ResManager
                            .loadResFormat("页面维组织成员[%1]不存在。", "BgmReportImportDataPlugin_17", "epm-eb-formplugin",
                                    new Object[]{ entityNumberStrInPageDim });
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
                // Uses the permission-only set, not the scheme set. The page entity therefore
                // needs only dimension permission and a place in the range of the left-tree
                // member; it does not have to be in the scheme's entity tree.
                if (!hasPermEntityIdsOnlyFilterDimPerm.contains(pageEntityDimMember.getId())) {
                    String errorInfo = ResManager.loadKDString("当前导入模板的组织与左树选择的组织不一致，不允许导入数据。",
                            "BgmReportImportDataPlugin_19", "epm-eb-formplugin", new Object[0]);
                    importBaseManager.getImportErrorManager()
                            .addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets pageAndViewMemIsNoleaf when any hidden (view point) dimension's member is non-leaf. The
     * member is looked up from the spread manager's page view dimensions under that dimension's
     * view. Always returns true; beforeImport evaluates the flag afterwards. Requires the spread
     * manager to be built.
     */
    private boolean checkViewDimension(){
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for( IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry ){
            IDimension dimension = viewPointDimensionEntry.getDimension();
            PageViewDimMember pageViewDimMember = pageViewDims.get(dimension.getNumber());
            Long viewId = dimensionViews.get(dimension.getNumber());
            Member member = importBaseManager.getModelCacheHelper()
                    .getMember(dimension.getNumber(), viewId, pageViewDimMember.getNumber());
            if(!member.isLeaf()){
                pageAndViewMemIsNoleaf = true;
            }
        }
        return true;
    }

    /**
     * Checks each page dimension against the built spread manager and stops at the first failure.
     * An empty map is refused when the template has page entries. Each member must exist in its
     * dimension view (Entity in the current entity view), the user must have write permission on
     * it, and a DataType or Version member must equal the report's. A non-leaf member sets
     * pageAndViewMemIsNoleaf.
     */
    private boolean checkPageDimension() {

        if (MapUtils.isEmpty(pageDimMemberMap) && CollectionUtils.isNotEmpty(currentTemplateModel.getPagemembentry())) {
            String errorInfo = ResManager
                    .loadKDString("请填写页面维成员后，再导入。", "BgmReportImportDataPlugin_16", "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        // The view per dimension comes from the spread manager, which initReportPlugin built with
        // the sheet's page members applied.
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();

        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Long entityViewId = importBaseManager.getCurrentEntityViewId();
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();

            Dimension dimension = importBaseManager.getModelCacheHelper().getDimension(dimNum);

            //组织维使用当前组织视图查找成员
            Member member = importBaseManager.getModelCacheHelper()
                    .getMember(dimNum, dimensionViews.get(dimNum), memberNum);
            // Entity is looked up again in the current entity view, so the page entity resolves in
            // the same view as the other entity checks.
            if( StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum) ){
                member = importBaseManager.getModelCacheHelper().getMember(dimNum, entityViewId, memberNum);
            }
            if (member == null) {
                String errorInfo = ResManager
                        .loadResFormat("请检查导入模板中的页面维“%1”成员是否存在。", "BgmReportImportDataPlugin_24", "epm-eb-formplugin",
                                new Object[]{ dimension == null?dimNum:dimension.getName()});
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }

            // Write permission goes through the dataset's business-model permission cache; see
            // checkDimPermission.
            if( !checkDimPermission(datasetID,dimNum,memberNum,dimensionViews.get(dimNum)) ){
                String errorInfo = ResManager
                        .loadResFormat("请检查导入模板中“%1”页面维的维度成员是否具有编辑权限。", "BgmReportImportDataPlugin_25", "epm-eb-formplugin",
                                new Object[]{dimension == null?dimNum:dimension.getName()});
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }

            if(!member.isLeaf()){
                pageAndViewMemIsNoleaf = true;
            }
            // currentDataTypeId and currentVersionId must be non-null here, because equals is
            // called on them.
            if (SysDimensionEnum.DataType.getNumber().equals(dimNum) && !currentDataTypeId.equals(member.getId())) {
                String errorInfo = ResManager.loadKDString("导入模板与导入报表的数据类型不一致，不允许导入。", "BgmReportImportDataPlugin_27",
                        "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
            if (SysDimensionEnum.Version.getNumber().equals(dimNum) && !currentVersionId.equals(member.getId())) {
                String errorInfo = ResManager.loadKDString("导入模板与导入报表的版本不一致，不允许导入。", "BgmReportImportDataPlugin_28",
                        "epm-eb-formplugin", new Object[0]);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }

        }
        return true;
    }

    /**
     * Member permission caches keyed by business model id. Each is built once per business model
     * and reused for every later cell this sheet manager checks.
     */
    private Map<Long, IMemberPermCache> memberPermCacheMap = new HashMap<>(16);
    /**
     * Maps dataset id to business model id, so each dataset is resolved only once.
     */
    private Map<Long, Long> busModelIdMap = new HashMap<>(16);
    /**
     * 校验当前单元格是否有该维度编辑权限
     * @param datasetId
     * @param dimNum
     * @param memberNumber
     * @param viewId
     * @return
     */
    protected boolean checkDimPermission(Long datasetId, String dimNum, String memberNumber, Long viewId) {
        // Uses two memo steps: dataset to business model, then business model to a member
        // permission cache built for this model. For example, 2,000 data cells on one dataset cost
        // one dataset lookup and one cache build, and each cell then asks only for write
        // permission on its dimension, member and view.
        Long busModelId = busModelIdMap.computeIfAbsent(datasetId, t -> {
            return DatasetServiceHelper.getBusModelIdByDataset(datasetId);
        });
        IMemberPermCache memberPermCache = memberPermCacheMap.computeIfAbsent(busModelId, t -> {
            return MemberPermCacheServiceHelper
                    .build(null, importBaseManager.getModelId(), busModelId, null);
        });
        return memberPermCache.hasWritePerm(dimNum, memberNumber, viewId);
    }

    /**
     * Refuses the sheet when the report process for its entity, template, period, data type and
     * version is UNDERWAY or COMPLETED. The entity is currentEntityId, already replaced by
     * setCurrentReportEntityId. When the entity has no process of its own, the processes of its
     * ancestors for this template are checked for the same two states.
     */
    private boolean checkCurrentSheetReportProcess() {
        //检查报表状态
        Long currentPeriodId = importBaseManager.getCurrentPeriodId();
        Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
        Long currentVersionId = importBaseManager.getCurrentVersionId();
        Long modelId = importBaseManager.getModelId();
        Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();

        ReportProcessServiceImpl reportProcessService = ReportProcessServiceImpl.getInstance();
        ReportProcess reportProcess = reportProcessService
                .getReportProcess(modelId, templateId, currentEntityId, currentPeriodId, currentDataTypeId, currentVersionId);
        if (reportProcess != null) {
            String status = reportProcess.getStatus();
            // UNDERWAY and COMPLETED get separate messages. Any other status, or no record at all,
            // lets the import continue.
            if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
                String errorInfo = ResManager
                        .loadKDString("当前组织对应的报表已提交，不允许导入。", "BgmReportImportDataPlugin_29", "epm-eb-formplugin",
                                new Object[0]);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                String errorInfo = ResManager
                        .loadKDString("当前组织对应的报表已完成，不允许导入。", "BgmReportImportDataPlugin_30", "epm-eb-formplugin",
                                new Object[0]);
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return false;
            }
        }else{
            //在查询上级组织报表状态
            //获取当前组织的所有父节点
            Member member = importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), currentEntityId);
            List<Member> parents = importBaseManager.getModelCacheHelper()
                    .getParents(importBaseManager.getCurrentEntityViewId(), member, false);
            // All ancestor ids go into one list query restricted to this template, period, data
            // type and version.
            Set<Long> parentIds = parents.stream().map(BaseCache::getId).collect(Collectors.toSet());
            List<ReportProcess> reportProcessList = reportProcessService.getReportProcessList(modelId,
                    currentPeriodId,
                    currentDataTypeId,
                    currentVersionId,
                    parentIds,
                    Collections.singleton(templateId));
            if(CollectionUtils.isNotEmpty(reportProcessList)){
                for(ReportProcess process : reportProcessList){
                    String status = process.getStatus();
                    if (BgTaskStateEnum.UNDERWAY.getNumber().equals(status)) {
                        String errorInfo = ResManager
                                .loadKDString("当前组织的上级组织对应的报表已提交，不允许导入。", "BgmReportImportDataPlugin_61", "epm-eb-formplugin",
                                        new Object[0]);
                        importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                        return false;
                    } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                        String errorInfo = ResManager
                                .loadKDString("当前组织的上级组织对应的报表已完成，不允许导入。", "BgmReportImportDataPlugin_62", "epm-eb-formplugin",
                                        new Object[0]);
                        importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Started at the top of beforeImport and read by afterImport for the per-sheet duration log.
     * execute guarantees that order.
     */
    private Stopwatch stopwatch;

    /**
     * Runs the validation chain, whose order carries dependencies. Template legality comes before
     * the model is built, and the model before the single and batch checks, which need
     * pageDimMemberMap and the template. The sheet entity is set before the report-process check,
     * the plugin and spread manager are built before the page and view checks, and lock cells come
     * last. Any false result skips doImport.
     */
    private boolean beforeImport() {

        stopwatch = Stopwatch.createStarted();
        // Errors already recorded for this sheet by earlier steps end the chain immediately,
        // before the stopwatch's time is spent on checks.
        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return false;
        }

        boolean passLegal = checkTemplateLegal();
        if (!passLegal) {
            return false;
        }

        initImportReportDataModel();

        log.info("importSheetManager:templateNumber:" + currentTemplateModel.getTemplateBaseInfo().getNumber());

        boolean passSingleCheck = checkSingleImport();
        if (!passSingleCheck) {
            return false;
        }

        boolean passBatchCheck = checkBatchImport();
        if (!passBatchCheck) {
            return false;
        }

        // 设置当前模板的组织编码, 该编码只表示当前模板或者sheet所代表的组织
        setCurrentReportEntityId();

        // Runs after setCurrentReportEntityId, so the process examined belongs to the entity named
        // inside the sheet.
        boolean passCheckReportProcess = checkCurrentSheetReportProcess();
        if( !passCheckReportProcess ){
            return false;
        }

        initSpreadManager();
        // abstractReportPlugin is null only when initSpreadManager turned a business exception
        // into a sheet error.
        if (abstractReportPlugin == null) {
            return false;
        }

        boolean passPageDimensionCheck = checkPageDimension();
        if( !passPageDimensionCheck ){
            return false;
        }

        boolean passViewDimensionCheck = checkViewDimension();
        if( !passViewDimensionCheck ){
            return false;
        }
        // Non-leaf page or hidden members are accepted only when the model allows editing non-leaf
        // cells. In that case the flag instead sends each data cell through the no-leaf lock
        // check.
        if(pageAndViewMemIsNoleaf && !CommonUtils.editNoLeafCell(importBaseManager.getModelId())){
            String errorInfo = ResManager.loadKDString("页面维或隐藏维存在非明细成员，不允许导入。", "BgmReportImportDataPlugin_69", "epm-eb-formplugin", new Object[0]);
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return false;
        }
        // Lock cells must be gathered after the plugin exists and before values are written. Both
        // import paths consult lockCellsMap to clear values at locked positions.
        boolean passLock = initLockCells();
        if( !passLock ){
            return false;
        }
        return true;
    }

    /**
     * Collects lock cells from every lock controller the plugin resolves, using contexts flagged
     * as import. Dynamic templates (DefaultTemplateModel) report cells directly as row to columns,
     * while fixed templates report styled areas that are expanded cell by cell. A controller that
     * sets the stop flag means the whole report is locked: a sheet error is added and false
     * returned. It is called again after each fixed area when the spread floats, because inserted
     * rows move lock positions.
     */
    private boolean initLockCells() {

        // Cleared first, so a re-run after floating does not keep positions computed before rows
        // were inserted.
        lockCellsMap.clear();
        List<ISpreadLockControl> spreadLockControls = new ArrayList<>(16);
        String lockTableErrorInfo = ResManager.loadKDString("当前报表已锁定，不允许导入数据。",
                "ImportSheetManager_01", "epm-eb-formplugin", new Object[0]);

        abstractReportPlugin.resolveSpreadLockController(spreadLockControls);
        if (currentTemplateModel instanceof DefaultTemplateModel) {
            for (ISpreadLockControl spreadLockControl : spreadLockControls) {

                // A fresh context per controller keeps one controller's lock cells from being
                // filed under another controller's key.
                SpreadLockContext spreadLockContext = new SpreadLockContext(currentEbSpreadManager, currentTemplateModel);
                spreadLockContext.setImportData(true);
                spreadLockControl.control(spreadLockContext);
                if (spreadLockContext.isStopcommand()) {
                    log.info("lock table control:" + spreadLockControl.getClass().getSimpleName());
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
                    return false;
                }

                // Controllers that report no cells are not stored, so lockCellsMap only holds
                // entries with at least one locked row.
                Map<Integer, Set<Integer>> lockCells = spreadLockContext.getLockCells();
                if (lockCells != null && lockCells.size() > 0) {
                    lockCellsMap.put(spreadLockControl, lockCells);
                }
            }
        } else {
            // 固定模板锁定控制
            for (ISpreadLockControl spreadLockControl : spreadLockControls) {
                FixSpreadLockContext fixSpreadLockContext = new FixSpreadLockContext(currentEbSpreadManager, currentTemplateModel);
                fixSpreadLockContext.setImportData(true);
                spreadLockControl.controlfix(fixSpreadLockContext);
                if (fixSpreadLockContext.isStopcommand()) {
                    log.info("lock table control:" + spreadLockControl.getClass().getSimpleName());
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), lockTableErrorInfo, sheetName);
                    return false;
                }
                // Expands each CellArea into single cells, using start row r, start column c, row
                // count rc and column count cc. For example, r=3, rc=2, c=5, cc=3 marks rows 3 and
                // 4 with columns 5, 6 and 7. Overlapping areas merge into the same row sets.
                if( CollectionUtils.isNotEmpty(fixSpreadLockContext.getAreasStyles()) ){
                    Map<Integer, Set<Integer>> lockCellsTemp = new HashMap<>(16);
                    for (AreasStyle areasStyle : fixSpreadLockContext.getAreasStyles()) {
                        List<CellArea> range = areasStyle.getRange();
                        if( CollectionUtils.isNotEmpty( range ) ){
                            for( CellArea cellArea : range ){
                                int r = cellArea.getR();
                                int rc = cellArea.getRc();
                                int c = cellArea.getC();
                                int cc = cellArea.getCc();
                                for( int i = r;i < r + rc; i++ ){
                                    Set<Integer> integers = lockCellsTemp.computeIfAbsent(i,t->{
                                        return new HashSet<>(16);
                                    });
                                    for( int i1 = c;i1< c+cc;i1++){
                                        integers.add(i1);
                                    }
                                }
                            }
                        }
                    }
                    if( lockCellsTemp.size() > 0 ){
                        lockCellsMap.put(spreadLockControl, lockCellsTemp);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Determines the sheet's entity in two passes. The first hidden Entity dimension whose member
     * resolves in the current entity view sets it, and then the page Entity member overrides it
     * when that member resolves. If neither resolves, currentEntityId keeps its seeded value.
     */
    private void setCurrentReportEntityId() {

        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();

        // 遍历隐藏维
        List<IViewPointDimensionEntry> viewpointmembentry = currentTemplateModel.getViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : viewpointmembentry) {
            IDimensionMember iDimensionMember = viewPointDimensionEntry.getMember();
            IDimension dimension = viewPointDimensionEntry.getDimension();
            if (dimension == null || !StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())) {
                continue;
            }
            Member member = importBaseManager.getModelCacheHelper()
                    .getMember(dimension.getNumber(), currentEntityViewId, iDimensionMember.getNumber());

            if (member != null) {
                currentEntityId = member.getId();
                break;
            }
        }
        // 还要遍历页面维
        for (Map.Entry<String, String> entry : pageDimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            String memberNum = entry.getValue();
            if (!StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimNum)) {
                continue;
            }
            Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, currentEntityViewId, memberNum);
            if (member != null) {
                currentEntityId = member.getId();
            }
            // The map holds at most one Entity key, so the loop stops there whether or not its
            // member was found.
            break;
        }
    }

    /**
     * Reads the form's current task package parameter as text, or "" when absent. Together with
     * getTask, getFilterCache and getUserRole it supplies ListPanelDraw in
     * checkReportProcessPermByTask.
     */
    private String getTaskPack() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object taskPack = formShowParameter.getCustomParam("current_taskp");
        return taskPack == null ? "" : (taskPack + "");
    }

    /**
     * Current task parameter as text, or "" when absent.
     */
    private String getTask() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object task = formShowParameter.getCustomParam("current_task");
        return task == null ? "" : (task + "");
    }

    /**
     * Filter cache parameter as text, or "" when absent.
     */
    private String getFilterCache() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object filterCache = formShowParameter.getCustomParam("filterCache");
        return filterCache == null ? "" : (filterCache + "");
    }

    /**
     * User role parameter as text, or "" when absent.
     */
    private String getUserRole() {
        FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
        Object userRole = formShowParameter.getCustomParam("userRole");
        return userRole == null ? "" : (userRole + "");
    }

    /**
     * Builds a report plugin over an in-memory POI spread container marked as rebuilt and
     * importing: a fixed-report process for EBFIX templates and a dynamic one otherwise. The
     * plugin is bound to the form view, initialized, and given the task and report process ids and
     * the base manager's entity. It then receives the template model with the sheet's page members
     * applied and the default member ids. afterCreateNewData(null) is called last, once the
     * template and default members are in place.
     */
    private AbstractReportPlugin initReportPlugin(Map<String,String> pageDimMemberMap, IModelCacheHelper modelCacheHelper) {

        // templatetype is compared as text with the EBFIX number. Any other value takes the
        // dynamic path.
        boolean isFixReport = BgTemplateTypeEnum.EBFIX.getNumber()
                .equals(String.valueOf(currentTemplateModel.getTemplateBaseInfo().getTemplatetype()));

        Long currentEntityViewId = importBaseManager.getCurrentEntityViewId();
        POISpreadContainer poiSpreadContainer = new POISpreadContainer();
        poiSpreadContainer.setHasRebuild(true);
        poiSpreadContainer.setImportData(true);
        AbstractReportPlugin abstractReportPlugin =
                isFixReport ? new POIFixReportProcess(poiSpreadContainer, "", null, false)
                        : new POIDynamicReportProcess(poiSpreadContainer, "", false);

        abstractReportPlugin.setView(importBaseManager.getFormView());
        abstractReportPlugin.initialize();
        abstractReportPlugin.setTaskProcessId(importBaseManager.getTaskProcessId());
        //设置报表进度id
        Long reportProcessId = importBaseManager.getCurrentReportProcessId();
        // When the base manager has no report process id, the id is looked up by model, template,
        // the base manager's entity, period, data type and version. It stays empty when no process
        // exists.
        if (IDUtils.isEmptyLong(reportProcessId)) {
            Long currentPeriodId = importBaseManager.getCurrentPeriodId();
            Long currentDataTypeId = importBaseManager.getCurrentDataTypeId();
            Long currentVersionId = importBaseManager.getCurrentVersionId();
            Long templateId = currentTemplateModel.getTemplateBaseInfo().getId();
            Long currentEntityId = importBaseManager.getCurrentEntityId();
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance()
                    .getReportProcess(importBaseManager.getModelId(), templateId, currentEntityId,
                            currentPeriodId, currentDataTypeId, currentVersionId);

            if (reportProcess != null) {
                reportProcessId = reportProcess.getId();
            }
        }

        // Entity number, view and long number are set only when the base manager's entity resolves
        // in the current entity view.
        Member orgMember = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), currentEntityViewId, importBaseManager.getCurrentEntityId());
        if (orgMember != null) {
            abstractReportPlugin.setCurrentEntityNumber(orgMember.getNumber());
            abstractReportPlugin.setCurrentEntityViewId(IDUtils.toString(currentEntityViewId));
            abstractReportPlugin.setCurrentEntityLongNumber(orgMember.getLongNumber());
        }

        abstractReportPlugin.setProcessId(reportProcessId);
        abstractReportPlugin.setProcessType(importBaseManager.getProcessType());
        // The field is replaced by the model returned after applying the sheet's page members.
        // Later checks therefore see the same model the plugin uses.
        currentTemplateModel = ExportHelper
                .setDefaultPageDimMapToTemplateModel(pageDimMemberMap, currentTemplateModel, modelCacheHelper);
        abstractReportPlugin.setTemplateModel(currentTemplateModel);

        Map<String, Long> dimensionView = currentTemplateModel.getDimensionView();
        // Entity is forced to the current entity view in the template's dimension-view map before
        // default member ids are computed. The page Entity number then resolves in the same view
        // as the other entity checks.
        dimensionView.put(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId());
        abstractReportPlugin.setDefaultDimMember(ReportExportHelper.getInstance().getDefaultDimMemberIdMap(pageDimMemberMap ,modelCacheHelper, dimensionView ));

        // The serialized template base info and the current period are put in the form's page
        // cache under the fixed keys "bgtemplate_info" and "CURRENT_PERIOD".
        importBaseManager.getFormView().getPageCache()
                .put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(currentTemplateModel.getTemplateBaseInfo()));
        importBaseManager.getFormView().getPageCache().put("CURRENT_PERIOD", importBaseManager.getCurrentPeriodId()+"");

        // The import flag is set through the concrete subclass chosen by isFixReport, so each cast
        // matches the instance created above.
        if (!isFixReport) {
            ((POIDynamicReportProcess) abstractReportPlugin).setImportData(true);
        } else {
            ((POIFixReportProcess) abstractReportPlugin).setImportData(true);
        }
        abstractReportPlugin.afterCreateNewData(null);
        return abstractReportPlugin;
    }

    /**
     * 拿到页面维对应的成员
     * @return
     */
    private Map<String, String> getPageDimMemberMap(ITemplateModel templateModel) {

        // Reads page-dimension members from column C in the same order export uses
        // (sortPageDimList), so sheet row i holds the i-th exported dimension. With BG018 on,
        // Entity, Version and DataType have no sheet row: notExportPageNumberCount shifts later
        // reads back, and their members come from the import context, or in single import from the
        // form's defaultPageDimMap. Example: sorted [Entity, Account, Version, Project] reads
        // Account from page row 0 and Project from page row 1.
        Map<String, String> pageDimMemberMap = new LinkedHashMap<>(16);

        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IPageDimensionEntry> iPageDimensionEntries = ReportExportHelper.getInstance().sortPageDimList(pagemembentry);

        Boolean nopagenumber = ParamQueryServiceHelper.getBoolean(templateModel.getModelId(), ParamEnum.BG018);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
        int notExportPageNumberCount=0;
        if (CollectionUtils.isNotEmpty(iPageDimensionEntries)) {
            //导出时跳过系统维，同样导入时也要跳过系统维，维度顺序才能一致
            for (int i = 0; i < iPageDimensionEntries.size(); i++) {
                IPageDimensionEntry pageDimensionEntry = iPageDimensionEntries.get(i);
                IDimension dimension = pageDimensionEntry.getDimension();
                String dimensionNumber = dimension.getNumber();
                // The read happens before the skip test. For a skipped dimension the value read is
                // discarded below, and the counter only affects later rows.
                String memberNum = getPageDimMemberFromSheet(i-notExportPageNumberCount);
                if( nopagenumber && StringUtils.equalsAny(dimensionNumber,
                        new CharSequence[]{SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber()}) ){
                    if( nopagenumber ){
                        notExportPageNumberCount ++;
                        memberNum = null;
                    }
                }
                // A blank cell for any other dimension keeps the key with a null member, so the
                // dimension still counts in the key-set comparisons of checkSingleImport.
                if(StringUtils.isBlank(memberNum)){
                    if( nopagenumber && StringUtils.equalsAny(dimensionNumber,
                            new CharSequence[]{SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber()}) ){
                        Map<String, String> pageDimMemberMapFromSingle = null;
                        if( importBaseManager.getImportTypeEnum() == ReportImportTypeEnum.IMPORT_SINGLE ) {
                            FormShowParameter formShowParameter = importBaseManager.getFormView().getFormShowParameter();
                            Object defaultPageDimMap = formShowParameter.getCustomParam("defaultPageDimMap");
                            if (defaultPageDimMap != null) {
                                pageDimMemberMapFromSingle = SerializationUtils.deSerializeFromBase64(defaultPageDimMap.toString());
                            }
                        }
                        // Each skipped system dimension defaults to the import context's member:
                        // Entity in the current entity view, Version and DataType without a view.
                        // In single import, a number for that dimension in the form's map takes
                        // its place. A member that is not found still records the key with a null
                        // value.
                        switch (dimensionNumber) {
                            case "Entity":
                                Member member = modelCacheHelper
                                        .getMember(dimensionNumber, importBaseManager.getCurrentEntityViewId(), importBaseManager.getCurrentEntityId());
                                if( pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber) ){
                                    member = modelCacheHelper.getMember(dimensionNumber, importBaseManager.getCurrentEntityViewId(), pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if (member != null) {
                                    pageDimMemberMap.put(dimensionNumber, member.getNumber());
                                }else {
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "Version":
                                Member version = modelCacheHelper.getMember(dimensionNumber, null, importBaseManager.getCurrentVersionId());
                                if( pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber) ){
                                    version = modelCacheHelper.getMember(dimensionNumber, null, pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if (version != null) {
                                    pageDimMemberMap.put(dimensionNumber, version.getNumber());
                                }else {
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            case "DataType":
                                Member dataType = modelCacheHelper
                                        .getMember(dimensionNumber, null, importBaseManager.getCurrentDataTypeId());
                                if( pageDimMemberMapFromSingle != null && pageDimMemberMapFromSingle.containsKey(dimensionNumber) ){
                                    dataType = modelCacheHelper.getMember(dimensionNumber, null, pageDimMemberMapFromSingle.get(dimensionNumber));
                                }
                                if (dataType != null) {
                                    pageDimMemberMap.put(dimensionNumber, dataType.getNumber());
                                }else {
                                    pageDimMemberMap.put(dimensionNumber, null);
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        pageDimMemberMap.put(dimensionNumber, null);
                    }
                }else {
                    pageDimMemberMap.put(dimensionNumber, memberNum);
                }
            }
        }
        return pageDimMemberMap;
    }

    /**
     * Maps a page-dimension index to its sheet row, which is templatePageStartRow plus the index.
     * Index 2, for example, reads row templatePageStartRow + 2.
     */
    private String getPageDimMemberFromSheet(int rowIndex) {
        // 页面维成员在第二列, 所以colIndex 取 2.
        return getCellValue(rowIndex + ExportTemplateHelper.templatePageStartRow, 2);
    }


    /**
     * description: 检查报表进度的状态
     * @params: 当前sheet保存的报表进度id
     * @return: 报表已提交或已完成时返回true
     */
    private boolean checkCurrentRptStatus(Long currentRptId) {
        // Returns true only when the process record with this id is UNDERWAY or COMPLETED. A
        // missing record, including an id that matches nothing, counts as editable.
        DynamicObject dynamicObject = QueryServiceHelper
                .queryOne("eb_reportprocess", "status", new QFilter[]{new QFilter("id", "=", currentRptId)});
        if (dynamicObject == null) {
            return false;
        }
        String status = dynamicObject.getString("status");
        return BgTaskStateEnum.COMPLETED.getNumber().equals(status) || BgTaskStateEnum.UNDERWAY.getNumber().equals(status);
    }

    /**
     * @return 返回默认注册组件的 key（简单处理，不需要考虑 Spread 支持多个组件的情况）
     */
    private String getSpreadKey() {
        // Fixed component key passed to both FixSpreadJsAction and SpreadJsAction.
        return "report";
    }


    /**
     * @param multiAreaManager :获取每个浮动区域的位置
     */
    private boolean checkLeafFloatAreaRowIsOnlyOne(List<MultiAreaManager> multiAreaManager ,
                                                   ExportTemplateHelper exportTemplateHelper,Map<Integer, String> areaPosMap,
                                                   Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap   ) {
        // For each area, records its range text under its index in areaPosMap. It also stores one
        // ReportImportDataFloatArea per floating column group (first and last template positions
        // and range type) in floatAreaMap under the same index. Returns true, after adding a sheet
        // error, as soon as a group with range type "0" spans a single position; the caller then
        // imports nothing. A null range type reuses the previous group's value within the same
        // area.
        for (int i = 0; i < multiAreaManager.size(); i++) {
            // 获取浮动模板的管理数据区域
            MultiAreaManager areaManager = multiAreaManager.get(i);
            // 获取浮动模板的区域范围
            RangeModel areaRange = areaManager.getAreaRange();
            // 获取每个浮动区域的位置
            areaPosMap.put(i,areaRange.toString());
            // 获取管理数据区域中的第一列存储维度字段的单元格
            Map<String, List<ECell>> floatAreaMapCells = exportTemplateHelper.getFloatAreaCellsList(areaManager);
            String rangeTypeStr= "";
            for (Map.Entry<String, List<ECell>> entry : floatAreaMapCells.entrySet()) {
                List<ECell> eCellList = entry.getValue();
                String floatAreaFirstPos = exportTemplateHelper.getFloatAreaFirstPos(eCellList, areaManager.getValueAreaStart());
                String floatAreaLastPos = exportTemplateHelper.getFloatAreaLastPos(eCellList, areaManager.getValueAreaStart());
                ECell eCell = eCellList.get(0);
                Object rangeType = eCell.getUserObject("rangeType",0);
                if( rangeType != null &&StringUtils.equals(rangeType.toString(),"0")&&
                        StringUtils.equals(floatAreaFirstPos,floatAreaLastPos)){
                    String errorInfo = ResManager
                            .loadResFormat("浮动模板“%1”的每个明细浮动区域范围至少有两行才允许导入，请修改模板后导入。", "BgmReportImportDataPlugin_38", "epm-eb-formplugin"
                                    , new Object[]{currentTemplateModel.getTemplateBaseInfo().getName()});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return true;
                }
                if( rangeType != null){
                    rangeTypeStr = rangeType.toString();
                }
                ReportImportDataFloatArea reportImportDataFloatArea = new ReportImportDataFloatArea();
                reportImportDataFloatArea.setFloatAreaFirstPos(floatAreaFirstPos);
                reportImportDataFloatArea.setFloatAreaLastPos(floatAreaLastPos);
                reportImportDataFloatArea.setRangeType(rangeTypeStr);
                List<ReportImportDataFloatArea> reportImportDataFloatAreas = floatAreaMap.computeIfAbsent(i, t ->
                        new ArrayList<>(16));
                reportImportDataFloatAreas.add(reportImportDataFloatArea);
            }
        }
        return false;
    }

    /**
     * Returns the Metric member fixed by this area's own page view dimensions, looked up in the
     * Metric view, or null when the area fixes none. It is used when the sheet-level page view has
     * no Metric.
     */
    private Member getAreaHiddenMetricMember(MultiAreaManager areaManager,Map<String,Long> dimensionViews) {

        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        // 区域内， 只会有一个指标
        if (areaPageViewDims != null) {
            PageViewDimMember pageViewDimMember = areaPageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if (pageViewDimMember != null) {
                Long metricViewId = dimensionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper()
                        .getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, pageViewDimMember.getNumber());
            }
        }
        return null;
    }

    /**
     * Returns the Metric member fixed by the spread's page view dimensions, or null. In
     * updateFixSpreadManager it takes precedence over area-level metrics.
     */
    private Member getPageViewMetricMember(Map<String,Long> dimensionViews) {

        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        if (pageViewDims != null) {
            PageViewDimMember pageViewDimMember = pageViewDims.get(SysDimensionEnum.Metric.getNumber());
            if( pageViewDimMember != null) {
                String number = pageViewDimMember.getNumber();
                Long metricViewId = dimensionViews.get(SysDimensionEnum.Metric.getNumber());
                return importBaseManager.getModelCacheHelper()
                        .getMember(SysDimensionEnum.Metric.getNumber(), metricViewId, number);
            }
        }
        return null;
    }

    /**
     * Checks write permission for every hidden dimension member of one area, resolving each view
     * for the area start. All entries are checked without stopping, so each unpermitted member
     * gets its own sheet error. The name shown comes from the dimension's general view and falls
     * back to the member number. Returns false if any member failed.
     */
    private boolean checkAreaHiddenDimPerm(IMultiAreaSetting setting,Long datasetID, Map<String, Long> dimensionViews, String areaRangePos) {
        boolean flag = false;
        //        获取当前区域的每个隐藏维度的成员
        List<IViewPointDimensionEntry> areaViewpointmembentry = setting.getAreaViewpointmembentry();
        for (IViewPointDimensionEntry viewPointDimensionEntry : areaViewpointmembentry) {
            IDimension dimension = viewPointDimensionEntry.getDimension();
            IDimensionMember member = viewPointDimensionEntry.getMember();
            Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimension.getNumber(), setting.getAreaRangeStart());

            if (!checkDimPermission(datasetID, dimension.getNumber(), member.getNumber(), viewId)) {
                flag = true;
                Long entityViewId = dimensionViews.get(dimension.getNumber());
                Member member1 = importBaseManager.getModelCacheHelper()
                        .getMember(dimension.getNumber(), entityViewId, member.getNumber());
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("数据区域“%1”隐藏维存在没有编辑权限的成员“%2”不存在，无法导入。",
                                "BgmReportImportDataPlugin_40","epm-eb-formplugin",
                                new Object[]{areaRangePos,member1 == null ? member.getNumber():member1.getName()}),
                        sheetName);
            }
        }
        return !flag;
    }

    /**
     * Rows added by floating in earlier areas of this sheet, carried into the start positions of
     * later areas. It is not increased when areaOverlap is "row".
     */
    private int preAreaInsertFloatRow = 0;

    /**
     * Resolves the floating members typed into the sheet for one area, inserts them into the
     * area's spread model, and returns the map from excel row to template data row for
     * updateFixValue. Non-floating areas (floatonWhere -1), an empty group list or an existing
     * sheet error return an empty map. Unresolvable cells add cell errors and put their excel row
     * into notUpdateValueRowIndexSet, so that row's values are skipped. A group missing from the
     * sheet adds a sheet error and returns early.
     */
    private Map<Integer,Integer> updateFloatAreaMember(MultiAreaManager areaManager, List<ReportImportDataFloatArea> reportImportDataFloatAreas , int rowOffset , int yOffset,  int colOffset
            ,String areaOverlap,String areaRangePos,AutoFloatHelper autoFloatHelper, Map<String,Long> dimensionViews,
                                                       Set<Integer> notUpdateValueRowIndexSet){

        Map<Integer,Integer> excelMaRowMap = new LinkedHashMap<>(16);

        if ( CollectionUtils.isEmpty( reportImportDataFloatAreas ) ) {
            return excelMaRowMap;
        }

        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return excelMaRowMap;
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();

        if( areaManager.getFloatonWhere() != -1){
            MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
            int data_row_start = valueAreaStart.getData_row_start();
            int row_start = valueAreaStart.getRow_start();
            int col_start = valueAreaStart.getCol_start();

            String areaIndex = areaManager.getAreaIndex();
            //区域浮动的维度和列index对应关系
            Map<Integer, String> floatColDimMap = exportTemplateHelper.getFloatColDimMap(areaManager);

//            整理每个excel行的读取的浮动信息
            Map<Integer,Map<Integer,List<Member>>> floatMemberIndexMapMap = new LinkedHashMap<>(16);
//            key是浮动行的维度成员编码组合，value是对应的excel行
            Map<String,List<Integer>> memberExcelRowMap = new LinkedHashMap<>(16);
//            key是浮动行的excel行，value是excel行的维度列表
            Map<Integer,List<String>> memberNumberRowMap = new LinkedHashMap<>(16);

            Map<String, Map<String, List<Member>>> dimMemNameCountMap = new HashMap<>(8);
            Map<Integer, StringBuilder> rowDimMemStrMap = new LinkedHashMap<>(100);

            // Each group is located in the sheet through the template positions written in column
            // A, scanning from rowOffset. The computed defaults (template position plus the
            // offsets) survive only when a marker is not found and the group is one position high.
            for( ReportImportDataFloatArea reportImportDataFloatArea : reportImportDataFloatAreas ){
                String floatFirstPos = reportImportDataFloatArea.getFloatAreaFirstPos();
                String floatLastPos = reportImportDataFloatArea.getFloatAreaLastPos();

                Point firstPoint = ExcelUtils.pos2Point(floatFirstPos);
                Point lastPoint = ExcelUtils.pos2Point(floatLastPos);

                int lastRowNum = tableData.size();
                // 确定开始行结束行
                int excelFloatAreaFirstRow = firstPoint.y + rowOffset + yOffset;
                int excelFloatAreaLastRow = lastPoint.y+rowOffset + yOffset;
                // 和上边的一样
                int excelFloatAreaFirstCol = firstPoint.x + colOffset;
                int excelFloatAreaLastCol = lastPoint.x + colOffset;
//                先根据第一列记录的模板位置确定浮动区域在excel中的开始和结束行
                boolean firstFlag= false;
                boolean lastFlag= false;
                // A row can satisfy only one marker per pass, because each match breaks out of the
                // token loop. When the first and last positions are equal, only the first is
                // found, and the case below sets the last row to it.
                for( int i = rowOffset;i<lastRowNum;i++ ){
                    String value = getCellValue(i, 0);
                    if( StringUtils.isBlank( value ) ){
                        continue;
                    }
                    String[] split = value.split(";");
                    for (String s : split) {
                        if( !firstFlag && StringUtils.equals(floatFirstPos,s) ){
                            firstFlag = true;
                            excelFloatAreaFirstRow = i;
                            break;
                        }
                        if( !lastFlag && StringUtils.equals(floatLastPos,s) ){
                            lastFlag = true;
                            excelFloatAreaLastRow = i;
                            break;
                        }
                    }
                    if( firstFlag && lastFlag ){
                        break;
                    }
                }
                if( !lastFlag && StringUtils.equals(floatFirstPos,floatLastPos)){
                    excelFloatAreaLastRow = excelFloatAreaFirstRow;
                }else if( !firstFlag || !lastFlag ){
                    String errorInfo = ResManager.loadResFormat("未找到浮动区域“%1”，请重新导出模板，填写数据后再导入。", "BgmReportImportDataTask_002", "epm-eb-formplugin"
                            , new Object[]{floatFirstPos+":"+floatLastPos});
                    importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                    return excelMaRowMap;
                }

                for( int rowIndex = excelFloatAreaFirstRow; rowIndex <= excelFloatAreaLastRow;rowIndex++ ){
                    for( int colIndex = excelFloatAreaFirstCol ; colIndex <= excelFloatAreaLastCol ; colIndex++ ){
                        //获取浮动单元格对应的维度
                        int maCol = colIndex - colOffset;
                        // floatColDimMap is keyed by column inside the area, so both the sheet
                        // column offset and the area's starting column are subtracted.
                        String floatDimNum = floatColDimMap.get(colIndex - colOffset - col_start);
                        Object cellValue = getCellValue(rowIndex, colIndex );
                        if( cellValue == null || StringUtils.isBlank(cellValue.toString())){
                            continue;
                        }
                        String valueStr = cellValue.toString().trim();
                        if( specialCharacters.contains(valueStr) ){
                            continue;
                        }
                        // The view comes from the area's settings through areaIndex. The cache key
                        // combines dimension and view, so two areas using different views of one
                        // dimension keep separate name indexes.
                        Long dimViewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(dimensionViews, floatDimNum, areaIndex));
                        //记录维度和视图对应的缓存
                        String cacheKey = floatDimNum + '.' + dimViewId;
                        // Builds the name index once per dimension and view from all members in
                        // the ALL range under the root; the dimension number serves as the root
                        // number when there is no root. Members are grouped by name, so a name
                        // shared by several members maps to a list longer than one.
                        Map<String, List<Member>> memNameCountMap = dimMemNameCountMap.computeIfAbsent(cacheKey, k1 -> {
                            Member rootMember = importBaseManager.getModelCacheHelper().getRootMember(floatDimNum, dimViewId);
                            //防止根节点为空
                            String rootNumber = rootMember != null ? rootMember.getNumber() : floatDimNum;
                            List<Member> viewMembers = EpmThreadLocalUtils.getMemberRange(importBaseManager.getModelId(),
                                    floatDimNum, dimViewId, rootNumber, RangeEnum.ALL.getIndex());
                            return viewMembers.stream()
                                    .filter(m -> Objects.nonNull(m) && StringUtils.isNotBlank(m.getName()))
                                    .collect(Collectors.toMap(Member::getName, viewMember -> {
                                        return Lists.newArrayList(viewMember);
                                    }, (o1, o2) -> {
                                        o1.addAll(o2);
                                        return o1;
                                    }));
                        });
                        Member member = null;
                        boolean find = false;
                        // Text containing "@" is read as code@name and resolved by the part before
                        // the first "@". For example, "P001@Travel" resolves P001 and the name
                        // part is not compared. Other text is resolved by exact name.
                        if (valueStr.contains("@")) {
                            String[] split = valueStr.split("@");
                            String memberNum = split[0];
                            member = importBaseManager.getModelCacheHelper().getMember(floatDimNum, dimViewId, memberNum);
                            if (member != null) {
                                find = true;
                            }
                            if (!find) {
                                String errorInfo = ResManager.loadResFormat("%1单元格填入的成员不存在，请检查编码是否在视图成员范围内。", "BgmReportImportDataPlugin_58", "epm-eb-formplugin"
                                        ,new Object[]{ExcelUtils.xy2Pos(colIndex+1,rowIndex)});
                                importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName,rowIndex);
                                //导入文件的excel行
                                notUpdateValueRowIndexSet.add(rowIndex);
                            }
                        }else{
                            // No match and more than one match both fail the row. Only a single
                            // name match is accepted, and the message for duplicates asks for the
                            // code@name form.
                            List<Member> matchMems = memNameCountMap.get(valueStr);
                            if (CollectionUtils.isEmpty(matchMems)) {
                                String errorInfo = ResManager.loadResFormat("%1单元格填入的成员不存在，请检查名称是否在视图成员范围内。", "ImportSheetManager_2", "epm-eb-formplugin"
                                        ,new Object[]{ExcelUtils.xy2Pos(colIndex+1,rowIndex)});
                                importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName,rowIndex);
                                //导入文件的excel行
                                notUpdateValueRowIndexSet.add(rowIndex);
                            }else if( matchMems.size() > 1 ){
                                String errorInfo = ResManager.loadResFormat("“%1”单元格填入的成员在系统中存在多个同名成员，请以“编码@名称”重新填报，或于维度管理中修改维度成员名称使名称唯一。",
                                        "BgmReportImportDataPlugin_66", "epm-eb-formplugin",
                                        new Object[]{ExcelUtils.xy2Pos(colIndex+1, rowIndex)});
                                importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName,rowIndex);
                                //导入文件的excel行
                                notUpdateValueRowIndexSet.add(rowIndex);
                            }else{
                                //匹配到唯一的成员后
                                member = matchMems.get(0);
                            }
                        }

                        // Members are grouped by the group's template start row and then by
                        // template column. One insertion per column can then add all the rows
                        // typed for that group.
                        Map<Integer, List<Member>> rowMemberListMap
                                = floatMemberIndexMapMap.computeIfAbsent(firstPoint.y, t -> new LinkedHashMap<>(16));
                        List<Member> members = rowMemberListMap.computeIfAbsent(maCol, t -> new ArrayList<>(16));
                        List<String> rowMemberNumList = memberNumberRowMap.computeIfAbsent(rowIndex, t->new ArrayList<>(16));
                        if( member != null ){
                            members.add(member);
                            rowMemberNumList.add(member.getNumber());
                            StringBuilder sb = rowDimMemStrMap.computeIfAbsent(rowIndex, (k1) -> new StringBuilder());
                            sb.append(member.getNumber()).append("@");
                        }else{
//                            未匹配到成员时也要占一个位置，保证各列位置对齐
                            members.add(null);
                            // The empty string keeps the row's number list aligned too. A row with
                            // a failed cell therefore never joins to the same key as a fully
                            // resolved row.
                            rowMemberNumList.add("");
                        }
                    }
                }
            }

            //检查是否存在重复行
            checkRepeatFloatRow(notUpdateValueRowIndexSet, rowDimMemStrMap);

            // Groups excel rows by their member numbers joined with commas in column order.
            // buildFloatAreaManagerAndExcelRowMap later matches spread rows against these keys.
            for( Map.Entry<Integer,List<String>> entry : memberNumberRowMap.entrySet() ){
                Integer key = entry.getKey();
                List<String> value = entry.getValue();
                List<Integer> integers = memberExcelRowMap.computeIfAbsent(String.join(",",value), t->new ArrayList<>(16) );
                integers.add(key);
            }

            // preInsertFloatRow counts rows added by earlier groups of this area. size is the
            // table height before any insertion, used for the area-level total below.
            int preInsertFloatRow =0;
            int size = areaManager.getData().getDataSheet().getTable().size();
            for( Map.Entry<Integer,Map<Integer,List<Member>>> entry : floatMemberIndexMapMap.entrySet() ){
                int beginRow = entry.getKey();
                Map<Integer, List<Member>> value = entry.getValue();
                int beforeInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                boolean templateLockFlag = true;
                for( Map.Entry<Integer, List<Member>> integerListEntry : value.entrySet() ){
                    int maCol = integerListEntry.getKey();
                    List<Member> insertMembers = integerListEntry.getValue();

                    //若当前单元格为固定成员，浮动导入不处理
                    int realBeginRow = beginRow + preInsertFloatRow + preAreaInsertFloatRow;
                    ECell eCell = areaManager.getData().getDataSheet().getECellNotAdd(realBeginRow-row_start, maCol-col_start);
                    if (eCell != null && "true".equals(eCell.getUserObject("fixMember"))) {
                        continue;
                    }

                    // Writes this column's members into the area starting at realBeginRow. The
                    // table height measured around the whole group tells how many rows the group
                    // added.
                    autoFloatHelper.setValueIntoSpreadManager(insertMembers,areaManager, realBeginRow,
                            maCol, false, false, false,null,null);
                    // Template locks are recorded once per group, using the first non-fixed
                    // floating column reached.
                    if( templateLockFlag ){
                        //记录模板中设置为锁定的数据单元格
                        int dataColSize = areaManager.getColpartitionDimMems().size();
                        // For each column partition i, a data cell whose template cell has user
                        // object "l" equal to TRUE locks that column in every inserted row. For
                        // example, data row 4, column 7 and three members add "4@7", "5@7" and
                        // "6@7".
                        for( int i = 0; i< dataColSize;i++ ){
                            int dataFirstRow = realBeginRow - row_start;
                            int dataCol = maCol-col_start + valueAreaStart.getData_col_start() - col_start+i;
                            ECell dataCell = areaManager.getData().getDataSheet()
                                    .getECellNotAdd(dataFirstRow,
                                            dataCol);
                            if( dataCell != null && Boolean.TRUE.equals(dataCell.getUserObject("l")) ) {
                                int floatRowSize = insertMembers.size();
                                for( int k = 0;k< floatRowSize;k++ ){
                                    templateLockCellSet.add( dataFirstRow + k + "@" +  dataCol );
                                }
                            }
                        }
                        templateLockFlag = false;
                    }
                }
                int afterInsertTableSize = areaManager.getData().getDataSheet().getTable().size();
                // The height growth of the area table after this group becomes the shift for the
                // groups after it.
                preInsertFloatRow += afterInsertTableSize - beforeInsertTableSize;
            }
            if( !"row".equals(areaOverlap)){
//                浮动新增的行，后续区域取数据行位置需要相应偏移
                preAreaInsertFloatRow += areaManager.getData().getDataSheet().getTable().size() - size;
            }
            // The mapping is built only after every group is inserted, so it reflects final
            // template row positions.
            excelMaRowMap = buildFloatAreaManagerAndExcelRowMap(areaManager ,memberExcelRowMap,data_row_start , row_start,areaOverlap,areaRangePos);
        }
        return excelMaRowMap;
    }

    /**
     * 检查导入数据中是否存在重复浮动行, 重复时进行提示
     * @param notUpdateValueRowIndexSet
     * @param rowDimMemStrMap
     */
    private void checkRepeatFloatRow(Set<Integer> notUpdateValueRowIndexSet, Map<Integer, StringBuilder> rowDimMemStrMap) {
        // Within one area, remembers the first excel row for each member string and adds an info
        // entry, not an error, to every later row with the same string, citing the first row
        // counted from one. Rows already excluded are ignored, so a row with an unresolved member
        // is never reported as a duplicate. Example: rows 12 and 15 both "A01@P02@" give row 15 a
        // note naming row 13.
        Map<String, Integer> rowDimMemMap = new HashMap<>(rowDimMemStrMap.size());
        for (Map.Entry<Integer, StringBuilder> entry : rowDimMemStrMap.entrySet()) {
            Integer excelRow = entry.getKey();
            if (notUpdateValueRowIndexSet.contains(excelRow)) {
                continue;
            }
            String memStr = entry.getValue().toString();
            Integer existRow = rowDimMemMap.get(memStr);
            if (existRow == null) {
                rowDimMemMap.put(memStr, excelRow);
            } else if (!existRow.equals(excelRow)) {
                //提示行重复，从那一行开始重复
                importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("维度组合与“%1”行重复。", "BgmReportImportDataPlugin_68"
                                , "epm-eb-formplugin", new Object[]{existRow + 1}), sheetName, excelRow);
            }
        }
    }

    /**
     * Walks the area's table after insertion while tracking the template data row. The count
     * starts from data_row_start, or from row_start when floatonWhere is 0. For each row it joins
     * the cells' "number" user objects with commas and looks up the excel rows with that key; when
     * several exist the highest excel row wins, so rows 30 and 34 give 34. It stops at the first
     * excel row that belongs to another area.
     */
    private Map<Integer, Integer> buildFloatAreaManagerAndExcelRowMap(MultiAreaManager areaManager, Map<String, List<Integer>> memberExcelRowMap, int data_row_start, int row_start, String areaOverlap, String areaRangePos) {
        Map<Integer, Integer> excelMaRowMap = new LinkedHashMap<>(16);
        int maDataRow = data_row_start -1;
        if( areaManager.getFloatonWhere() == 0 ){
            maDataRow = row_start -1;
        }
        //重新遍历填入后的表格，建立excel行与模板数据行的映射
        for( List<ECell> eCells : areaManager.getData().getDataSheet().getTable() ){
            // Incremented before the empty-row checks, so skipped rows still advance the template
            // row.
            maDataRow++;
            if (CollectionUtils.isEmpty(eCells) ) {
                continue;
            }
            List<String> rowMemberNumberList = new ArrayList<>(16);
            for( ECell eCell : eCells  ){
                if( eCell == null ){
                    continue;
                }
                Object number = eCell.getUserObject("number");
                if( number == null || StringUtils.isBlank(number.toString())){
                    continue;
                }
                rowMemberNumberList.add(number.toString());
            }
            //如果一整行都是空的，那么直接跳过
            if( CollectionUtils.isEmpty(rowMemberNumberList) ){
                continue;
            }
            //排序后取第一个
            List<Integer> integers = memberExcelRowMap.get(String.join(",", rowMemberNumberList));
            if( CollectionUtils.isEmpty(integers) ){
                continue;
            }
            if( integers.size() != 1 ){
                Collections.sort(integers);
                Collections.reverse(integers);
            }
            Integer i = integers.get(0);

            if( i == null ){
                continue;
            }
            List<ImportCell> rowData = tableData.get(i);
            if( CollectionUtils.isEmpty(rowData) ){
                continue;
            }
//                        已进入其它区域时直接跳出
            boolean nextArea = isNextArea(areaOverlap, areaManager, i,areaRangePos );
            if (nextArea) {
                break;
            }
//                            这一行对应excel中的哪一行
            excelMaRowMap.put(i, maDataRow);
        }
        return excelMaRowMap;
    }

    /**
     * Writes the data values of one area. Excel rows run from the area's data start
     * (data_row_start plus both offsets) to the end of the sheet and stop at the next area. Each
     * excel row maps to a template row by offset, or through excelMaRowMap when floating moved
     * rows. Rows in notUpdateValueRowIndexSet and cells without complete row and column members
     * are skipped, and blanks become deletions only with empty-value overwrite. All values go to
     * the spread action in one event.
     */
    private void updateFixValue(MultiAreaManager areaManager, Map<Integer,Integer> excelMaRowMap,int rowOffset, int yOffset, int colOffset
            ,String areaOverlap,String areaRangePos, Set<Integer> notUpdateValueRowIndexSet,SpreadJsAction spreadJsAction,Spread spread){

        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return;
        }

        //拿到当前浮动区域的行列区间
        RangeModel areaRange = areaManager.getAreaRange();

        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();

        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        int excelDataColStartIndex = data_col_start + colOffset;
        int excelDataColEndIndex = areaRange.getX_end() + colOffset;
        int excelDataRowStartIndex = data_row_start + yOffset + rowOffset ;
        //边缘判断
        int excelDataRowEndIndex = tableData.size();

        List<String> colpartitionDims = areaManager.getColpartitionDims();
        List<String> rowpartitionDims = areaManager.getRowpartitionDims();
        int colDimSize = colpartitionDims.size();
        int rowDimSize = rowpartitionDims.size();

        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        // Without floating, maDataRow = i - yOffset - rowOffset. For example, excel row 40 with
        // yOffset 3 and rowOffset 5 is template row 32.
        for( int i= excelDataRowStartIndex;i< excelDataRowEndIndex;i++){
            //此时的maDataRow是对应浮动区域模板中某一行的行index
            int maDataRow = i - yOffset - rowOffset;
                //判断浮动区域
            boolean nextArea = isNextArea(areaOverlap, areaManager, i,areaRangePos );
            if (nextArea) {
                break;
            }
            if( excelMaRowMap.size() > 0 ){
                //浮动后excel行和模板数据行不一致，需要按映射取模板数据行
                Integer floatMaRow = excelMaRowMap.get(i);
                if( floatMaRow != null ){
                    maDataRow = floatMaRow;
                }
            }

            // Rows with an unresolved or ambiguous floating member keep their stored values; their
            // data cells are not written.
            if( CollectionUtils.isNotEmpty(notUpdateValueRowIndexSet ) && notUpdateValueRowIndexSet.contains(i)){
                continue;
            }
            for(int j= excelDataColStartIndex;j<= excelDataColEndIndex;j++){
                int maDataCol = j-colOffset;

                Object cellValue = getCellValue(i, j);
                // A blank cell is skipped normally, but under empty-value overwrite it continues
                // as a null value so the stored value is cleared.
                if (cellValue == null || StringUtils.isBlank(cellValue.toString())) {
                    if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                        cellValue = null;
                    } else {
                        continue;
                    }
                }

                if( cellValue != null && specialCharacters.contains(cellValue.toString().trim()) ){
                    continue;
                }
//行，列的位置在excel中的位置和原始模板中的位置进行校验
                Map<String, CellDimMember> rowpartitionDimMemsByRow =
                        areaManager.getRowpartitionDimMemsByRow(maDataRow - row_start);

                if( areaManager.getFloatonWhere() == 1 ){
                    rowpartitionDimMemsByRow =
                            areaManager.getRowpartitionDimMemsByRow(maDataRow - row_start);
                }
                Map<String, CellDimMember> colpartitionDimMemsByCol = areaManager.getColpartitionDimMemsByCol(
                        maDataCol - col_start);

                if( areaManager.getFloatonWhere() == 0 ){
                    colpartitionDimMemsByCol =   areaManager.getColpartitionDimMemsByCol(
                            maDataCol - col_start);
                }
                // A cell is skipped unless both member maps exist, are non-empty, and hold exactly
                // as many entries as the area has row and column partition dimensions.
                if ( rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null ||
                        rowpartitionDimMemsByRow.size() == 0 || colpartitionDimMemsByCol.size() == 0 ) {
                    continue;
                }
                if ( colDimSize != colpartitionDimMemsByCol.size() ){
                    continue;
                }
                if( rowDimSize != rowpartitionDimMemsByRow.size() ){
                    continue;
                }
                //行维都没有成员，直接跳过
                boolean rowDimMemberMissing = false;
                for( Map.Entry<String, CellDimMember> entry : rowpartitionDimMemsByRow.entrySet() ){
                    CellDimMember value = entry.getValue();
                    if( value == null ){
                        rowDimMemberMissing=true;
                        break;
                    }
                    if( StringUtils.isBlank(value.getDimMemberNumber()) ){
                        rowDimMemberMissing= true;
                        break;
                    }
                }
                if( rowDimMemberMissing ){
                    continue;
                }

                HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r",maDataRow);
                valueMap.put("c",maDataCol);
                // A null value is also queued in the area's toDeleteData as the row and column
                // relative to the area start, joined by the spread manager's separator.
                if( cellValue == null ){
                    areaManager.getToDeleteData()
                            .add(maDataRow - row_start + currentEbSpreadManager.getDeleteSepar() + (maDataCol - col_start));
                }
                // Non-null values are trimmed, so " 12 " is written as "12".
                valueMap.put("v",cellValue == null ? null : StringUtils.trim(cellValue.toString()));

                valueMapList.add(valueMap);
            }
        }
        if( valueMapList.size() > 0 ){
            // One event carries every value. A failure inside the spread action is logged and
            // rethrown as a business exception saying the template does not meet the
            // floating-import rules.
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            try {
                spreadJsAction.updateCellValue(spreadEvent);
            }catch (Exception e){
                log.error("BgmReportImportDataTask:valueMapList:");
                log.error(e);
                throw new KDBizException(
                        ResManager.loadResFormat(
                                "模板“%1”不符合浮动模板导入的规则，请查看注意事项后进行修改。",
                                "BgmReportImportDataTask_01", "epm-eb-formplugin",
                                new Object[]{ currentTemplateModel.getTemplateBaseInfo().getName() } ) );
            }
        }
    }

    /**
     * 填入固定模板的管理维度值
     */
    private void updateFixSpreadManager() {

        // Runs the fixed-template import area by area in template order; the index matches
        // getAreaRanges and the maps from checkLeafFloatAreaRowIsOnlyOne. For each area it chooses
        // the metric member (sheet-level page view, else area-level) and checks hidden-member
        // permission. It then locates the area in the sheet, inserts floating members, writes
        // values, and re-collects lock cells when the spread floats. Last, it validates and cleans
        // the area's cells. A permission failure or an area missing from the sheet ends the loop,
        // so later areas are not imported.
        ISpreadContainer spreadContainer = abstractReportPlugin.getspreadContainer();
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        Member pageViewMetricMember = getPageViewMetricMember(dimensionViews);

        List<MultiAreaManager> multiAreaManager = currentEbSpreadManager.getMultiAreaManager();
        Map<Integer, String> areaPosMap = new HashMap<>(16);
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        Map<Integer, List<ReportImportDataFloatArea>> floatAreaMap = new LinkedHashMap<>(16);
        boolean isOnlyOne = checkLeafFloatAreaRowIsOnlyOne(multiAreaManager,exportTemplateHelper,areaPosMap,floatAreaMap );
        if( isOnlyOne ){
            return;
        }

        FixSpreadJsAction action = new FixSpreadJsAction(abstractReportPlugin, getSpreadKey());
        Spread spread = new Spread();
        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(importBaseManager.getFormView(), currentEbSpreadManager,spreadContainer,
                currentTemplateModel,true,false);
        //校验模板的模板位置是否存在重叠的列
        String areaOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(currentTemplateModel.getAreaRanges());
        // The header and page-dimension rows above the template body make up rowOffset; colOffset
        // is the fixed column shift of exported sheets.
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel);
        int colOffset = ExportTemplateHelper.templateColOffset;
        int importProgress = importBaseManager.getImportProgress();
        int index = 0;
        for( MultiAreaManager areaManager : multiAreaManager ){
            // Errors recorded by an earlier area, or by the cell checks, stop processing before
            // the next area.
            if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
                break;
            }
            Member metricMember = pageViewMetricMember;
            if( metricMember == null ){
                Member areaHiddenMetricMember = getAreaHiddenMetricMember(areaManager,dimensionViews);
                if( areaHiddenMetricMember != null ){
                    metricMember = areaHiddenMetricMember;
                }
            }
            String areaRangePos = areaPosMap.get(index);
            IMultiAreaSetting setting = currentTemplateModel.getAreaRanges().get(index);
            boolean checkAreaHiddenDimPerm = checkAreaHiddenDimPerm(setting,datasetID ,dimensionViews,areaRangePos);
            if (!checkAreaHiddenDimPerm) {
                return;
            }
            // yOffset is how far the area sits from its template position in the sheet. For
            // example, an area templated to start at sheet row 12 but found at row 17 gets yOffset
            // 5. The value -1 means no floating, so the template position is used; -2 means the
            // marker is missing.
            int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
            int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
            //没有浮动区域
            if( floatAreaRowStartInSheet == -1 ){
                floatAreaRowStartInSheet = defaultAreaRowStartIndex;
            }else if( floatAreaRowStartInSheet == -2 ){
                //如果未找到excel中对应的区域位置，那么对应的这个浮动区域导入失败
                String errorInfo = ResManager
                        .loadResFormat("没有匹配到数据区域“%1”。", "BgmReportImportDataPlugin_39", "epm-eb-formplugin"
                                , new Object[]{areaRangePos});
                importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
                return ;
            }
            int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;
            Set<Integer> notUpdateValueRowIndexSet = new HashSet<>(16);
            // Reports the unchanged percentage with a waiting message between the steps of each
            // area.
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager
                            .loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0", "epm-eb-formplugin", new Object[0]), null);
                //整理浮动导入，有浮动
            Map<Integer, Integer> excelMaRowMap = updateFloatAreaMember(areaManager,floatAreaMap.get(index),rowOffset,yOffset,colOffset,areaOverlap ,
                    areaRangePos,autoFloatHelper,dimensionViews,notUpdateValueRowIndexSet);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager
                    .loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0", "epm-eb-formplugin", new Object[0]), null);
//                更新数据区域的值
            updateFixValue(areaManager, excelMaRowMap,rowOffset,yOffset,colOffset,areaOverlap,areaRangePos,notUpdateValueRowIndexSet,action,spread);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress, ResManager
                    .loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0", "epm-eb-formplugin", new Object[0]), null);
//              判断浮动和锁的问题
            if (currentEbSpreadManager.isHasFloat()) {
                initLockCells();
            }
            checkMultiAreaManagerTableData(areaManager,areaRangePos,metricMember);
            importBaseManager.getBgmReportImportDataTask().updatePercent(importProgress,ResManager
                    .loadKDString("任务执行中，请耐心等待。", "BgmReportImportDataTask_0", "epm-eb-formplugin", new Object[0]), null);
            index ++;
        }
    }

    /**
     * 在sheet中查找区域的开始行，无浮动时返回-1，未找到返回-2
     * @return
     */
    private int getFloatAreaRowStartInSheet(IEbSpreadManager ebSpreadManager, String areaPosition) {

        // Finds the sheet row whose column A lists this area's position among its ";"-separated
        // tokens, skipping the header row. For example, a cell "P1;P2" matches area P2. Returns -1
        // when the spread does not float or is a dynamic EbSpreadManager, and -2 when no row
        // matches.
        if( !ebSpreadManager.isHasFloat() || ebSpreadManager instanceof  EbSpreadManager ){
            return -1;
        }

        for( int i = 0;i < tableData.size(); i++ ){
            if( i == 0 ){
                continue;
            }
            String value = getCellValue(i, 0);
            if( StringUtils.isEmpty(value) ){
                continue;
            }
            String[] split = value.split(";");
            for (String newPos : split) {
                if( StringUtils.equals(newPos, areaPosition) ){
                    return i;
                }
            }
        }
        return -2;
    }


    /**
     * 处理leaf浮动区域
     * @param areaManager
     */
    private void checkMultiAreaManagerTableData(MultiAreaManager areaManager,
                                                String areaRangePos, Member metricMember) {

        if (importBaseManager.getImportErrorManager().hasSheetError(importBaseManager.getCurrentWorkBookIndex(), sheetName)) {
            return;
        }

        // Validates every cell in one area's table after the values were written. Floating cells
        // must resolve within scope, relations and permission, and data cells must pass the
        // permission, lock and metric type rules. A failing floating cell marks its whole row,
        // which is then emptied of cells, and under empty-value overwrite the row's pending
        // deletions are withdrawn.
        boolean areaPageDimMemIsNoLeaf = false;
        Map<String, PageViewDimMember> areaPageViewDims = areaManager.getAreaPageViewDims();
        if (areaPageViewDims != null) {
            // A non-leaf member fixed at area level sends the data cells through the no-leaf lock
            // check, as pageAndViewMemIsNoleaf does for the whole sheet.
            for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                PageViewDimMember value = entry.getValue();
                if(value != null && !value.isIsleaf()){
                    areaPageDimMemIsNoLeaf = true;
                }
            }
        }
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel );
        int colOffset = ExportTemplateHelper.templateColOffset;
        String areaIndex = areaManager.getAreaIndex();

        MultiAreaManager.ValueArea valueAreaStart = areaManager.getValueAreaStart();
        int data_col_start = valueAreaStart.getData_col_start();
        int data_row_start = valueAreaStart.getData_row_start();

        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();

        int defaultAreaRowStartIndex = areaManager.getAreaRange().getY_start() + rowOffset;
        int floatAreaRowStartInSheet = getFloatAreaRowStartInSheet(currentEbSpreadManager, areaRangePos);
        //没有浮动区域
        if( floatAreaRowStartInSheet == -1 ){
            floatAreaRowStartInSheet = defaultAreaRowStartIndex;
        }else if( floatAreaRowStartInSheet == -2 ){
//            如果未找到excel中对应的区域位置，那么对应的这个浮动区域导入失败
            String errorInfo = ResManager
                    .loadResFormat("没有匹配到数据区域“%1”。", "BgmReportImportDataPlugin_39", "epm-eb-formplugin"
                            , new Object[]{areaRangePos});
            importBaseManager.getImportErrorManager().addSheetError(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName);
            return ;
        }
        int yOffset = floatAreaRowStartInSheet - defaultAreaRowStartIndex;

        // This path runs only for fixed templates, so the plugin built in initReportPlugin is the
        // fixed-report process.
        POIFixReportProcess poiFixReportProcess = (POIFixReportProcess) abstractReportPlugin;
        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();
        //当前列对应的维度
        Map<Integer, String> currentColDimMap = new HashMap<>(16);
        //key是当前列，value 是该列浮动可选成员集合
        Map<Integer,List<String>> backFloatF7ScopesMap = new HashMap<>(16);
        List<List<ECell>> table = areaManager.getData().getDataSheet().getTable();
        Map<String, Long> rowColDimensionViewMap = new HashMap<>(16);
        // 提前获取spread的维度关系map
        Map<String, Set<String>> relationMap = poiFixReportProcess.getDimRelationMap();
        // 第一层key为维度编码，第二层key为成员编码，存储成员对象，减少成员的获取次数
        Map<String, Map<String, Member>> tmpDimMemCache = new HashMap<>(20);
        //处理浮动模板维度成员
        for( List<ECell> eCellList : table ){

            if( CollectionUtils.isEmpty(eCellList) ){
                continue;
            }
            //每一行出现空，则本行不处理
            boolean isClearRow = false;

            //提前写入的excel中的位置
            int excelRow = 0;

            //本行中的每一列
            for( ECell eCell : eCellList ){
                if( eCell == null ){
                    continue;
                }

                // eCell positions are relative to the area. rowIndex and colIndex convert them to
                // spread positions for the selector and the simulated F7 click.
                int row = eCell.getRow();
                int col = eCell.getCol();
                int rowIndex = eCell.getRow() + data_row_start;
                int colIndex = eCell.getCol() + col_start;

                //设置单元格点击
                setSpreadSelector(eCell, rowIndex, colIndex, backFloatF7ScopesMap, currentColDimMap, poiFixReportProcess);
                // Once a cell of the row has failed, the remaining cells of that row are not
                // checked.
                if( isClearRow  ){
                    break;
                }

                Object excelValue = eCell.getValue();

                //仅在有值的情况下保留
                if (importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import) {
                    // Outside empty-value overwrite, blank cells are neither checked nor cleared.
                    if( excelValue == null || StringUtils.isBlank(excelValue.toString())){
                        continue;
                    }
                }

                // excelCol counts from one for messages, and excelRow adds the header offset and
                // yOffset. For example, col_start 2, col 1 and colOffset 1 give column 5.
                int excelCol = col_start + col + colOffset + 1;
                excelRow =   row_start + row + rowOffset + yOffset;

                AtomicBoolean isClearRowFlag = new AtomicBoolean(false);
                if ( eCell.isFloatCell() ) {
                    //浮动单元格校验成员、范围及权限
                    AtomicBoolean memberIsNoLeaf = new AtomicBoolean(false);
                    checkFloatCell(eCell, isClearRowFlag, memberIsNoLeaf,currentColDimMap, col, excelCol, excelRow, areaIndex,
                            dimensionViews, tmpDimMemCache, backFloatF7ScopesMap, relationMap, poiFixReportProcess);

                    isClearRow = isClearRowFlag.get();

                } else {
                    // Data cells check locks at spread coordinates: the data start plus the
                    // offset, or the area start column when floatonWhere is 0 and the area start
                    // row when it is 1.
                    int realCol = col + data_col_start;
                    int realRow = row + data_row_start;
                    if ( areaManager.getFloatonWhere() == 0 ){
                        realCol = col + col_start;
                    }
                    if ( areaManager.getFloatonWhere() == 1 ){
                        realRow = row + row_start;
                    }
                    checkDataCell(datasetID,eCell,isClearRowFlag,metricMember ,row,col,realRow,realCol,excelCol,excelRow,excelValue,areaManager,rowColDimensionViewMap,
                            tmpDimMemCache, areaPageDimMemIsNoLeaf);

                    isClearRow = isClearRowFlag.get();
                }
            }

            if( isClearRow ){
                //如果包含在toDeleteData中，则先移除
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    // Pending deletions for the row's cells are withdrawn, so a rejected row does
                    // not delete stored data.
                    for( ECell eCell : eCellList ){
                        if( eCell == null ){
                            continue;
                        }
                        areaManager.getToDeleteData().removeIf(t -> t
                                .equals(eCell.getRow() + currentEbSpreadManager.getDeleteSepar() + eCell.getCol()));
                    }
                }
                //浮动删行
                eCellList.add(new ECell());
                // Every non-null cell, including the blank one just appended, is removed, leaving
                // only null slots in the row list.
                for( Iterator<ECell> iterator = eCellList.iterator() ; iterator.hasNext(); ){
                    if( iterator.next() == null ){
                        continue;
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Validates one floating member cell and sets clearRowFlag on failure. The cell must carry a
     * member number (this failure adds no message), and the member must exist in the column's
     * view, with Entity using the current entity view. The column must have a non-empty F7 scope
     * that contains it, and when the column's dimension has relations the member must be among the
     * relation members. It must also pass write permission when a permission set applies.
     */
    private void checkFloatCell(ECell eCell, AtomicBoolean clearRowFlag, AtomicBoolean memberIsNoLeaf,
                                Map<Integer, String> currentColDimMap,
                                int col, int excelCol, int excelRow,String areaIndex ,
                                Map<String, Long> dimensionViews,
                                Map<String, Map<String, Member>> tmpDimMemCache,
                                Map<Integer, List<String>> backFloatF7ScopesMap, Map<String, Set<String>> relationMap,POIFixReportProcess poiFixReportProcess) {

        Object number = eCell.getUserObject("number");
        if( number == null || StringUtils.isBlank(number.toString())){
            clearRowFlag.set(true);
            return;
        }

        Long viewId;
        String currentColDim = currentColDimMap.get(col);

        if (SysDimensionEnum.Entity.getNumber().equals(currentColDim)) {
            viewId = importBaseManager.getCurrentEntityViewId();
        } else {
            viewId = DimensionViewServiceHelper.getViewId(dimensionViews, currentColDim, areaIndex);
        }
        // Lookups are cached per dimension for this area. computeIfAbsent stores nothing for a
        // null result, so unknown numbers are looked up again each time they appear.
        Map<String, Member> tmpMemCache = tmpDimMemCache.computeIfAbsent(currentColDim, k -> new HashMap<>(1000));
        //每一个维度的会进行一次维度成员的缓存
        Member member = tmpMemCache.computeIfAbsent(number.toString(), k -> importBaseManager.getModelCacheHelper().getMember(currentColDim, viewId, number.toString()));


        if ( member == null ) {
            clearRowFlag.set(true);
            eCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("“%1”单元格浮动成员在区域视图中不存在，无法导入。",
                            "BgmReportImportDataPlugin_42", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}),sheetName, excelRow);
            return;
        }
        // An empty or missing scope list falls through to the end of the method, which rejects the
        // cell as outside the floating range.
        if( CollectionUtils.isNotEmpty( backFloatF7ScopesMap.get(col) ) ){
            // 判断此成员是否在可选的范围内，不在返回
            if( !backFloatF7ScopesMap.get(col).contains(member.getNumber()) ){
                clearRowFlag.set(true);
                eCell.setValue(null);
                importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("“%1”单元格浮动成员不在浮动范围内，无法导入。",
                                "BgmReportImportDataPlugin_43", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}), sheetName, excelRow);
                return;
            }
            // 如果存在关系维度,则检查是否在存在关系树上, 如果不在,提示并跳过
            if (relationMap != null && relationMap.containsKey(currentColDim)) {
                Set<String> relationMems = poiFixReportProcess.getRowDimRelationMemNum(currentColDim);
                if (relationMems == null || !relationMems.contains(member.getNumber())) {
                    clearRowFlag.set(true);
                    eCell.setValue(null);
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadResFormat("“%1”单元格浮动成员不在维度关系范围内，无法导入。",
                                    "BgmReportImportDataPlugin_64", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}), sheetName, excelRow);
                    return;
                }
            }
            // A null permission set means no restriction, and an empty one means no member is
            // writable. Otherwise the member id must be in the set. A permission failure still
            // reaches the leaf test below.
            Set<Long> permMembIds = DimMembPermHelper
                    .getPermMembIds(member.getDimension().getNumber(), importBaseManager.getModelCacheHelper().getModelobj().getId(),
                            currentEbSpreadManager.getBusModelid(), viewId, DimMembPermType.WRITE, true);
            if( permMembIds != null ){
                if( CollectionUtils.isEmpty(permMembIds) ){
                    clearRowFlag.set(true);
                    eCell.setValue(null);
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadResFormat("“%1”单元格浮动成员不在权限范围内，无法导入。",
                                    "BgmReportImportDataPlugin_65", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}), sheetName, excelRow);
                }else if( !permMembIds.contains(member.getId())){
                    clearRowFlag.set(true);
                    eCell.setValue(null);
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadResFormat("“%1”单元格浮动成员不在权限范围内，无法导入。",
                                    "BgmReportImportDataPlugin_65", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}), sheetName, excelRow);
                }
            }
            //校验导入的浮动成员是否为非明细成员
            boolean leaf = member.isLeaf();
            if(!leaf){
                memberIsNoLeaf.set(true);
            }
            return;
        }
        //如果这一列不存在浮动成员选择，那么直接清空该行
        clearRowFlag.set(true);
        eCell.setValue(null);
        importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                ResManager.loadResFormat("“%1”单元格浮动成员不在浮动范围内，无法导入。",
                        "BgmReportImportDataPlugin_43", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}),sheetName, excelRow);
    }

    /**
     * Validates one non-floating data cell of a fixed area and clears its value when rejected. Row
     * and column members are merged, and each dimension's view is resolved once into
     * rowColDimensionViewMap (0 when empty). checkRowColMember then checks the members. Order:
     * missing permission (cell error), then lock checks chosen by whether any cell, page, hidden
     * or area member is non-leaf, then the template lock, then the metric's data type.
     */
    private void checkDataCell(long datasetId, ECell eCell, AtomicBoolean isClearRowFlag, Member metricMember, int row, int col, int realRow, int realCol,
                               int excelCol, int excelRow, Object excelValue, MultiAreaManager areaManager,
                               Map<String,Long> rowColDimensionViewMap,
                               Map<String, Map<String, Member>> tmpDimMemCache, boolean areaPageDimMemIsNoLeaf) {

        String areaIndex = areaManager.getAreaIndex();

        Map<String, CellDimMember> rowPartitionDimMems = areaManager.getRowpartitionDimMemsByRow(row);

        Map<String, CellDimMember> colPartitionDimMems = areaManager.getColpartitionDimMemsByCol(col);
        if (rowPartitionDimMems == null || colPartitionDimMems == null  ||
                rowPartitionDimMems.size() == 0 || colPartitionDimMems.size() == 0 ) {
            return;
        }
        // 得到行列所有维度成员
        Map<String, CellDimMember> rowColMems = new HashMap<>(rowPartitionDimMems.size() + colPartitionDimMems.size());
        rowColMems.putAll(rowPartitionDimMems);
        rowColMems.putAll(colPartitionDimMems);

        // 存在没有权限的成员时，对外提示
        Set<String> noPermissionSet = new HashSet<>(16);
        Set<String> noLeafSet = new HashSet<>(16);
        // 预先记录每个维度的视图
        Set<String> keySet = rowColMems.keySet();
        for (String dimNum : keySet) {
            if (!rowColDimensionViewMap.containsKey(dimNum)) {
                Long viewId = DimensionViewServiceHelper.getViewId(rowColDimensionViewMap,datasetId, dimNum, areaIndex);
                rowColDimensionViewMap.put(dimNum, IDUtils.isEmptyLong(viewId) ? 0 : viewId);
            }
        }
        // A metric found among the cell's own members replaces the area or page metric passed in.
        Member findedMetricMem = checkRowColMember(datasetId, isClearRowFlag, rowColMems, noPermissionSet, noLeafSet, rowColDimensionViewMap, tmpDimMemCache);
        if (findedMetricMem != null) {
            metricMember = findedMetricMem;
        }

        if( CollectionUtils.isNotEmpty(noPermissionSet) ){
            eCell.setValue(null);
            // Under empty-value overwrite, a deletion already queued for this cell is withdrawn,
            // so a rejected cell keeps its stored value.
            if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
            }
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("“%1”单元格存在无编辑权限的成员“%2”，无法导入。",
                            "BgmReportImportDataPlugin_44", "epm-eb-formplugin",
                            new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow),String.join(";",noPermissionSet)}), sheetName, excelRow);
            return;
        }

        //存在非明细成员时，先按非明细锁定校验
        if ( CollectionUtils.isNotEmpty(noLeafSet) || pageAndViewMemIsNoleaf || areaPageDimMemIsNoLeaf) {
            // A cell locked by a no-leaf controller is cleared without any message; a cell under
            // another lock gets an info entry.
            if (checkCellIsNoLeafLock(realCol, realRow) ) {
                eCell.setValue(null);
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                }
                return;
            }
            if (checkCellIsLock(realCol, realRow)) {
                eCell.setValue(null);
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                }
                importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48",
                                "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}), sheetName, excelRow);
                return;
            }
        } else {
            if (checkCellIsLock(realCol, realRow)) {
                eCell.setValue(null);
                if (importBaseManager.getImportDataTypeEnum() == ImportDataTypeEnum.empty_cover_import) {
                    areaManager.getToDeleteData().removeIf(t -> t.equals(row + currentEbSpreadManager.getDeleteSepar() + col));
                }
                importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48",
                                "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}), sheetName, excelRow);
                return;
            }
        }
        Object lockFlag = eCell.getUserObject("l");
        // These locks come from the template itself: keys recorded during floating insertion, or
        // the cell's own "l" user object.
        if( templateLockCellSet.contains(eCell.getRow() + "@" + eCell.getCol()) ||
                (lockFlag instanceof Boolean) && (boolean)lockFlag ){
            eCell.setValue(null);
            importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("“%1”单元格模板设置为锁定，无法导入。", "BgmReportImportDataPlugin_67",
                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow)}), sheetName, excelRow);
            return;
        }

        // 根据指标类型校验单元格的值
        if (metricMember != null) {
            // The metric's data type comes from the spread manager's map, looked up by metric
            // number. A missing entry becomes the text "null", which checkMetricDataType accepts.
            Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
            Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
            boolean validValue = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit() , sheetName, metricDataType + "",metricMember.getNumber(), excelValue, excelCol, excelRow);
            if (!validValue) {
                eCell.setValue(null);
                return;
            }
        }

    }

    /**
     * Classifies a cell's members. A null entry flags the row and stops. Blank or property members
     * are skipped, and unresolved members are ignored. Members without write permission and
     * non-leaf members are collected by name for the caller. Returns the last permitted leaf
     * member marked as metric, or null. Entity, matched ignoring case, uses the current entity
     * view; other dimensions use the precomputed views, with lookups cached per dimension.
     */
    private Member checkRowColMember(long datasetId, AtomicBoolean isClearRow, Map<String, CellDimMember> rowColMems, Set<String> noPermissionSet, Set<String> noLeafSet, Map<String,Long> dimensionViewMap, Map<String, Map<String, Member>> tmpDimMemCache) {

        Member metricMember = null;
        for( Map.Entry<String, CellDimMember> entry: rowColMems.entrySet() ){
            String dimNum = entry.getKey();
            CellDimMember value = entry.getValue();
            if( value == null ){
                isClearRow.set(true);
                break;
            }
            String dimMemberNumber = value.getDimMemberNumber();
            if( StringUtils.isBlank(dimMemberNumber) || value.isProperty()){
                continue;
            }
            Long viewId;
            if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNum) ) {
                viewId = importBaseManager.getCurrentEntityViewId();
            } else {
                viewId = dimensionViewMap.get(dimNum);
            }
            Map<String, Member> tmpMemCache = tmpDimMemCache.computeIfAbsent(dimNum, k -> new HashMap<>(1000));
            //每一个维度的会进行一次维度成员的缓存
            Member member = tmpMemCache.computeIfAbsent(dimMemberNumber, k -> importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber));

            if( member == null ){
                continue;
            }
            // A member without permission is not tested for leaf or metric, so it appears only in
            // noPermissionSet.
            if( !checkDimPermission(datasetId,dimNum,dimMemberNumber,viewId ) ){
                noPermissionSet.add(member.getName());
                continue;
            }
            if( !member.isLeaf() ){
                noLeafSet.add(member.getName());
                continue;
            }
            boolean metric = value.isMetric();
            if ( metric ) {
                metricMember = member;
            }
        }
        return metricMember;
    }

    /**
     * Sets the plugin's selection to this single cell. When the cell's "scope" user object is a
     * row/column dimension entry, it records the column's dimension and simulates an F7 click. It
     * then stores, for that column, the member numbers in the container's "backFloatF7Scopes"
     * entry, or an empty list when the container recorded no operations. Later cells in the same
     * column overwrite the stored scope.
     */
    private void setSpreadSelector(ECell eCell, int rowIndex, int colIndex, Map<Integer, List<String>> backFloatF7ScopesMap, Map<Integer, String> currentColDimMap, POIFixReportProcess poiFixReportProcess) {
        Object scope1 = eCell.getUserObject("scope");
        if( scope1 instanceof DefaultRowColDimensionEntry ){
            DefaultRowColDimensionEntry rowColDimensionEntry1 = (DefaultRowColDimensionEntry) scope1;
            IDimension dimension = rowColDimensionEntry1.getDimension();
            currentColDimMap.put(eCell.getCol(),dimension.getNumber());

            SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
            poiFixReportProcess.setSpreadSelector(spreadSelector);
            //模拟F7点击，获取该列可选的浮动成员范围
            poiFixReportProcess.spreadF7Click(rowIndex, colIndex);
            POISpreadContainer spreadContainer1 = (POISpreadContainer) poiFixReportProcess.getspreadContainer();
            LinkedHashMap<String,Object> operateMaps = spreadContainer1.getOperateMaps();
            if( operateMaps != null && operateMaps.size() > 0){
                backFloatF7ScopesMap.put(eCell.getCol(), (List<String>) operateMaps.get("backFloatF7Scopes"));
            } else {
                backFloatF7ScopesMap.put(eCell.getCol(), new ArrayList<>(16));
            }
        }else{
            SpreadSelector spreadSelector = new SpreadSelector(rowIndex, colIndex, rowIndex, colIndex);
            poiFixReportProcess.setSpreadSelector(spreadSelector);
        }
    }

    /**
     * 填入动态模板的管理维度值
     */
    private void updateDynamicSpreadManager() {

        // Runs the dynamic-template import over sheet 0 of the spread manager's book. Values start
        // after the partition start position, shifted down by the number of column dimensions and
        // right by the number of row dimensions. For example, start point x=1, y=2 with two row
        // dimensions and one column dimension gives values from table row 3, column 3, read from
        // the sheet at row+rowOffset and col+colOffset. Each cell is checked for locks, permission
        // and metric type before it joins one update event.
        SpreadJsAction spreadJsAction = new SpreadJsAction(abstractReportPlugin, getSpreadKey());
        Spread spread = new Spread();
        ExportTemplateHelper exportTemplateHelper = new ExportTemplateHelper();
        int rowOffset = exportTemplateHelper.getTemplateRowOffset(currentTemplateModel);
        int colOffset = ExportTemplateHelper.templateColOffset;
        EbSpreadManager ebSpreadManager = (EbSpreadManager) currentEbSpreadManager;

        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet1 = ebook.getSheet(0);
        List<List<ECell>> table = sheet1.getTable();

        Map<String, Long> dimensionViews = currentEbSpreadManager.getDimemsionViews();

        List<String> rowpartitionDims = ebSpreadManager.getRowpartitionDims();
        List<String> colpartitionDims = ebSpreadManager.getColpartitionDims();

        IPartitionSetting partitionSetting = currentTemplateModel.getPartitionSetting();
        PartitionInfo partitionInfo = partitionSetting.getPartitionInfo();
        String startposition = partitionInfo.getStartposition();

        Long datasetID = currentTemplateModel.getTemplateBaseInfo().getDatasetID();

        Member metricMember = null;
        Map<String, PageViewDimMember> pageViewDims = currentEbSpreadManager.getPageViewDims();
        // Only a Metric entry among the page view dimensions gives a starting metric. Cells whose
        // members include a metric replace it.
        for( Map.Entry<String,PageViewDimMember> entry :pageViewDims.entrySet() ) {
            String key = entry.getKey();
            if( !StringUtils.equals(key,SysDimensionEnum.Metric.getNumber()) ){
                continue;
            }
            PageViewDimMember value = entry.getValue();
            String number = value.getNumber();

            Long entityViewId = dimensionViews.get(key);
            metricMember = importBaseManager.getModelCacheHelper().getMember(key, entityViewId, number);
            break;
        }

        Point point = ExcelUtils.pos2Point(startposition);
        int rowDimSize = rowpartitionDims.size();
        int colDimSize = colpartitionDims.size();
        int valueRowStart = point.y + colDimSize;
        int valueColStart = point.x + rowDimSize;

        List<Map<String, Object>> valueMapList = new ArrayList<>(16);
        //逐格填值
        for( int row = 0;row < table.size(); row ++ ){
            List<ECell> eCellList = table.get(row);
            if( CollectionUtils.isEmpty(eCellList) ){
                continue;
            }
            if( row < valueRowStart ){
                continue;
            }
            int excelRowIndex = row + rowOffset;
            for( int col = 0; col < eCellList.size() ; col ++ ){
                ECell eCell = eCellList.get(col);
                if (col < valueColStart) {
                    continue;
                }
//                在excel中的行，列位置
                int excelColIndex = col + colOffset ;
                Object cellValue = getCellValue(excelRowIndex, excelColIndex );

                // Blank cells are skipped unless empty-value overwrite is on. In that case they
                // become null values queued for deletion.
                if( cellValue == null || StringUtils.isEmpty(cellValue.toString())){
                    if(importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import){
                        continue;
                    }
                    cellValue = null;
                }

                // Under empty-value overwrite the placeholder texts are not skipped and pass on as
                // values.
                if( importBaseManager.getImportDataTypeEnum() != ImportDataTypeEnum.empty_cover_import
                        && cellValue != null && specialCharacters.contains(cellValue.toString().trim()) ){
                    continue;
                }
                int excelCol = col + colOffset + 1;
                int excelRow = row + rowOffset;
                Map<String, CellDimMember> rowpartitionDimMemsByRow = ebSpreadManager.getRowpartitionDimMemsByRow(row);

                Map<String, CellDimMember> colpartitionDimMemsByCol = ebSpreadManager.getColpartitionDimMemsByCol(col);

                if ( rowpartitionDimMemsByRow == null || colpartitionDimMemsByCol == null ||
                        rowpartitionDimMemsByRow.size() == 0 || colpartitionDimMemsByCol.size() == 0 ) {
                    continue;
                }

                // Row members are merged into the column member map, so a dimension present on
                // both axes takes the row member.
                colpartitionDimMemsByCol.putAll(rowpartitionDimMemsByRow);

                Set<String> noPermissionSet = new HashSet<>(16);
                Set<String> noLeafSet = new HashSet<>(16);
                Set<Map.Entry<String, CellDimMember>> entries = colpartitionDimMemsByCol.entrySet();
                for( Map.Entry<String, CellDimMember> entry : entries ){
                    String dimNum = entry.getKey();
                    CellDimMember value = entry.getValue();
                    String dimMemberNumber = value.getDimMemberNumber();
                    if( StringUtils.isBlank(dimMemberNumber) || value.isProperty() ){
                        continue;
                    }
                    // Each member's view is chosen by dimension and the member's partition.
                    Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNum, value.getPartition());
                    Member member = importBaseManager.getModelCacheHelper().getMember(dimNum, viewId, dimMemberNumber);

                    if( member == null ){
                        continue;
                    }
                    if( !checkDimPermission(datasetID,dimNum,dimMemberNumber,viewId ) ){
                        noPermissionSet.add(member.getName());
                        continue;
                    }
                    if( !member.isLeaf() ){
                        noLeafSet.add(member.getName());
                        continue;
                    }

                    boolean metric = value.isMetric();
                    if( metric ){
                        metricMember = member;
                    }
                }

                // Lock checks come before permission on this path. Without non-leaf members only
                // the general lock applies. Otherwise the no-leaf lock clears silently and the
                // general lock adds an info entry; when the cell object is missing in that case,
                // no lock check is made.
                if( CollectionUtils.isEmpty(noLeafSet) && !pageAndViewMemIsNoleaf ){
                    if (checkCellIsLock(col, row)) {
                        if (eCell != null) {
                            eCell.setValue(null);
                        }
                        String errorInfo = ResManager
                                .loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48", "epm-eb-formplugin",
                                        new Object[]{ ExcelUtils.xy2Pos(excelCol, excelRow) });
                        importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName,
                                excelRow);
                        continue;
                    }
                } else if( eCell != null ){
                    if (checkCellIsNoLeafLock(col, row)) {
                        eCell.setValue(null);
                        continue;
                    }
                    if (checkCellIsLock(col, row)) {
                        eCell.setValue(null);
                        String errorInfo = ResManager
                                .loadResFormat("“%1”单元格已锁定，无法导入。", "BgmReportImportDataPlugin_48", "epm-eb-formplugin",
                                        new Object[]{ ExcelUtils.xy2Pos(excelCol, excelRow) });
                        importBaseManager.getImportErrorManager().addCellInfo(importBaseManager.getCurrentWorkBookIndex(), errorInfo, sheetName,
                                excelRow);
                        continue;
                    }
                }

                // Missing permission on any member rejects the cell, and the message lists the
                // member names joined by ";".
                if( CollectionUtils.isNotEmpty(noPermissionSet) ){
                    if( eCell != null ){
                        eCell.setValue(null);
                    }
                    String errorInfo = ResManager.loadResFormat("“%1”单元格存在无编辑权限的成员“%2”，无法导入。"
                            , "BgmReportImportDataPlugin_47", "epm-eb-formplugin",
                                        new Object[]{ExcelUtils.xy2Pos(excelCol,excelRow),String.join(";", noPermissionSet)});
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),errorInfo,sheetName,excelRow);
                    continue;
                }

                if( metricMember != null ){
                    Map<String, Integer> metricDatatypeMap = currentEbSpreadManager.getMetricDatatypeMap();
                    Integer metricDataType = metricDatatypeMap.get(metricMember.getNumber());
                    boolean validValue = checkMetricDataType(currentTemplateModel.getTemplateBaseInfo().getDataunit(), sheetName, metricDataType + "",metricMember.getNumber(), cellValue, excelCol, excelRow);
                    if( !validValue ){
                        if( eCell != null ){
                            eCell.setValue(null);
                        }
                        continue;
                    }
                }
                HashMap<String, Object> valueMap = new LinkedHashMap<>(3);
                valueMap.put("r",row);
                valueMap.put("c",col);
                if( cellValue == null ){
                    // The deletion key is the table row and column joined by the spread manager's
                    // separator.
                    currentEbSpreadManager.getToDeleteData().add(row + currentEbSpreadManager.getDeleteSepar() + col);
                }
                valueMap.put("v",cellValue);
                valueMapList.add(valueMap);
            }
        }
        if(valueMapList.size() > 0){
            SpreadEvent spreadEvent = buildSpreadEvent(spread, valueMapList);
            spreadJsAction.updateCellValue(spreadEvent);
        }
    }


    /**
     * 判断当前行是否已进入其它数据区域
     *
     * @param areaOverlap 列表"row": 行; "col": 列; 区域的位置重叠情况
     * @param areaManager
     * @param rowIndex
     * @param currentAreaPos
     */
    private boolean isNextArea(String areaOverlap, MultiAreaManager areaManager, int rowIndex, String currentAreaPos) {
        // Tells whether an excel row already belongs to another area, and only answers for
        // floating areas when areaOverlap is not "row". Column A must hold a ";"-separated token
        // that splits on ":" into exactly two parts and differs from currentAreaPos. A cell
        // holding only the current area's position returns false.
        if(!"row".equals(areaOverlap) && areaManager.getFloatonWhere() != -1){
            //区域位置记录在第一列
            Object cellValue = getCellValue(rowIndex, 0);
            if( cellValue != null && StringUtils.isNotBlank(cellValue.toString())){
                String s = cellValue.toString();
                String[] split = s.split(";");
                boolean flag = false;
                for (String s1 : split) {
                    String[] split1 = s1.split(":");
                    if( !currentAreaPos.equals(s1) && split1.length == 2 ){
                        flag = true;
                        break;
                    }
                }
                return flag;
            }
        }
        return false;
    }

    /**
     * Checks (col, row), column first, against every controller except the no-leaf ones. Returns
     * true when any of them lists the column in that row.
     */
    private boolean checkCellIsLock(int col, int row) {

        if( MapUtils.isNotEmpty(lockCellsMap) ){
            for( Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> entry : lockCellsMap.entrySet() ){
                ISpreadLockControl key = entry.getKey();
//                非明细锁定单独校验
                if(key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController ){
                    continue;
                }
                Map<Integer, Set<Integer>> lockCells = entry.getValue();
                if( lockCells != null && lockCells.size() > 0 ){
                    Set<Integer> cols = lockCells.get(row);
                    if (cols != null && cols.contains(col)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks (col, row) against the no-leaf lock controllers only. The answer comes from the first
     * such controller met while iterating; false is returned when there is none.
     */
    private boolean checkCellIsNoLeafLock(int col, int row) {

        if( MapUtils.isNotEmpty(lockCellsMap) ){
            for( Map.Entry<ISpreadLockControl, Map<Integer, Set<Integer>>> entry : lockCellsMap.entrySet() ){
                ISpreadLockControl key = entry.getKey();
                if(key instanceof RealFixNoLeafCellLockController || key instanceof RealNoLeafCellLockController){
                    Map<Integer, Set<Integer>> lockCells = entry.getValue();
                    if( lockCells != null && lockCells.size() > 0 ){
                        Set<Integer> cols = lockCells.get(row);
                        return cols != null && cols.contains(col);
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches value validation by metric data type. Rate, currency and non-monetary values must
     * be numbers, dates must match a pattern, enum values must name a valid option, and text is
     * limited to 600 characters; other types pass. A null value passes, which lets empty-value
     * overwrite deletions through. Both callers here pass the type followed by "", so an unknown
     * type arrives as "null", matches nothing and passes.
     */
    protected boolean checkMetricDataType(String dataUnit,String sheetName, String metricDataType, String metricMember, Object value, int excelCol, int excelRow) {

        if( value == null ){
            return true;
        }
        if (metricDataType != null) {
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricDataType) || MetricDataTypeEnum.CURRENCY.getIndex()
                    .equals(metricDataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricDataType)) {
                return checkDataIsDouble(dataUnit,sheetName, value, excelCol, excelRow);
            } else if (MetricDataTypeEnum.DATE.getIndex().equals(metricDataType)) {
                return checkDataIsDate(sheetName, value, excelCol, excelRow);
            } else if (MetricDataTypeEnum.ENUM.getIndex().equals(metricDataType)) {
                return checkEnumValueIsValid(sheetName,metricMember, String.valueOf(value), excelCol, excelRow);
            } else if (MetricDataTypeEnum.TEXT.getIndex().equals(metricDataType)) {
                return checkTextMetric(sheetName, value, excelCol, excelRow);
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean checkTextMetric(String sheetName, Object value, int x, int y) {

        // Length counts Java chars: 601 characters fails and 600 passes.
        if (value != null && StringUtils.isNotEmpty(value.toString()) && value.toString().length() > 600) {
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("单元格“%1”填入的文本超过600个字符，请重新填入不超过600个字符的文本。", "BgmReportImportDataPlugin_63",
                            "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(x,y)}),sheetName,y);
            return false;
        }
        return true;
    }


    /**
     * Accepts a value that parses as BigDecimal and matches the decimal pattern, either as plain
     * text or with ".0" appended ("12" fails the pattern, "12.0" passes). The value is then scaled
     * by ten to the power of the data unit, so unit "4" turns 3.5 into 35000, and must lie within
     * BgConstant's MIN_VALUE and MAX_VALUE. Unparseable input, including a non-numeric unit, lands
     * in the catch and reports a number-only error.
     */
    protected boolean checkDataIsDouble(String dataUnit ,String sheetName, Object valueObj, int x, int y) {

        if (valueObj == null || StringUtils.isBlank(valueObj.toString())) {
            return false;
        }
        try {

            // 先检查该值是否是double类型
            Pattern compile = Pattern.compile("^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$");
            BigDecimal value = new BigDecimal(valueObj.toString());
            boolean isDouble = compile.matcher(value.toPlainString()).find();
            if( !isDouble ){
                isDouble = compile.matcher(value + ".0").find();
                if( !isDouble ){
                    importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                            ResManager.loadResFormat("单元格“%1”只能填入数字，请重新填入。",
                                    "BgmReportImportDataPlugin_33", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(x,y)}), sheetName, y);
                    return false;
                }
            }
            BigDecimal unit = null;
            // An empty unit or "0" means no scaling.
            if (kd.bos.util.StringUtils.isNotEmpty(dataUnit) && !"0".equals(dataUnit)) {
                unit = BigDecimal.TEN.pow(Integer.parseInt(dataUnit));
            }
            //然后检查是否超过最大
            BigDecimal tmpValue;
            if (unit == null) {
                tmpValue = value;
            } else {
                tmpValue = value.multiply(unit);
            }
            // The range test applies to the scaled value, so a number that fits in the sheet's
            // unit can still fail after scaling.
            if ( tmpValue.compareTo(BgConstant.MAX_VALUE) <= 0 && tmpValue.compareTo(BgConstant.MIN_VALUE) >= 0 ) {
                return true;
            } else {
                importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                        ResManager.loadResFormat("“%1”单元格填写的数值超出范围，请重新填写小于18的数值。",
                                "BgmReportImportDataPlugin_34", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(x,y)}), sheetName, y);
            }
            return false;
        } catch (Exception ex) {
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat("“%1”单元格只能填写数字，请重新填写。",
                            "BgmReportImportDataPlugin_35", "epm-eb-formplugin", new Object[]{ExcelUtils.xy2Pos(x,y)}), sheetName, y);
            return false;
        }
    }

    /**
     * Accepts text starting with "/OADate" without further checks. Otherwise the text must match
     * one of eight listed patterns through DateCheckUtil, which also receives the text length;
     * anything else adds a cell error.
     */
    protected boolean checkDataIsDate(String sheetName, Object value, int x, int y) {

        String values = String.valueOf(value);
        if(values.startsWith("/OADate")){
            return true;
        }
//        值为String类型的日期格式数据匹配判断是否符合给定格式
//        2021/1/21 YYYY/M/dd
//        2021/1/2 YYYY/M/d
//        2021/12/22 YYYY/M/dd
//        2021/12/2 YYYY/M/d
//        2021/2/22 YYYY/M/dd
//        2021/2/2 YYYY/M/d
//        2021/01/02 YYYY/MM/dd
        if (DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy/MM/dd") ||
                DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "yyyy-MM-dd") ||
                DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/d")||
                DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/M/dd")||
                DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY/MM/d")||
                DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-d")||
                DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-MM-d")||
                DateCheckUtil.isLegalDate(value.toString().length(), value.toString(), "YYYY-M-dd")) {
            return true;
        } else {
            importBaseManager.getImportErrorManager()
                    .addCellError(importBaseManager.getCurrentWorkBookIndex(), ResManager
                                    .loadResFormat("“%1”单元格只能填写日期类型，如2019/09/10，请重新填写。",
                                            "BgmReportImportDataPlugin_36", "epm-eb-formplugin",
                                            new Object[]{ ExcelUtils.xy2Pos(x, y)}), sheetName, y);
            return false;
        }
    }

    /**
     * 枚举属性检测是否有效
     * @param sheetName
     * @param metricMember
     * @param enumValue
     * @param x
     * @param y
     */
    protected boolean checkEnumValueIsValid(String sheetName,String metricMember, String enumValue, int x, int y) {

        // Valid only when the metric number has an entry in the enum map and the value equals one
        // of its names exactly, with case and spaces counting. A metric with no enum rows rejects
        // every value.
        Map<String, Set<String>> map = getValidEnumValuesMap();
        Set<String> valueSet = map.get(metricMember);
        if( valueSet != null && valueSet.contains(enumValue) ){
            return true;
        }else{
            importBaseManager.getImportErrorManager().addCellError(importBaseManager.getCurrentWorkBookIndex(),
                    ResManager.loadResFormat( "单元格“%1”只能输入枚举值，请重新填入。",
                            "BgmReportImportDataPlugin_37", "epm-eb-formplugin",
                            new Object[] { ExcelUtils.xy2Pos(x, y) } ), sheetName, y);
            return false;
        }
    }

    /**
     * Filled lazily by getValidEnumValuesMap on the first enum check and reused for the rest of
     * this sheet.
     */
    private Map<String, Set<String>> validEnumValuesMap = null;

    /**
     * 查询枚举指标项最新的有效枚举项名称
     * @return Set
     */
    protected Map<String, Set<String>> getValidEnumValuesMap() {
        // Runs one query for all enum metrics of the model. Each result row pairs a metric number
        // with one enum name, so the rows are grouped into a name set per number.
        if (validEnumValuesMap == null) {
            validEnumValuesMap = new HashMap<>(16);
            QFilter q1 = new QFilter("model", "=", importBaseManager.getModelId());
            QFilter q2 = new QFilter("datatype", "=", MetricDataTypeEnum.ENUM.getIndex());
            //查询当前体系下所有枚举指标的枚举项
            DynamicObjectCollection docs= QueryServiceHelper
                    .query("epm_metricmembertree", "number,enumentryentity.enumname", new QFilter[] { q1, q2} );
            if (docs != null) {
                String memNumber = null;
                String enumName = null;
                for( DynamicObject dynamicObject : docs ){
                    memNumber = dynamicObject.getString("number");
                    enumName = dynamicObject.getString("enumentryentity.enumname");
                    Set<String> enumNames = validEnumValuesMap
                            .computeIfAbsent(memNumber, k -> new HashSet<>(16));
                    enumNames.add(enumName);
                }
            }
        }
        return validEnumValuesMap;
    }


    /**
     * Wraps the {r, c, v} maps as the "values" payload and sets ebInvokeAction to "importData".
     * Both import paths hand this shape to their spread action's updateCellValue.
     */
    private SpreadEvent buildSpreadEvent(Spread spread, List<Map<String, Object>> valueMapList) {
        SpreadPostDataInfo spreadPostDataInfo = new SpreadPostDataInfo();

        LinkedHashMap<String, Object> valueMapLinkedList = new LinkedHashMap<>();
        valueMapLinkedList.put("values", valueMapList);
        spreadPostDataInfo.setValues(valueMapLinkedList);

        LinkedHashMap<String, Object> invokeMap = new LinkedHashMap<>();
        invokeMap.put("ebInvokeAction", "importData");
        spreadPostDataInfo.setInvokeParams(invokeMap);
        //构造数据完成
        return new SpreadEvent(spread, spreadPostDataInfo);
    }

    /**
     * Resets report process status to TEMPSAVE before writing. The sheet's page Entity is reset
     * first when it differs from the base manager's entity, sharing one modify time, and then the
     * base manager's entity is reset. After that the fixed or dynamic path fills the spread model
     * and the plugin saves.
     */
    private void doImport() {
        //页面维组织与当前组织不同时，需要把页面维组织报表的状态回退到暂存状态
        String entityNumberStrInPageDim = pageDimMemberMap.get(SysDimensionEnum.Entity.getNumber());
        Date modifyDate = null;
        if (StringUtils.isNotBlank(entityNumberStrInPageDim)) {
            Member member = importBaseManager.getModelCacheHelper()
                    .getMember(SysDimensionEnum.Entity.getNumber(), importBaseManager.getCurrentEntityViewId(), entityNumberStrInPageDim);
            // IDUtils.equals compares the page entity with the base manager's entity, so a sheet
            // for the selected entity itself does not trigger the extra reset.
            if (member != null && !IDUtils.equals(member.getId(), importBaseManager.getCurrentEntityId())) {
                modifyDate = TimeServiceHelper.now();
                //更新报表状态，回退状态
                updateReportProcessStatus(importBaseManager.getModelId(), member.getId(), currentTemplateModel.getTemplateBaseInfo().getId(),
                        importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(),
                        importBaseManager.getCurrentVersionId(), importBaseManager.getCurrentEntityViewId(), BgTaskStateEnum.TEMPSAVE, modifyDate);
            }
        }
        //更新报表状态
        updateReportProcessStatus(importBaseManager.getModelId(), importBaseManager.getCurrentEntityId(), currentTemplateModel.getTemplateBaseInfo().getId(),
                importBaseManager.getCurrentPeriodId(), importBaseManager.getCurrentDataTypeId(),
                importBaseManager.getCurrentVersionId(), importBaseManager.getCurrentEntityViewId(), BgTaskStateEnum.TEMPSAVE, modifyDate);

        // FixTemplateModel selects the multi-area path. Every other model goes the dynamic way and
        // is cast to EbSpreadManager there.
        if (currentTemplateModel instanceof FixTemplateModel) {
            updateFixSpreadManager();
        } else {
            updateDynamicSpreadManager();
        }
        saveReportData(abstractReportPlugin);
    }

    private void saveReportData(AbstractReportPlugin abstractReportPlugin) {
        // Puts "false" under "isFromItemClickSave" in the form's page cache before the save
        // starts, then times beginSaveReportData for the log.
        importBaseManager.getFormView().getPageCache().put("isFromItemClickSave", "false");
        long startTime = System.currentTimeMillis();
        abstractReportPlugin.beginSaveReportData();
        log.info("saveReportData 保存数据耗时：{}ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Changes status only when a process record exists for the model, entity, template, period,
     * data type and version. The request carries a single template and 0L as given. Exceptions are
     * logged and swallowed, so a status failure does not stop the import.
     */
    private void updateReportProcessStatus(Long modelId, Long entityId, Long templateId, Long periodId, Long dataTypeId
            , Long versionId, Long entityViewId, BgTaskStateEnum bgTaskStateEnum, Date modifyDate) {
        //修改报表进度表状态
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("entity", "=", entityId);
        qFilter.and("template", "=", templateId);
        qFilter.and("period", "=", periodId);
        qFilter.and("datatype", "=", dataTypeId);
        qFilter.and("version", "=", versionId);

        try {
            DynamicObject reportProcess = QueryServiceHelper
                    .queryOne("eb_reportprocess", "id", qFilter.toArray());
            if (reportProcess != null) {
                Set<Long> templateIdSet = new HashSet<>();
                templateIdSet.add(templateId);
                UpdateRptProcessStatusRequest updateRptProcessStatusRequest = new UpdateRptProcessStatusRequest(
                        modelId, entityViewId, templateIdSet, entityId, periodId, dataTypeId,
                        versionId, 0L, bgTaskStateEnum);
                updateRptProcessStatusRequest.setModifyDate(modifyDate);
                ReportProcessAggService.getInstance().updateReportProcessStatus(updateRptProcessStatusRequest);
            }
        } catch (Exception e) {
            log.error("importData updateReportProcessStatus error");
            log.error(e);
        }
    }

    /**
     * 填入数据后的收尾工作
     */
    private void afterImport() {

        // 将当前sheet写入excel文件 ( 方便导出 )
        importBaseManager.getImportErrorManager()
                .writeTableData2ErrorWorkBook(importBaseManager.getCurrentWorkBookIndex(), fileName, sheetName, tableData);
        // Logs the seconds elapsed since beforeImport started the stopwatch. The error-workbook
        // copy above runs first, whether or not the sheet imported.
        log.info("finishImportData sheet:{} cost:{}s", sheetName, stopwatch.elapsed(TimeUnit.SECONDS));
    }

    /**
     * Public entry for one sheet. beforeImport runs first, doImport only when it returned true,
     * and afterImport in both cases so the sheet still reaches the error workbook. An exception
     * thrown by doImport skips afterImport.
     */
    public void execute() {
        boolean passCheck = beforeImport();
        if (passCheck) {
            doImport();
        }
        afterImport();
    }
}
