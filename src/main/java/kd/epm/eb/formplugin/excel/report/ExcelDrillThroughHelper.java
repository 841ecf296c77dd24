/*
 * Builds a one-cell template for drilling into a selected data cell. The constructor finds the
 * area holding the selection and captures that cell's members, its row members and the area's
 * column dimensions. transformRowDimIntoPageDim writes a JSON layout in which the page dimensions
 * plus the row members become page dimensions, and a single column carries the cell's column
 * members. collect wraps that layout in a new template model sharing the source's base info, model
 * id and dimension views, so it must follow the transform.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 穿透：选中的数据格所在行的行维度成员转为页面维度，得到只有此格的模板；默认成员为此格的行列成员
 */
public class ExcelDrillThroughHelper {

    private final ITemplateModel templateModel;
    private final Map<String, String> rowMembers;
    private final Map<String, String> defaultMember;
    private final List<String> coldims;
    private final JSONObject data = new JSONObject();

    public ExcelDrillThroughHelper(SpreadSelector selector, IEbSpreadManager spreadManager, ITemplateModel templateModel) {
        this.templateModel = templateModel;
        for (MultiAreaManager area : spreadManager.getAreas()) {
            // Sheet coordinates are made relative to each area, and the first area whose
            // getCellMembers returns non-null wins.
            int r = selector.getStartRow() - area.getAreaRange().getY_start();
            Map<String, String> members = area.getCellMembers(r, selector.getStartCol() - area.getAreaRange().getX_start());
            if (members != null) {
                defaultMember = members;
                rowMembers = area.getRowMembers(r);
                coldims = area.getColpartitionDims();
                return;
            }
        }
        // Reached only when no area maps the selection to a data cell.
        throw new KDBizException(ResManager.loadKDString("请选择报表的数据单元格。", "ExcelDrillThroughHelper_0", "epm-eb-formplugin"));
    }

    /**
     * Returns the helper itself, not a template, so calls can be chained.
     */
    public ExcelDrillThroughHelper getTemplateModel() {
        return this;
    }

    /** 页面维度：模板的页面维度，及行维度（取此格的行成员）；列维度取此格的列成员 */
    public ExcelDrillThroughHelper transformRowDimIntoPageDim() {
        Map<String, String> pagedims = new LinkedHashMap<>(16);
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            // Only the first member of each page-dimension entry is taken.
            pagedims.put(entry.getDimension().getNumber(), entry.getMembers().get(0).getNumber());
        }
        // Added after the page entries, so a dimension present in both takes the cell's row
        // member.
        pagedims.putAll(rowMembers);
        List<String> col = new ArrayList<>(coldims.size());
        // The single column lists the cell's member for each column dimension, in the area's
        // column-dimension order.
        coldims.forEach(dim -> col.add(defaultMember.get(dim)));
        data.put("pagedims", pagedims);
        data.put("rowdims", new ArrayList<>(0));
        data.put("coldims", coldims);
        data.put("cols", Collections.singletonList(col));
        data.put("rows", new ArrayList<>(0));
        return this;
    }

    public ITemplateModel collect() {
        ITemplateModel model = new DefaultTemplateModel(templateModel.getTemplateBaseInfo(), data);
        model.setModelId(templateModel.getModelId());
        model.getDimensionView().putAll(templateModel.getDimensionView());
        return model;
    }

    public Map<String, String> getDefaultMember() {
        return defaultMember;
    }
}
