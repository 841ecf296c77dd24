/*
 * Read access to a parsed budget template for building reports. AbstractTemplateModel implements
 * it from the layout JSON. The model id is the only value with a setter here, though the returned
 * maps and lists may be live.
 */
package kd.epm.eb.spread.template;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 预算模板：表头、页面维度、数据区域、维度视图、过滤条件与公式
 */
public interface ITemplateModel {

    BgTemplate getTemplateBaseInfo();

    Long getModelId();

    void setModelId(Long modelId);

    List<IPageDimensionEntry> getPagemembentry();

    /** 数据区域：动态模板为一个从 A1 起的区域 */
    List<MultiAreaSetting> getAreaRanges();

    /** 模板的隐藏维度 */
    List<IViewPointDimensionEntry> getViewpointmembentry();

    /** 动态模板的行列设置 */
    IPartitionSetting getPartitionSetting();

    /** 维度编码 -> 视图 id */
    Map<String, Long> getDimensionView();

    /** 同 getDimensionView */
    default Map<String, Long> getDimemsionViews() {
        // Delegates to getDimensionView, so both names return the same map.
        return getDimensionView();
    }

    /** 模板的过滤条件：维度编码 -> 成员条件 */
    Map<String, List<MemberCondition>> getFilter();

    /** 公式："D4" -> "SUM(B4:C4)" */
    Map<String, String> getFormulas();

    /** 数据格的数字格式：行或列上的成员编码 -> 格式，如 "#,##0.00" */
    Map<String, String> getFormats();
}
