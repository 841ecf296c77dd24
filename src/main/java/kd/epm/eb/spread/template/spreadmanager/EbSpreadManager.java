/*
 * Serializable model of a dynamic report, built from a list of area managers and a template model.
 * The constructor takes the dimension views, business model id, model id and formulas from the
 * template, and PageViewPanelDraw later fills the page-dimension map through getPageViewDims. Most
 * row and column queries go to the first area, so the area list must not be empty for them.
 * getEbook gives a view over each area's data sheet, and getMultiAreaManager is empty here and is
 * overridden by FixSpreadManager.
 */
package kd.epm.eb.spread.template.spreadmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 动态报表的表格模型：一个区域，其单元格页即报表的页
 */
public class EbSpreadManager implements IEbSpreadManager, Serializable {

    private static final long serialVersionUID = 1L;

    protected final List<MultiAreaManager> areas;
    /**
     * LinkedHashMap keeps page dimensions in the order they were put.
     */
    private final Map<String, PageViewDimMember> pageViewDims = new LinkedHashMap<>(8);
    private final Map<String, Map<String, String>> formulaMap = new HashMap<>(8);
    private final Map<String, Long> dimemsionViews;
    private final Long busModelid;
    /**
     * getIndentcells returns this map itself, so callers fill it in place.
     */
    private final Map<Integer, List<ECell>> indentcells = new HashMap<>(2);
    private final Long modelId;

    public EbSpreadManager(List<MultiAreaManager> areas, ITemplateModel templateModel) {
        this.areas = areas;
        this.dimemsionViews = templateModel.getDimemsionViews();
        this.busModelid = templateModel.getTemplateBaseInfo().getBizModel();
        this.modelId = templateModel.getModelId();
        // A position p is stored under "p:p", so single cells use the same range form as the other
        // keys of the formula map.
        templateModel.getFormulas().forEach((pos, formula) ->
                formulaMap.put(pos + ":" + pos, Collections.singletonMap("formula", formula)));
    }

    @Override
    public IEBook getEbook() {
        // A new sheet list is built on each call from each area's current data sheet; book index i
        // is area i.
        List<ISheet> sheets = new ArrayList<>(areas.size());
        areas.forEach(area -> sheets.add(area.getData().getDataSheet()));
        return new IEBook() {
            @Override
            public ISheet getSheet(int index) {
                return sheets.get(index);
            }

            @Override
            public Iterator<ISheet> iterator() {
                return sheets.iterator();
            }
        };
    }

    @Override
    public Map<String, PageViewDimMember> getPageViewDims() {
        return pageViewDims;
    }

    @Override
    public Map<String, Map<String, String>> getFormulaMap() {
        return formulaMap;
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return new ArrayList<>(0);
    }

    @Override
    public boolean isHasFloat() {
        // -1 from getFloatonWhere means no float, so any other value in any area makes the report
        // floating.
        return areas.stream().anyMatch(area -> area.getFloatonWhere() != -1);
    }

    @Override
    public Map<String, Long> getDimemsionViews() {
        return dimemsionViews;
    }

    @Override
    public Long getBusModelid() {
        return busModelid;
    }

    @Override
    public List<MultiAreaManager> getAreas() {
        return areas;
    }

    @Override
    public String getDeleteSepar() {
        return "_";
    }

    @Override
    public List<String> getToDeleteData() {
        // Only the first area's cells are returned; with an empty area list, get(0) throws
        // IndexOutOfBoundsException.
        return areas.get(0).getToDeleteData();
    }

    @Override
    public Map<String, Integer> getMetricDatatypeMap() {
        // Built anew on each call: each member in the report's Metric view that has a data type
        // maps its number to that type converted with Integer.valueOf. With no Metric dimension in
        // the model cache, the map stays empty.
        Map<String, Integer> types = new HashMap<>(16);
        String metric = SysDimensionEnum.Metric.getNumber();
        Dimension dimension = ModelCacheContext.getOrCreate(modelId).getDimension(metric);
        if (dimension != null) {
            dimension.getMembers(dimemsionViews.get(metric)).stream().filter(m -> m.getDatatype() != null)
                    .forEach(m -> types.put(m.getNumber(), Integer.valueOf(m.getDatatype())));
        }
        return types;
    }

    /** 行维度（动态报表：其区域的） */
    public List<String> getRowpartitionDims() {
        return areas.get(0).getRowpartitionDims();
    }

    @Override
    public List<List<CellDimMember>> getRowpartitionDimMems() {
        MultiAreaManager area = areas.get(0);
        List<List<CellDimMember>> mems = new ArrayList<>(16);
        // One entry is made per sheet row up to getRealMaxRows. The first rows, as many as there
        // are column dimensions, hold the column-member headers and get null instead of a list.
        // Example: two column dimensions and five rows give [null, null, r2, r3, r4].
        for (int r = 0; r < area.getData().getDataSheet().getRealMaxRows(); r++) {
            List<CellDimMember> row = new ArrayList<>(4);
            // Members keep the iteration order of the map from getRowMembers.
            area.getRowMembers(r).forEach((dim, member) -> row.add(new CellDimMember(dim, member)));
            mems.add(r < area.getColpartitionDims().size() ? null : row);
        }
        return mems;
    }

    @Override
    public Map<Integer, List<ECell>> getIndentcells() {
        return indentcells;
    }

    public List<String> getColpartitionDims() {
        return areas.get(0).getColpartitionDims();
    }

    /** 表格第 row 行的行维度成员（区域从 A1 起） */
    public Map<String, CellDimMember> getRowpartitionDimMemsByRow(int row) {
        return areas.get(0).getRowpartitionDimMemsByRow(row);
    }

    /** 表格第 col 列的列维度成员 */
    public Map<String, CellDimMember> getColpartitionDimMemsByCol(int col) {
        return areas.get(0).getColpartitionDimMemsByCol(col);
    }
}
