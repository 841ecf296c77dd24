/*
 * Builds a spreadsheet report from a template model and keeps it in step with a display container,
 * which may be a page or a POI sheet. Each template area becomes a MultiAreaManager: column-member
 * rows at the top, row-member columns on the left, and data cells in the rest. Area-relative
 * positions map to sheet positions by adding the area's Y_start and X_start. Page-dimension
 * members and data fetching are left to subclasses; refreshedRows and allDataIsRefresh track which
 * sheet rows have already been fetched. Edits recorded by cellValueUpdate in changedCells,
 * together with each area's delete list, are turned into BGCells by doSaveReportData and sent to
 * OlapManager in one SaveRequest.
 */
package kd.epm.eb.spread.baseplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/**
 * 报表插件：按模板建表格模型，选定页面维度成员，把表格排到显示面上，样式、锁定，取数，公式；改过的值保存到多维库。
 * 打开（afterCreateNewData）的次序：表格模型、页面维度（rebuildPageView）、布局（invokeSpreadJson）、
 * 样式（beforeResolveStyles、afterResolveStyles）、锁定（resolveSpreadLock）、取数（firstRefreshData）、公式（replaceFormulaCellValue）。
 */
public abstract class AbstractReportPlugin extends AbstractFormPlugin {

    protected ISpreadContainer spreadContainer;
    protected IEbSpreadManager ebSpreadManager;
    protected ITemplateModel templateModel;
    /**
     * True only after cacheRefreshRows has seen every row of every area; removeRefreshRows resets
     * it to false.
     */
    protected boolean allDataIsRefresh;
    private Long processId;
    private Long taskProcessId;
    private String processType;
    /**
     * Replaced, not merged, by setDefaultDimMember, so the map passed in becomes this field.
     */
    private Map<String, Long> defaultDimMember = new HashMap<>(8);
    private String currentEntityNumber;
    private String currentEntityViewId;
    /**
     * Starts at 0 and changes only in buildSpreadRowColDimension; layoutAreas and the formula step
     * read it through getMemberDisplayType.
     */
    private int memberDisplayType;
    private SpreadSelector spreadSelector;
    /**
     * Absolute sheet row indexes, not area-relative ones, whose data has already been fetched;
     * getAllDimensionMembers skips these rows through outsideViewArea.
     */
    private final Set<Integer> refreshedRows = new HashSet<>(64);
    /** 改过值的单元格 {区域序号, 区域内行, 区域内列} */
    private final Set<List<Integer>> changedCells = new LinkedHashSet<>(16);

    @Override
    public void initialize() {
        initService();
    }

    /** 页面的客户端服务；无页面打开的报表没有 */
    protected void initService() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every later step reaches the model through getSpreadManager(), so the manager is
        // assigned before anything else.
        ebSpreadManager = createSpreadManager();
        rebuildPageView();
        invokeSpreadJson();
        beforeResolveStyles();
        afterResolveStyles();
        // Locking comes before the first data fetch and before any edit, because cellValueUpdate
        // refuses cells that carry the "l" flag set here.
        resolveSpreadLock();
        firstRefreshData();
        // Formulas are written last so they replace whatever invokeSpreadJson or the data fetch
        // put in those cells.
        replaceFormulaCellValue(getMemberDisplayType());
    }

    /** 按模板的区域建表格模型 */
    protected abstract IEbSpreadManager createSpreadManager();

    /** 选定页面维度的成员 */
    protected abstract void rebuildPageView();

    /** 把各区域的成员格写到显示面 */
    protected void invokeSpreadJson() {
        // Area cell (r, c) goes to sheet row Y_start + r, column X_start + c. For an area starting
        // at row 3, column 1, table cell (0, 2) lands on (3, 3).
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            List<List<ECell>> table = area.getData().getDataSheet().getTable();
            for (int r = 0; r < table.size(); r++) {
                for (int c = 0; c < table.get(r).size(); c++) {
                    ECell cell = table.get(r).get(c);
                    // Missing cells and cells without a value are skipped, so whatever the
                    // container already holds at those positions stays.
                    if (cell != null && cell.getValue() != null) {
                        getspreadContainer().setValue(area.getAreaRange().getY_start() + r,
                                area.getAreaRange().getX_start() + c, cell.getValue());
                    }
                }
            }
        }
    }

    /** 解析样式前准备的样式；固定报表没有 */
    protected void beforeResolveStyles() {
    }

    protected abstract void afterResolveStyles();

    /** 锁定成员中有非明细成员的数据格（userObject l），其值由下级汇总，不能录入 */
    protected void resolveSpreadLock() {
        // A cell is locked when any one of its members resolves to a non-leaf member in that
        // dimension's view. Members the cache cannot find (null) do not count, and cells whose
        // member map is null, which are the member cells, are never locked.
        IModelCacheHelper modelCache = getModelCacheHelper();
        Map<String, Long> views = getSpreadManager().getDimemsionViews();
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            ISheet sheet = area.getData().getDataSheet();
            for (int r = 0; r < sheet.getRealMaxRows(); r++) {
                // The column bound is inclusive. With X_start 2 and X_end 5, c runs over 0..3,
                // which is the area's 4 columns.
                for (int c = 0; c <= area.getAreaRange().getX_end() - area.getAreaRange().getX_start(); c++) {
                    Map<String, String> members = getSpreadManager().getCellMembers(area, r, c);
                    if (members != null && members.entrySet().stream().anyMatch(m -> {
                        Member member = modelCache.getMember(m.getKey(), views.get(m.getKey()), m.getValue());
                        return member != null && !member.isLeaf();
                    })) {
                        sheet.getECell(r, c).setUserObject("l", Boolean.TRUE);
                    }
                }
            }
        }
    }

    protected abstract void firstRefreshData();

    /** 行列成员格按显示方式（MemberDisplayTypeEnum 的序号）重写文本 */
    public void buildSpreadRowColDimension(int displayType, Object cellRange) {
        // Stored so that member cells laid out later by layoutAreas, and the formula step, use the
        // same display type.
        memberDisplayType = displayType;
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            List<List<ECell>> table = area.getData().getDataSheet().getTable();
            for (int r = 0; r < table.size(); r++) {
                for (int c = 0; c < table.get(r).size(); c++) {
                    ECell cell = table.get(r).get(c);
                    // Only member cells, meaning those with a member number, are rewritten. Both
                    // the model value and the container cell change, while data cells keep their
                    // values.
                    if (cell != null && cell.getMemberNumber() != null) {
                        cell.setValue(ReportHelper.getMemberText(getModelCacheHelper(), getSpreadManager().getDimemsionViews(),
                                cell.getDimNumber(), cell.getMemberNumber(), displayType));
                        getspreadContainer().setValue(area.getAreaRange().getY_start() + r, area.getAreaRange().getX_start() + c, cell.getValue());
                    }
                }
            }
        }
    }

    /** 把模板的公式写到显示面（公式格的位置可能已随浮动行移动） */
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        // Each key is a range string parsed by RangeModel, and the formula goes only to the
        // range's top-left cell.
        getSpreadManager().getFormulaMap().forEach((range, formula) -> {
            RangeModel cell = new RangeModel(range);
            getspreadContainer().setFormula(cell.getY_start(), cell.getX_start(), formula.get("formula"));
        });
    }

    /** 按模板的区域排出单元格：列维度成员行、行维度成员列、数据格；expandScopes 时行上的成员范围展开为多行，否则为浮动范围 */
    protected List<MultiAreaManager> layoutAreas(boolean expandScopes) {
        // An area is rowDims plus the column count wide, and colDims plus the row count tall.
        // Starting at x=1, y=1 with 1 row dim, 3 columns, 2 column dims and 4 rows, it ends at
        // x=4, y=6.
        IModelCacheHelper modelCache = getModelCacheHelper();
        Map<String, Long> views = templateModel.getDimensionView();
        List<MultiAreaManager> areas = new ArrayList<>(4);
        List<MultiAreaSetting> settings = templateModel.getAreaRanges();
        for (int i = 0; i < settings.size(); i++) {
            MultiAreaSetting setting = settings.get(i);
            // When expanding, rows contain only member numbers afterwards. Otherwise scope entries
            // stay in the rows and are laid out below as float cells.
            List<List<Object>> rows = expandScopes ? expandRows(setting.getRows(), modelCache, views) : setting.getRows();
            int rowDims = setting.getRowdims().size();
            int colDims = setting.getColdims().size();
            int[] start = ExcelUtils.pos2xy(setting.getAreaRangeStart());
            // Checked after expansion, so an expanded layout never counts as floating. The manager
            // receives 0 when any row still holds a scope entry, otherwise -1.
            boolean hasFloat = rows.stream().anyMatch(row -> row.stream().anyMatch(DefaultRowColDimensionEntry.class::isInstance));
            RangeModel range = new RangeModel(setting.getAreaRangeStart() + ":" + ExcelUtils.xy2Pos(
                    start[0] + rowDims + setting.getCols().size() - 1, start[1] + colDims + rows.size() - 1));
            MultiAreaManager area = new MultiAreaManager(String.valueOf(i), range, setting.getRowdims(),
                    setting.getColdims(), hasFloat ? 0 : -1);
            ISheet sheet = area.getData().getDataSheet();
            // Column dimension d of column c goes to sheet row d and column rowDims + c. The
            // top-left rowDims by colDims corner is left empty.
            for (int c = 0; c < setting.getCols().size(); c++) {
                for (int d = 0; d < colDims; d++) {
                    setMemberCell(sheet.getECell(d, rowDims + c), setting.getColdims().get(d),
                            setting.getCols().get(c).get(d), modelCache, views);
                }
            }
            // Row dimension d of row r goes to row colDims + r and column d, below the
            // column-member rows.
            for (int r = 0; r < rows.size(); r++) {
                for (int d = 0; d < rowDims; d++) {
                    Object item = rows.get(r).get(d);
                    ECell cell = sheet.getECell(colDims + r, d);
                    // A scope entry is not resolved to a member here. The cell keeps the
                    // dimension, the scope and any range type, so that later code can fill it.
                    if (item instanceof DefaultRowColDimensionEntry) {
                        cell.setUserObject(ECell.DIM_NUMBER, setting.getRowdims().get(d));
                        cell.setUserObject("scope", item);
                        if (((DefaultRowColDimensionEntry) item).getRangeType() != null) {
                            cell.setUserObject("rangeType", ((DefaultRowColDimensionEntry) item).getRangeType());
                        }
                    } else if (item == null) {
                        cell.setUserObject(ECell.DIM_NUMBER, setting.getRowdims().get(d));
                        cell.setFloatCell(true);
                    } else {
                        setMemberCell(cell, setting.getRowdims().get(d), (String) item, modelCache, views);
                    }
                }
                sheet.getECell(colDims + r, rowDims + setting.getCols().size() - 1);
            }
            areas.add(area);
        }
        return areas;
    }

    /**
     * Export templates write the member number through setRowColMemberForExportTemplate, which
     * subclasses can override. Otherwise the text follows the current display type.
     */
    private void setMemberCell(ECell cell, String dim, String number, IModelCacheHelper modelCache, Map<String, Long> views) {
        if (isExportTemplate()) {
            cell.setMember(dim, number);
            setRowColMemberForExportTemplate(modelCache.getMember(dim, views.get(dim), number), cell, number);
        } else {
            ReportHelper.setMemberCell(cell, modelCache, views, dim, number, getMemberDisplayType());
        }
    }

    /** 行上的成员范围展开为范围内各成员的行（多个行维度时为各成员的组合） */
    private static List<List<Object>> expandRows(List<List<Object>> rows, IModelCacheHelper modelCache, Map<String, Long> views) {
        // Each row expands to the cartesian product of its items, with earlier items varying
        // slowest. The row [scope with a1 and a2, "b"] becomes [a1, b] and [a2, b]. A scope that
        // resolves to no members leaves no combinations, so that row disappears entirely.
        List<List<Object>> expanded = new ArrayList<>(16);
        for (List<Object> row : rows) {
            List<List<Object>> combinations = new ArrayList<>(16);
            combinations.add(new ArrayList<>(row.size()));
            for (Object item : row) {
                List<String> numbers = new ArrayList<>(16);
                if (item instanceof DefaultRowColDimensionEntry) {
                    DefaultRowColDimensionEntry scope = (DefaultRowColDimensionEntry) item;
                    String dim = scope.getDimension().getNumber();
                    modelCache.getMember(dim, views.get(dim), scope.getMemberNumber(), scope.getRange())
                            .forEach(m -> numbers.add(m.getNumber()));
                } else {
                    numbers.add((String) item);
                }
                List<List<Object>> longer = new ArrayList<>(combinations.size() * numbers.size());
                for (List<Object> combination : combinations) {
                    for (String number : numbers) {
                        List<Object> next = new ArrayList<>(combination);
                        next.add(number);
                        longer.add(next);
                    }
                }
                combinations = longer;
            }
            expanded.addAll(combinations);
        }
        return expanded;
    }

    /** 视图内（viewArea 的行）尚需取数的数据格的维度成员，及各区域要写值的数据格；没有时为 null */
    protected Pair<Map<String, Set<CellDimMember>>, Map<String, List<String[]>>> getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
        // Rows are clipped to the view. For an area at sheet row 10 with 5 rows and a view of rows
        // 12 to 20, r runs over 2..4, which are sheet rows 12 to 14. Members are grouped per
        // dimension in a linked set, and the cells are listed per area index as area-relative
        // [row, col] strings. A null result means nothing needs fetching.
        Map<String, Set<CellDimMember>> dimMembers = new LinkedHashMap<>(16);
        Map<String, List<String[]>> areaCells = new LinkedHashMap<>(4);
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            int rowStart = area.getAreaRange().getY_start();
            int rows = area.getData().getDataSheet().getRealMaxRows();
            for (int r = Math.max(0, viewArea.getStartrow() - rowStart); r < rows && rowStart + r <= viewArea.getEndrow(); r++) {
                // relatedRow is the row index below the column-member rows; it is negative for
                // those header rows.
                if (outsideViewArea(refreshedRows, rowStart + r, r - area.getColpartitionDims().size())) {
                    continue;
                }
                for (int c = 0; c <= area.getAreaRange().getX_end() - area.getAreaRange().getX_start(); c++) {
                    Map<String, String> members = area.getCellMembers(r, c);
                    if (members == null) {
                        continue;
                    }
                    members.forEach((dim, member) -> dimMembers.computeIfAbsent(dim, k -> new LinkedHashSet<>())
                            .add(new CellDimMember(dim, member)));
                    areaCells.computeIfAbsent(area.getAreaIndex(), k -> new ArrayList<>())
                            .add(new String[]{String.valueOf(r), String.valueOf(c)});
                }
            }
        }
        return areaCells.isEmpty() ? null : new Pair<>(dimMembers, areaCells);
    }

    /** 行在视图外：列维度成员行（relatedRow 为负），或已取过数的行 */
    protected boolean outsideViewArea(Set<Integer> refreshedRows, int row, int relatedRow) {
        // Protected so subclasses can change which rows are skipped; the built-in rule skips
        // header rows and rows already fetched.
        return relatedRow < 0 || refreshedRows.contains(row);
    }

    /**
     * After this call the next fetch treats every row as new.
     */
    protected void removeRefreshRows() {
        refreshedRows.clear();
        allDataIsRefresh = false;
    }

    /** 记下取过数的行；表格的行都取过数时 allDataIsRefresh */
    protected void cacheRefreshRows(OlapQuerySync.ViewArea viewArea) {
        // Both ends of the view's row range are inclusive.
        for (int row = viewArea.getStartrow(); row <= viewArea.getEndrow(); row++) {
            refreshedRows.add(row);
        }
        // With no areas at all, allMatch yields true.
        allDataIsRefresh = getSpreadManager().getAreas().stream().allMatch(area -> refreshedRows.containsAll(
                rowsOf(area.getAreaRange().getY_start(), area.getData().getDataSheet().getRealMaxRows())));
    }

    private static List<Integer> rowsOf(int start, int count) {
        List<Integer> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(start + i);
        }
        return rows;
    }

    public Set<Integer> getRefreshedRows() {
        return refreshedRows;
    }

    /** 按过滤条件隐藏行：行上的成员不满足任一条件表时隐藏 */
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        // Rows are only ever hidden here; rows that no longer match are not made visible again.
        // Header rows are never tested, and the collected indexes are absolute sheet rows.
        List<Map<String, Set<String>>> filters = resolveFilterMembers(filterMemberList);
        List<Integer> hiddenRows = new ArrayList<>(16);
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            for (int r = area.getColpartitionDims().size(); r < area.getData().getDataSheet().getRealMaxRows(); r++) {
                if (isRowFiltered(area, r, filters)) {
                    hiddenRows.add(area.getAreaRange().getY_start() + r);
                }
            }
        }
        if (!hiddenRows.isEmpty()) {
            getspreadContainer().setRowsVisible(hiddenRows, false);
        }
    }

    /** 过滤条件的成员编码（去掉空的条件表） */
    protected List<Map<String, Set<String>>> resolveFilterMembers(List<Map<String, List<MemberCondition>>> filterMemberList) {
        List<Map<String, Set<String>>> filters = new ArrayList<>(4);
        // A null or empty condition list leaves filters empty, and isRowFiltered then hides
        // nothing.
        if (filterMemberList != null && !filterMemberList.isEmpty()) {
            ReportDimFilterUtils.resolveFilterMember(filterMemberList, MemberPropCacheService.getOrCreate(templateModel.getModelId()),
                    getModelCacheHelper(), filters, templateModel.getTemplateBaseInfo().getBizModel(), currentEntityNumber);
        }
        // An empty map would match every row through a vacuous allMatch, so no row would be
        // hidden; such maps are dropped.
        filters.removeIf(Map::isEmpty);
        return filters;
    }

    /** 行的成员不满足任一条件表（条件表中行上没有的维度不论） */
    protected boolean isRowFiltered(MultiAreaManager area, int row, List<Map<String, Set<String>>> filters) {
        Map<String, String> rowMembers = area.getRowMembers(row);
        // Maps are OR'd and the entries within a map are AND'd. With filters [{Account: {A1}}], a
        // row with Account A2 is hidden, while a row with no Account member is kept.
        return !filters.isEmpty() && filters.stream().noneMatch(filter -> filter.entrySet().stream()
                .allMatch(e -> !rowMembers.containsKey(e.getKey()) || e.getValue().contains(rowMembers.get(e.getKey()))));
    }

    /** 表格上改了值的数据格：记下待保存（锁定格与成员格不能改） */
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        for (Map<String, Object> value : cellValueEvent.getValues()) {
            // Keys "r" and "c" may hold numbers or numeric text. A missing key becomes "null", and
            // parseInt throws NumberFormatException.
            int row = Integer.parseInt(String.valueOf(value.get("r")));
            int col = Integer.parseInt(String.valueOf(value.get("c")));
            List<MultiAreaManager> areas = getSpreadManager().getAreas();
            for (int i = 0; i < areas.size(); i++) {
                RangeModel range = areas.get(i).getAreaRange();
                int r = row - range.getY_start();
                int c = col - range.getX_start();
                // The event's sheet position is converted to area-relative indexes. It counts only
                // when it falls inside the area range and is a data cell, that is, when its member
                // map is not null.
                if (r >= 0 && c >= 0 && row <= range.getY_end() && col <= range.getX_end()
                        && areas.get(i).getCellMembers(r, c) != null) {
                    ECell cell = areas.get(i).getData().getDataSheet().getECell(r, c);
                    // Locked cells are ignored silently; nothing is stored and nothing is
                    // reported.
                    if (!Boolean.TRUE.equals(cell.getUserObject("l"))) {
                        cell.setValue(toCellValue(value.get("v")));
                        // Stored as [area index, row, col]. List equality makes repeated edits of
                        // one cell a single entry, kept in first-edit order.
                        changedCells.add(Arrays.asList(i, r, c));
                        if (cell.getValue() == null) {
                            // A cleared cell is listed as "r<separator>c" in the area's delete
                            // list, so that doSaveReportData sends a null value for it.
                            areas.get(i).getToDeleteData().add(r + getSpreadManager().getDeleteSepar() + c);
                        }
                    }
                }
            }
        }
    }

    private static Object toCellValue(Object value) {
        // Null or blank text becomes null. Numeric text becomes a BigDecimal, keeping its scale,
        // so " 12.50 " gives 12.50. Any other text is kept trimmed.
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }

    public abstract boolean beginSaveReportData();

    /** pageViewMemberMap：调用方都由 getPageViewDims 建，与 doSaveReportData() 取的页面成员相同 */
    protected boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        // The map is not used; the page members come from the spread manager in
        // doSaveReportData().
        return doSaveReportData();
    }

    /** 把改过值的数据格（页面成员与行列成员）保存到模板数据集的多维库；空值只清除要清除的格（getToDeleteData） */
    protected boolean doSaveReportData() {
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        // Every saved cell must name a member for each of these dataset dimensions, in this order.
        String[] dims = getModelCacheHelper().getDimensionNums(templateBaseInfo.getDatasetID());
        List<BGCell> cells = new ArrayList<>(changedCells.size());
        for (List<Integer> changed : changedCells) {
            MultiAreaManager area = getSpreadManager().getAreas().get(changed.get(0));
            Map<String, String> members = getSpreadManager().getCellMembers(area, changed.get(1), changed.get(2));
            Map<String, String> cellMembers = new LinkedHashMap<>(dims.length);
            for (String dim : dims) {
                cellMembers.put(dim, members == null ? null : members.get(dim));
            }
            Object value = area.getData().getDataSheet().getECell(changed.get(1), changed.get(2)).getValue();
            // A cell is skipped when any dataset dimension has no member, or when its value is
            // null and it is not in the delete list. For example, dims [Entity, Account, Period]
            // with no Period member means the cell is skipped. Skipped cells are still dropped by
            // the clear below.
            if (members != null && !cellMembers.containsValue(null) && (value != null
                    || area.getToDeleteData().contains(changed.get(1) + getSpreadManager().getDeleteSepar() + changed.get(2)))) {
                cells.add(new BGCell(cellMembers, value));
            }
        }
        putInSaveDataContext(templateBaseInfo);
        // All cells go in one request, even when the list is empty. If this call throws, the
        // clears below do not run, so the edits stay pending.
        OlapManager.getInstance().saveList(new SaveRequest(templateModel.getModelId(), templateBaseInfo.getDatasetID(), cells));
        // Delete lists and changedCells are cleared only after saving, so an edit made before the
        // next save starts fresh.
        getSpreadManager().getAreas().forEach(area -> area.getToDeleteData().clear());
        changedCells.clear();
        getCells(cells);
        return true;
    }

    /** 保存之后：保存了的单元格 */
    protected void getCells(List<BGCell> cells) {
    }

    /** 表格中 (row, col) 数据格的维度成员（含页面维度）；不是数据格时为 null */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        // Sheet coordinates are converted per area, and the first area that reports members wins.
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            Map<String, String> members = getSpreadManager().getCellMembers(area, row - area.getAreaRange().getY_start(),
                    col - area.getAreaRange().getX_start());
            if (members != null) {
                return members;
            }
        }
        return null;
    }

    /** 保存前：多维数据的跟踪日志记下模板 */
    protected void putInSaveDataContext(BgTemplate templateBaseInfo) {
        OlapTraceServiceHelper.setTraceOpInfo(templateBaseInfo.getNumber());
    }

    /** 单元格的下拉：指标为枚举类型时，把枚举项给显示面 */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            Map<String, String> members = getSpreadManager().getCellMembers(area, args.getR() - area.getAreaRange().getY_start(),
                    args.getC() - area.getAreaRange().getX_start());
            // The first area whose cell holds an enumerated metric supplies the dropdown. If none
            // does, the container receives nothing.
            Member member = ReportHelper.getEnumMetric(members, this::getModelCacheHelper, getSpreadManager().getDimemsionViews());
            if (member != null) {
                List<Object> items = new ArrayList<>(16);
                // One result row per enum entry of the metric in this model; each row becomes
                // [metric number, enum number, enum name].
                for (DynamicObject item : QueryServiceHelper.query("epm_metricmembertree",
                        "number, enumentryentity.enumnumber, enumentryentity.enumname", new QFilter("model", "=",
                                templateModel.getModelId()).and("number", "=", member.getNumber()).toArray())) {
                    items.add(Arrays.asList(item.getString("number"), item.getString("enumentryentity.enumnumber"),
                            item.getString("enumentryentity.enumname")));
                }
                getspreadContainer().setCurrentCellEnumItems(items);
                afterEnumSpreadF7LookUpData(member);
                return;
            }
        }
    }

    /** 枚举下拉之后，metricMember 为单元格的指标 */
    public void afterEnumSpreadF7LookUpData(Member metricMember) {
    }

    /** 报表的锁定控制器：此处的报表只有非明细格的锁定（见 resolveSpreadLock），没有另外的控制器 */
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
    }

    public abstract void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap);

    public abstract List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized();

    public abstract void cacheSpreadManager();

    /** 隐藏或显示页面上的按钮 */
    protected abstract void hideOrShowMenu();

    /** 页面缓存中记下报表的体系与表格用途 */
    protected void setCacheVar(ITemplateModel templateModel, int spreadType) {
        // Both values are stored as strings under fixed page-cache keys.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(templateModel.getModelId()));
        getPageCache().put("spreadType", String.valueOf(spreadType));
    }

    public boolean isExportTemplate() {
        return false;
    }

    public boolean isImportData() {
        return false;
    }

    /** 导出模板时成员格的文本：成员编码 */
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber) {
        c.setValue(memNumber);
    }

    public String getBizEntityNumber() {
        return getView().getEntityId();
    }

    public IModelCacheHelper getModelCacheHelper() {
        // Looked up on every call from the template's model id, so a new template model takes
        // effect at once.
        return ModelCacheContext.getOrCreate(templateModel.getModelId());
    }

    public IEbSpreadManager getSpreadManager() {
        return ebSpreadManager;
    }

    public ISpreadContainer getspreadContainer() {
        return spreadContainer;
    }

    public ITemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
    }

    public SpreadSelector getSpreadSelector() {
        return spreadSelector;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    /** 维度编码 -> 页面维度默认的成员 id */
    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
    }

    /** 页面维度成员的附加条件；无页面打开的报表没有 */
    public QFilter getExtraQfilter() {
        return null;
    }

    /** 穿透来源；无页面打开的报表没有 */
    public String getDrillthrough_key() {
        return null;
    }

    /** 取数时执行的业务规则；无页面打开的报表没有 */
    public Set<Long> getBizRules() {
        return null;
    }

    public boolean isRuleExecution() {
        return false;
    }

    /** 成员的显示方式：0 名称，1 编码 */
    protected int getMemberDisplayType() {
        return memberDisplayType;
    }

    public String getCurrentEntityNumber() {
        return currentEntityNumber;
    }

    public void setCurrentEntityNumber(String currentEntityNumber) {
        this.currentEntityNumber = currentEntityNumber;
    }

    public void setCurrentEntityLongNumber(String currentEntityLongNumber) {
        // 报表插件不用，调用方仍设置
    }

    public String getCurrentEntityViewId() {
        return currentEntityViewId;
    }

    public void setCurrentEntityViewId(String currentEntityViewId) {
        this.currentEntityViewId = currentEntityViewId;
    }
}
