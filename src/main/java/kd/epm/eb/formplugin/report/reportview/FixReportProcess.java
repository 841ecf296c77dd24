/*
 * Base plugin for fixed-layout reports. It builds a FixSpreadManager from the laid-out areas and
 * stores its JSON in the page cache once the spread JSON has been applied. It also registers a
 * style control that collects enum dropdown cells. Float rows queried elsewhere are sorted by
 * member sequence, one floating dimension after another, and then numbered by position.
 * hiddenByTemplateFilter maps filtered float rows to sheet row numbers. A click in an area walks
 * upward to the nearest scope cell and passes an F7 parameter to the subclass's backFloatF7Scopes.
 * Subclasses supply cell styling, float-row expansion and data refresh.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 固定报表：模板的各数据区域，行上的成员范围为浮动行，由有数的成员浮出
 */
public abstract class FixReportProcess extends AbstractReportPlugin {

    @Override
    protected IEbSpreadManager createSpreadManager() {
        return new FixSpreadManager(layoutAreas(false), templateModel);
    }

    @Override
    protected void invokeSpreadJson() {
        // The parent applies the spread JSON first, so the spread manager cached next already
        // reflects it.
        super.invokeSpreadJson();
        // Passing true makes this path always write the cache.
        invokeDeleteRowCol(true);
    }

    /** 模板中删去的行列不在简单布局里，只在 needCache 时缓存表格模型 */
    protected void invokeDeleteRowCol(boolean needCache) {
        if (needCache) {
            // Caching is the method's only effect, so with needCache false it does nothing.
            cacheSpreadManager();
        }
    }

    @Override
    public void cacheSpreadManager() {
        // Anything that reads this page-cache entry back must use the same key string, spelling
        // included.
        getPageCache().put("spread_mananger_cache_key", FixSpreadManagerSerializerUtil.toJson(getSpreadManager()));
    }

    @Override
    protected void afterResolveStyles() {
        setCellStyles();
    }

    /** 按样式控制把样式与下拉格给显示面 */
    public abstract void setCellStyles();

    /** 固定报表的样式：枚举指标的下拉格 */
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        // The lambda reads the areas and dimension views when the control runs, not when it is
        // registered, so it sees the spread manager's state at that moment.
        spreadStyleControls.add(context -> context.collectEnumCells(getSpreadManager().getAreas(), getModelCacheHelper(),
                getSpreadManager().getDimemsionViews()));
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        return new FixSpreadStyleControlContext();
    }

    /** 展开浮动行 */
    protected abstract void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows);

    protected abstract void refreshCellData(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows);

    /** 浮动的成员组合按成员在体系中的次序排 */
    protected void sortFloatRows(List<FloatRows> floatRowsList) {
        IModelCacheHelper modelCache = getModelCacheHelper();
        Map<String, Long> views = getSpreadManager().getDimemsionViews();
        for (FloatRows floatRows : floatRowsList) {
            List<String> dims = floatRows.getFloatDims();
            // One comparator is chained per floating dimension, so the first dimension is the
            // primary key. With dims [Account, Entity], rows compare by Account sequence and ties
            // fall back to Entity sequence.
            Comparator<FloatRows.FloatRow> order = null;
            for (int i = 0; i < dims.size(); i++) {
                // The loop variable is copied because the lambda needs an effectively final index
                // into both dims and the row's items.
                int index = i;
                Comparator<FloatRows.FloatRow> byDim = Comparator.comparingInt(row -> {
                    Member member = modelCache.getMember(dims.get(index), views.get(dims.get(index)), row.getColItems().get(index));
                    // A member missing from the cache sorts last. List.sort is stable, so several
                    // missing members keep their existing relative order.
                    return member == null ? Integer.MAX_VALUE : member.getSeq();
                });
                order = order == null ? byDim : order.thenComparing(byDim);
            }
            // order stays null only when there are no float dims, and then the list is left as it
            // is.
            if (order != null) {
                floatRows.getFloatRows().sort(order);
            }
        }
    }

    /** 浮动行的行序：排好的次序 */
    protected void setRowSeqAndRowFormat(List<FloatRows> floatRowsList) {
        for (FloatRows floatRows : floatRowsList) {
            for (int i = 0; i < floatRows.getFloatRows().size(); i++) {
                // rowSeq is simply the current list position, so sortFloatRows must run first for
                // the sequence to follow member order. Three rows get 0, 1 and 2.
                floatRows.getFloatRows().get(i).setRowSeq(i);
            }
        }
    }

    /** 视图内浮出的行中，成员不满足过滤条件的行（表格中的行号） */
    protected Set<Integer> hiddenByTemplateFilter(List<FloatRows> floatRowsList, OlapQuerySync.ViewArea viewArea) {
        // Filters are resolved once and shared by every area and row checked below.
        List<Map<String, Set<String>>> filters = resolveFilterMembers(getFilterWithFilterAndCentralized());
        Set<String> floatAreas = new HashSet<>(4);
        // Area indexes are matched as strings against each FloatRows number. An area with no float
        // rows is not scanned at all.
        floatRowsList.forEach(floatRows -> floatAreas.add(floatRows.getNumber()));
        Set<Integer> hiddenRows = new TreeSet<>();
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            ISheet sheet = area.getData().getDataSheet();
            // The membership test sits in the loop condition, so an area without float rows runs
            // zero iterations.
            for (int r = 0; floatAreas.contains(area.getAreaIndex()) && r < sheet.getRealMaxRows(); r++) {
                // Converts an area-relative row to a sheet row. With an area starting at row 5, r
                // = 2 gives sheet row 7.
                int row = area.getAreaRange().getY_start() + r;
                // A row is hidden only if it lies within the view range (both ends inclusive), has
                // a float or scope cell, and is rejected by the filters. The TreeSet returns rows
                // unique and ascending.
                if (row >= viewArea.getStartrow() && row <= viewArea.getEndrow() && isFloatRow(sheet, r, area)
                        && isRowFiltered(area, r, filters)) {
                    hiddenRows.add(row);
                }
            }
        }
        return hiddenRows;
    }

    /**
     * Only the row-header columns are checked, one per row partition dim. The method returns true
     * at the first cell that is a float cell or carries any scope object.
     */
    private static boolean isFloatRow(ISheet sheet, int row, MultiAreaManager area) {
        for (int c = 0; c < area.getRowpartitionDims().size(); c++) {
            ECell cell = sheet.getECellNotAdd(row, c);
            if (cell != null && (cell.isFloatCell() || cell.getUserObject("scope") != null)) {
                return true;
            }
        }
        return false;
    }

    /** 点选浮动区域的单元格：该列浮动范围的成员 F7 */
    public void spreadF7Click(int row, int col) {
        MultiAreaManager area = null;
        for (MultiAreaManager a : getSpreadManager().getAreas()) {
            // The loop does not break, so the last matching area wins. Only the lower edge of the
            // row is checked, so a click below an area still matches it.
            if (col >= a.getAreaRange().getX_start() && col <= a.getAreaRange().getX_end() && row >= a.getAreaRange().getY_start()) {
                area = a;
            }
        }
        if (area == null) {
            return;
        }
        ISheet sheet = area.getData().getDataSheet();
        // The walk starts at the clicked row, made relative to the area and clamped to the last
        // real row, and moves up to row 0. For an area starting at row 3, a click on row 10 with 5
        // real rows starts at min(7, 4) = 4.
        for (int r = Math.min(row - area.getAreaRange().getY_start(), sheet.getRealMaxRows() - 1); r >= 0; r--) {
            ECell cell = sheet.getECellNotAdd(r, col - area.getAreaRange().getX_start());
            // instanceof is false for a missing scope, so only cells holding a
            // DefaultRowColDimensionEntry end the search.
            if (cell != null && cell.getUserObject("scope") instanceof DefaultRowColDimensionEntry) {
                DefaultRowColDimensionEntry scope = (DefaultRowColDimensionEntry) cell.getUserObject("scope");
                String dim = scope.getDimension().getNumber();
                // The F7 gets the dimension's view id plus the scope's member number and range,
                // with an empty selection and quick-add off. Its boolean result is not used, and
                // the first scope found ends the search.
                backFloatF7Scopes(dim, new MemberF7Parameter(getSpreadManager().getDimemsionViews().get(dim),
                        scope.getMemberNumber(), scope.getRange()), new HashSet<>(), false);
                return;
            }
        }
    }

    /** 浮动 F7 的成员范围交给页面 */
    protected abstract boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> selectedIds, boolean isQuickAddNew);

    /** F7 范围内的成员编码 */
    protected Object getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        List<String> numbers = new ArrayList<>(16);
        // Member numbers are collected in the order the cache returns them for the view, member
        // and range. The result is a List<String> typed as Object.
        getModelCacheHelper().getMember(dimNumber, f7Param.getViewId(), f7Param.getMemberNumber(), f7Param.getRange())
                .forEach(member -> numbers.add(member.getNumber()));
        return numbers;
    }

    /** 有成员关系的维度 -> 关系内的成员编码：此处的维度之间没有成员关系 */
    public Map<String, Set<String>> getDimRelationMap() {
        // A new empty map is returned on every call, so no dimension has relation members here.
        return new HashMap<>(0);
    }

    /** 行上维度在关系内的成员编码 */
    public Set<String> getRowDimRelationMemNum(String dimNumber) {
        // Returns null for every dimension unless getDimRelationMap is overridden.
        return getDimRelationMap().get(dimNumber);
    }

    /** 维度的成员是否按与组织的关系过滤 */
    public Boolean checkDimNeedRelationFilter(String dim) {
        // Returns TRUE whatever dimension is passed.
        return Boolean.TRUE;
    }
}
