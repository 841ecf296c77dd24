/*
 * Base report plugin for a dynamic report laid out in a single area. Building the spread manager
 * marks row-dimension columns whose members span several levels for indentation. Style resolution
 * is wrapped: before it, enum drop-down cells and per-member number formats are prepared; after
 * it, the drop-downs are pushed to the display. Data is fetched only for viewed rows not yet
 * fetched. Helpers cover cell clicks, business-rule form parameters, and hiding or showing rows
 * and columns that have no values. Subclasses provide the display side by overriding
 * newOlapQuerySync, cacheSpreadManager and drillthrough.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * 动态报表：从 A1 起的一个区域，行上的成员范围展开为范围内各成员的行
 */
public abstract class DynamicReportProcess extends AbstractReportPlugin {

    /**
     * Created in beforeResolveStyles, so setEnumStyle and its getter must run after that.
     */
    private SpreadStyleControlContext spreadStyleControlContext;
    /**
     * Set through setFilterMemberMap and returned as-is by getFilterWithFilterAndCentralized;
     * hideShowEmptyRows reads it.
     */
    private List<Map<String, List<MemberCondition>>> filterMemberMap = new ArrayList<>(2);
    /** 缩进显示的行维度列（行上的成员有不同级次），没有时为 -1 */
    protected int cellIndentCol = -1;

    @Override
    protected IEbSpreadManager createSpreadManager() {
        // Only the first area is examined for indentation.
        EbSpreadManager spreadManager = new EbSpreadManager(layoutAreas(true), templateModel);
        MultiAreaManager area = spreadManager.getAreas().get(0);
        ISheet sheet = area.getData().getDataSheet();
        // Row dimension c sits in data-sheet column c, since row dimensions occupy the leading
        // columns.
        for (int c = 0; c < area.getRowpartitionDims().size(); c++) {
            String dim = area.getRowpartitionDims().get(c);
            List<ECell> cells = new ArrayList<>(16);
            Set<Integer> levels = new HashSet<>(4);
            // Starts below the header rows, one row per column dimension.
            for (int r = area.getColpartitionDims().size(); r < sheet.getRealMaxRows(); r++) {
                ECell cell = sheet.getECellNotAdd(r, c);
                // Cells whose member number is not found in the cache for that dimension and view
                // count neither toward the list nor toward the levels.
                Member member = cell == null ? null : getModelCacheHelper().getMember(dim,
                        templateModel.getDimensionView().get(dim), cell.getMemberNumber());
                if (member != null) {
                    cells.add(cell);
                    levels.add(member.getLevel());
                }
            }
            // A column is indented only if its members come from two or more levels; for example,
            // levels 2, 3, 3 give {2, 3}. cellIndentCol keeps the first such column.
            if (levels.size() > 1) {
                spreadManager.getIndentcells().put(c, cells);
                cellIndentCol = cellIndentCol < 0 ? c : cellIndentCol;
            }
        }
        return spreadManager;
    }

    /** 样式上下文：枚举指标的下拉格；数据格的数字格式取行或列上第一个有格式的成员 */
    @Override
    protected void beforeResolveStyles() {
        spreadStyleControlContext = new SpreadStyleControlContext();
        spreadStyleControlContext.collectEnumCells(getSpreadManager().getAreas(), getModelCacheHelper(),
                getSpreadManager().getDimemsionViews());
        Map<String, String> formats = templateModel.getFormats();
        for (MultiAreaManager area : getSpreadManager().getAreas()) {
            for (int r = 0; r < area.getData().getDataSheet().getRealMaxRows(); r++) {
                // c spans the area's width, x_end minus x_start inclusive.
                for (int c = 0; c <= area.getAreaRange().getX_end() - area.getAreaRange().getX_start(); c++) {
                    Map<String, String> members = area.getCellMembers(r, c);
                    // Takes the format of the first member, in the map's iteration order, that has
                    // one, whether a row or a column member.
                    String format = members == null ? null
                            : members.values().stream().filter(formats::containsKey).map(formats::get).findFirst().orElse(null);
                    if (format != null) {
                        ((StyleCell) area.getData().getDataSheet().getECell(r, c)).setFormatter(format);
                    }
                }
            }
        }
    }

    @Override
    protected void afterResolveStyles() {
        setEnumStyle();
    }

    /** 把下拉格给显示面 */
    protected void setEnumStyle() {
        if (!spreadStyleControlContext.getRowEnumCells().isEmpty()) {
            getspreadContainer().setFListCellsByRow(spreadStyleControlContext.getRowEnumCells(), true, true);
        }
        if (!spreadStyleControlContext.getColEnumCells().isEmpty()) {
            getspreadContainer().setFListCellsByCol(spreadStyleControlContext.getColEnumCells(), true, true);
        }
    }

    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return spreadStyleControlContext;
    }

    /** 打开时取全表的数 */
    @Override
    protected void firstRefreshData() {
        removeRefreshRows();
        // Clears the record of fetched rows, then fetches rows 0 to the first sheet's last row and
        // columns 0 to 50.
        refreshCellData(new OlapQuerySync.ViewArea(0, getSpreadManager().getEbook().getSheet(0).getRealMaxRows() - 1, 0, 50));
    }

    /** 取视图内尚未取过数的行 */
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {
        Pair<Map<String, Set<CellDimMember>>, Map<String, List<String[]>>> memInfoPair = getAllDimensionMembers(viewArea);
        if (memInfoPair != null) {
            // When getAllDimensionMembers returns null no query runs, yet the rows below are still
            // recorded as fetched.
            newOlapQuerySync(viewArea, memInfoPair.p1, memInfoPair.p2).refreshCellData(false);
        }
        // Recording the rows lets later calls for the same view skip them.
        cacheRefreshRows(viewArea);
        cacheSpreadManager();
    }

    /** 取数对象；显示面要另加单元格信息时重写 */
    protected OlapQuerySync newOlapQuerySync(OlapQuerySync.ViewArea viewArea, Map<String, Set<CellDimMember>> alldimensionWithMembers,
                                            Map<String, List<String[]>> rowMemberRelMap) {
        return new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), getView().getPageId(), viewArea,
                getRefreshedRows(), alldimensionWithMembers, rowMemberRelMap, getModelCacheHelper());
    }

    /** 表格模型的缓存：由显示面各自缓存 */
    @Override
    public void cacheSpreadManager() {
    }

    /** 模板表头的缓存 */
    protected void cacheTemplateModel() {
        // Serialised base info is kept under bgtemplate_info.
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
    }

    @Override
    public boolean beginSaveReportData() {
        return doSaveReportData();
    }

    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        this.filterMemberMap = filterMemberMap;
    }

    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        return filterMemberMap;
    }

    /** 表格的控件标识 */
    protected String getSpreadKey() {
        return "report";
    }

    /** 选中单元格 */
    public void cellClick(SpreadSelector selector) {
        setSpreadSelector(selector);
    }

    /** 穿透：报表页面打开穿透的页面，无页面的报表由显示面重写 */
    public void drillthrough(Object param) {
    }

    /** 选中单元格（如 "B2"）的业务规则的页面参数：业务模型、数据集与单元格的维度成员（dimMembers）；不是数据格时为 null */
    public FormShowParameter getFormShowParameter(String position) {
        // The position is split into x and y, and getMemberMapByCell receives them as y first,
        // then x.
        int[] xy = ExcelUtils.pos2xy(position);
        Map<String, String> members = getMemberMapByCell(xy[1], xy[0]);
        if (members == null) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_reportshowbizrule");
        parameter.setCustomParam("bizModel", templateModel.getTemplateBaseInfo().getBizModel());
        parameter.setCustomParam("dataset", templateModel.getTemplateBaseInfo().getDatasetID());
        parameter.setCustomParam("dimMembers", members);
        return parameter;
    }

    /** 不显示空行时，隐藏数据格都没有值的行；显示空行时，再显示这些行（过滤条件隐藏的行除外） */
    public void hideShowEmptyRows(boolean isShow) {
        MultiAreaManager area = getSpreadManager().getAreas().get(0);
        List<Map<String, Set<String>>> filters = resolveFilterMembers(getFilterWithFilterAndCentralized());
        List<Integer> emptyRows = new ArrayList<>(16);
        // Scans only data rows below the header rows, and checks only data columns to the right of
        // the row-dimension columns.
        for (int r = area.getColpartitionDims().size(); r < area.getData().getDataSheet().getRealMaxRows(); r++) {
            // When showing, rows that the filter hides stay hidden; when hiding, every empty row
            // is hidden.
            if (isEmpty(area, r, r, area.getRowpartitionDims().size(), area.getData().getDataSheet().getRealMaxCols() - 1)
                    && !(isShow && isRowFiltered(area, r, filters))) {
                // Adding y_start turns the area-relative row into a sheet row.
                emptyRows.add(area.getAreaRange().getY_start() + r);
            }
        }
        // The display is called only when there are rows to change.
        if (!emptyRows.isEmpty()) {
            getspreadContainer().setRowsVisible(emptyRows, isShow);
        }
    }

    /** 不显示空列时，隐藏数据格都没有值的列；显示空列时，再显示这些列 */
    public void hideShowEmptyCols(boolean isShow) {
        MultiAreaManager area = getSpreadManager().getAreas().get(0);
        List<Integer> emptyCols = new ArrayList<>(16);
        for (int c = area.getRowpartitionDims().size(); c < area.getData().getDataSheet().getRealMaxCols(); c++) {
            // A column counts as empty when every data row below the header rows has no value.
            if (isEmpty(area, area.getColpartitionDims().size(), area.getData().getDataSheet().getRealMaxRows() - 1, c, c)) {
                // Adding x_start turns the area-relative column into a sheet column.
                emptyCols.add(area.getAreaRange().getX_start() + c);
            }
        }
        if (!emptyCols.isEmpty()) {
            getspreadContainer().setColsVisible(emptyCols, isShow);
        }
    }

    /**
     * Bounds are inclusive, and a cell counts as filled only when it exists and its value is
     * non-null, so a missing cell and a null value both count as empty.
     */
    private static boolean isEmpty(MultiAreaManager area, int r0, int r1, int c0, int c1) {
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (area.getData().getDataSheet().getECellNotAdd(r, c) != null && area.getData().getDataSheet().getECellNotAdd(r, c).getValue() != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
