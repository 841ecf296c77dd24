/*
 * Queries OlapManager for a template's dataset, using the page members plus row and column
 * members, and keeps only cells that have values. onlyQueryFloatMembers turns each row that has a
 * scope cell into the member combinations that hold data. onlyQueryData and refreshFixCellData,
 * run together by refreshCellData, key the values by MembersKey in dataset-dimension order. They
 * then write each listed data cell to both the sheet and the spread container. Sheet rows that are
 * written are added to the caller's refreshedRows set.
 */
package kd.epm.eb.spread.adaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 报表取数：按页面维度成员与单元格的行列成员查询多维数据（模板数据集的多维库），把值写入单元格与表格
 */
public class OlapQuerySync {

    private final ITemplateModel templateModel;
    private final IEbSpreadManager spreadManager;
    private final ISpreadContainer spreadContainer;
    private final IModelCacheHelper modelCacheHelper;
    /**
     * This is the caller's own set, which refreshFixCellData fills, so the caller sees every row
     * written.
     */
    private final Set<Integer> refreshedRows;
    private final Map<String, Set<CellDimMember>> dimensionWithMembers;
    private final Map<String, List<String[]>> areaCells;
    /** 模板数据集的维度，单元格值的键按其次序 */
    private final String[] datasetDims;

    /**
     * dimensionWithMembers：要查询的维度成员；areaCells：区域序号 -> 要写值的数据格 {区域内行, 区域内列}
     */
    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer,
                         String pageId, ViewArea viewArea, Set<Integer> refreshedRows,
                         Map<String, Set<CellDimMember>> dimensionWithMembers, Map<String, List<String[]>> areaCells,
                         IModelCacheHelper modelCacheHelper) {
        this.templateModel = templateModel;
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
        this.refreshedRows = refreshedRows;
        this.dimensionWithMembers = dimensionWithMembers;
        this.areaCells = areaCells;
        this.modelCacheHelper = modelCacheHelper;
        // Resolved once here, and toKey relies on this order for every key.
        this.datasetDims = modelCacheHelper.getDimensionNums(templateModel.getTemplateBaseInfo().getDatasetID());
    }

    public OlapQuerySync(ITemplateModel templateModel, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer,
                         IModelCacheHelper modelCacheHelper) {
        // All collections start empty. onlyQueryData then queries page members only, and
        // refreshFixCellData writes no cells.
        this(templateModel, spreadManager, spreadContainer, null, null, new HashSet<>(), new HashMap<>(), new HashMap<>(),
                modelCacheHelper);
    }

    public void setRptEntityId(Long rptEntityId) {
        // 此处的取数不用，调用方仍设置
    }

    public void setProcessId(Long processId) {
        // 此处的取数不用，调用方仍设置
    }

    public void setProcessType(String processType) {
        // 此处的取数不用，调用方仍设置
    }

    public void setBizRules(Set<Long> bizRules) {
        // 此处的取数不用，调用方仍设置
    }

    public void setIsRuleExecution(boolean isRuleExecution) {
        // 此处的取数不用，调用方仍设置
    }

    public void setExport(boolean export) {
        // 此处的取数不用，调用方仍设置
    }

    public void setCurrentOrgNumber(String currentOrgNumber) {
        // 此处的取数不用，调用方仍设置
    }

    public void setCurrentOrgLongNumber(String currentOrgLongNumber) {
        // 此处的取数不用，调用方仍设置
    }

    public void setFilterMemberNumberList(List<Map<String, Set<String>>> filterMemberNumberList) {
        // 此处的取数不用，调用方仍设置
    }

    /**
     * 固定报表的浮动行：每个有浮动范围的行，查出范围内的成员在该行其余成员、各数据列与页面成员下有数的组合
     */
    public List<FloatRows> onlyQueryFloatMembers() {
        List<FloatRows> result = new ArrayList<>(8);
        Map<String, Long> views = spreadManager.getDimemsionViews();
        for (MultiAreaManager area : spreadManager.getAreas()) {
            // -1 marks an area without float rows, and such areas are skipped.
            if (area.getFloatonWhere() == -1) {
                continue;
            }
            ISheet sheet = area.getData().getDataSheet();
            List<String> rowDims = area.getRowpartitionDims();
            // Starts after the column-header rows, one per column partition dim. With two column
            // dims the scan begins at row 2.
            for (int r = area.getColpartitionDims().size(); r < sheet.getRealMaxRows(); r++) {
                // A fresh map for each row, so one row's members never carry over to the next.
                Map<String, Set<String>> members = getPageMembers();
                List<String> floatDims = new ArrayList<>(2);
                for (int c = 0; c < rowDims.size(); c++) {
                    ECell cell = sheet.getECellNotAdd(r, c);
                    Object scope = cell == null ? null : cell.getUserObject("scope");
                    if (scope instanceof DefaultRowColDimensionEntry) {
                        DefaultRowColDimensionEntry entry = (DefaultRowColDimensionEntry) scope;
                        Set<String> numbers = new LinkedHashSet<>(16);
                        // The scope expands to every member of its range in the dimension's view,
                        // in cache order and without duplicates.
                        for (Member m : modelCacheHelper.getMember(rowDims.get(c), views.get(rowDims.get(c)),
                                entry.getMemberNumber(), entry.getRange())) {
                            numbers.add(m.getNumber());
                        }
                        // put replaces any set already held for this dimension, so a scope
                        // overrides a page member of the same dimension.
                        members.put(rowDims.get(c), numbers);
                        floatDims.add(rowDims.get(c));
                    } else if (cell != null && cell.getMemberNumber() != null) {
                        // A fixed header member is added to its dimension's set.
                        members.computeIfAbsent(rowDims.get(c), k -> new LinkedHashSet<>()).add(cell.getMemberNumber());
                    }
                }
                // A row without a scope cell produces no FloatRows.
                if (floatDims.isEmpty()) {
                    continue;
                }
                // All column members of the area are added, so the query covers every data column.
                area.getColpartitionDimMems().forEach(col -> col.forEach(m ->
                        members.computeIfAbsent(m.getDimNumber(), k -> new LinkedHashSet<>()).add(m.getDimMemberNumber())));
                Set<List<String>> combinations = new LinkedHashSet<>(16);
                // Each value cell is reduced to its float-dimension members. The set removes
                // duplicates across columns and keeps first-seen order, so two accounts with data
                // in both Jan and Feb give two combinations, not four.
                for (BGCell cell : query(members)) {
                    List<String> items = new ArrayList<>(floatDims.size());
                    floatDims.forEach(dim -> items.add(cell.getMembers().get(dim)));
                    combinations.add(items);
                }
                // Records the area index, the area-relative row and the float dims. The rows stay
                // in query order until they are sorted.
                FloatRows floatRows = new FloatRows(area.getAreaIndex(), r, floatDims);
                combinations.forEach(items -> floatRows.getFloatRows().add(new FloatRows.FloatRow(items)));
                result.add(floatRows);
            }
        }
        return result;
    }

    /** 查询页面成员与给定维度成员范围内有数的单元格 */
    public Map<MembersKey, Object> onlyQueryData(Counter counter, boolean onlyLeaf) {
        // Page members come first, then the requested members are merged in. A dimension present
        // in both gets the union of its members.
        Map<String, Set<String>> members = getPageMembers();
        dimensionWithMembers.forEach((dim, cellMembers) -> cellMembers.forEach(m ->
                members.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(m.getDimMemberNumber())));
        Map<MembersKey, Object> data = new HashMap<>(64);
        // Cells are keyed by dataset dimensions. Cells that map to the same key collapse, and the
        // later value wins.
        for (BGCell cell : query(members)) {
            data.put(toKey(cell.getMembers()), cell.getValue());
        }
        // Counts distinct keys that have a value, not the cells written later.
        counter.add(data.size());
        return data;
    }

    /** 把查到的值写入各区域要写值的数据格（没有值的格清空） */
    public void refreshFixCellData(Map<MembersKey, Object> data, Counter counter) {
        for (MultiAreaManager area : spreadManager.getAreas()) {
            // Areas with no listed cells fall back to an empty list and are skipped.
            for (String[] rc : areaCells.getOrDefault(area.getAreaIndex(), new ArrayList<>(0))) {
                // Coordinates are stored as strings; a non-numeric entry throws
                // NumberFormatException.
                int r = Integer.parseInt(rc[0]);
                int c = Integer.parseInt(rc[1]);
                // A cell whose key has no value gets null and is cleared.
                Object value = data.get(toKey(spreadManager.getCellMembers(area, r, c)));
                ECell cell = area.getData().getDataSheet().getECell(r, c);
                cell.setValue(value);
                // Converts area-relative coordinates to sheet coordinates before sending them to
                // the container.
                int row = area.getAreaRange().getY_start() + r;
                Map<String, Object> cellMap = getPackageCellMap(cell);
                cellMap.put("r", row);
                cellMap.put("c", area.getAreaRange().getX_start() + c);
                spreadContainer.setCellValue(cellMap);
                // The row is recorded even when the written value is null.
                refreshedRows.add(row);
            }
        }
    }

    /** 写给显示面的数据格：{"v": 值}（行列由调用方补上） */
    protected Map<String, Object> getPackageCellMap(ECell cell) {
        // Only "v" is set here. Callers add "r" and "c".
        Map<String, Object> cellMap = new HashMap<>(8);
        cellMap.put("v", cell.getValue());
        return cellMap;
    }

    /** 查询并写值，返回有值的单元格数 */
    public int refreshCellData(boolean onlyLeaf) {
        Counter counter = new Counter();
        // The count comes from onlyQueryData, so it reflects the values found, not the cells
        // written.
        refreshFixCellData(onlyQueryData(counter, onlyLeaf), counter);
        return counter.get();
    }

    private Map<String, Set<String>> getPageMembers() {
        Map<String, Set<String>> members = new LinkedHashMap<>(16);
        // Each page dimension contributes exactly one member, and the LinkedHashMap keeps the page
        // dimension order.
        spreadManager.getPageViewDims().forEach((dim, member) -> {
            Set<String> numbers = new LinkedHashSet<>(1);
            numbers.add(member.getNumber());
            members.put(dim, numbers);
        });
        return members;
    }

    /** 有值的单元格 */
    private List<BGCell> query(Map<String, Set<String>> members) {
        QueryRequest request = new QueryRequest(templateModel.getModelId(),
                templateModel.getTemplateBaseInfo().getDatasetID(), members);
        // The dimension views are passed along with the members.
        request.setViewMap(spreadManager.getDimemsionViews());
        List<BGCell> cells = new ArrayList<>(64);
        for (BGCell cell : OlapManager.getInstance().queryList(request)) {
            // Cells with null values are dropped, so every caller sees only cells that have
            // values.
            if (cell.getValue() != null) {
                cells.add(cell);
            }
        }
        return cells;
    }

    private MembersKey toKey(Map<String, String> members) {
        // Each key position follows datasetDims, and a dimension missing from the map gives null
        // there. With dims [A, B, C] and members {A: a1, C: c1}, the key is [a1, null, c1].
        String[] key = new String[datasetDims.length];
        for (int i = 0; i < datasetDims.length; i++) {
            key[i] = members.get(datasetDims[i]);
        }
        return new MembersKey(key);
    }

    /** 刷新的行范围（含两端）；列不限 */
    public static class ViewArea {

        private final int startrow;
        private final int endrow;

        /**
         * Only the row bounds are stored, so the column arguments have no effect.
         */
        public ViewArea(int startrow, int endrow, int startcol, int endcol) {
            this.startrow = startrow;
            this.endrow = endrow;
        }

        public int getStartrow() {
            return startrow;
        }

        public int getEndrow() {
            return endrow;
        }
    }
}
