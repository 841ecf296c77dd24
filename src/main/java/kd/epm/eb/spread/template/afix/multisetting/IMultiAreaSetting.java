package kd.epm.eb.spread.template.afix.multisetting;

import java.util.List;

import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * 固定模板的一个数据区域的设置
 */
public interface IMultiAreaSetting {

    /** 区域的隐藏维度 */
    List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    /** 区域的起点，如 "B2" */
    String getAreaRangeStart();
}
