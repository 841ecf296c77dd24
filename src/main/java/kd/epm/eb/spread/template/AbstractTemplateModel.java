/*
 * Parses a template layout JSON object into the model once, in the constructor. Page dimensions
 * become single-member entries. The areas array becomes one MultiAreaSetting per element, or one
 * built from the whole object when the array is absent. Filter, formula and format objects become
 * insertion-ordered maps. Getters return the live lists and maps, so callers that change them
 * change the model; the constructor leaves the dimension-view map empty.
 */
package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 模板布局的 JSON（eb_templateentity.data）：
 * {"pagedims": {维度: 成员}, "areas": [区域], "filter": {维度: [{"number", "range"}]}, "formulas": {"D4": "SUM(B4:C4)"},
 * "formats": {成员编码: 数字格式}}，
 * 区域见 MultiAreaSetting；动态模板的区域写在顶层（rowdims、coldims、rows、cols）。
 */
public abstract class AbstractTemplateModel implements ITemplateModel {

    private final BgTemplate templateBaseInfo;
    private Long modelId;
    private final List<IPageDimensionEntry> pagemembentry = new ArrayList<>(8);
    private final List<MultiAreaSetting> areaRanges = new ArrayList<>(4);
    private final Map<String, Long> dimensionView = new HashMap<>(16);
    private final Map<String, List<MemberCondition>> filter = new LinkedHashMap<>(4);
    private final Map<String, String> formulas = new LinkedHashMap<>(4);
    private final Map<String, String> formats = new LinkedHashMap<>(4);

    protected AbstractTemplateModel(BgTemplate templateBaseInfo, JSONObject data) {
        this.templateBaseInfo = templateBaseInfo;
        // Copied from the header once; setModelId changes only this model's copy, not the
        // BgTemplate.
        this.modelId = templateBaseInfo.getModelID();
        JSONObject pagedims = data.getJSONObject("pagedims");
        if (pagedims != null) {
            // String.valueOf turns non-string member values into text before they are stored.
            pagedims.forEach((dim, member) -> pagemembentry.add(new PageDimensionEntry(dim, String.valueOf(member))));
        }
        JSONArray areas = data.getJSONArray("areas");
        // With no areas array, the whole layout object describes the single area, as in a dynamic
        // template with top-level row and column keys.
        if (areas == null) {
            areaRanges.add(new MultiAreaSetting(data));
        } else {
            for (int i = 0; i < areas.size(); i++) {
                areaRanges.add(new MultiAreaSetting(areas.getJSONObject(i)));
            }
        }
        JSONObject filterJson = data.getJSONObject("filter");
        if (filterJson != null) {
            filterJson.forEach((dim, conditions) -> filter.put(dim,
                    ((JSONArray) conditions).toJavaList(MemberCondition.class)));
        }
        JSONObject formulaJson = data.getJSONObject("formulas");
        if (formulaJson != null) {
            // Values are kept as text in the order the parsed object yields its keys.
            formulaJson.forEach((pos, formula) -> formulas.put(pos, String.valueOf(formula)));
        }
        JSONObject formatJson = data.getJSONObject("formats");
        if (formatJson != null) {
            formatJson.forEach((member, format) -> formats.put(member, String.valueOf(format)));
        }
    }

    @Override
    public BgTemplate getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    @Override
    public List<IPageDimensionEntry> getPagemembentry() {
        return pagemembentry;
    }

    @Override
    public List<MultiAreaSetting> getAreaRanges() {
        return areaRanges;
    }

    /** 布局中没有隐藏维度 */
    @Override
    public List<IViewPointDimensionEntry> getViewpointmembentry() {
        // Returns a new empty list on each call, so adding to it does not change the model.
        return new ArrayList<>(0);
    }

    /** 表格的起点：（第一个）区域的起点 */
    @Override
    public IPartitionSetting getPartitionSetting() {
        // The lambda reads areaRanges.get(0) only when the setting is used, so it reflects the
        // list at that time.
        return () -> new PartitionInfo(areaRanges.get(0).getAreaRangeStart());
    }

    @Override
    public Map<String, Long> getDimensionView() {
        return dimensionView;
    }

    @Override
    public Map<String, List<MemberCondition>> getFilter() {
        return filter;
    }

    @Override
    public Map<String, String> getFormulas() {
        return formulas;
    }

    @Override
    public Map<String, String> getFormats() {
        return formats;
    }

    /** 页面维度及其成员（第一个为所选成员） */
    private static class PageDimensionEntry implements IPageDimensionEntry {

        private final String dimNumber;
        private final List<IDimensionMember> members = new ArrayList<>(1);

        PageDimensionEntry(String dimNumber, String memberNumber) {
            this.dimNumber = dimNumber;
            members.add(() -> memberNumber);
        }

        @Override
        public IDimension getDimension() {
            return () -> dimNumber;
        }

        @Override
        public List<IDimensionMember> getMembers() {
            return members;
        }
    }
}
