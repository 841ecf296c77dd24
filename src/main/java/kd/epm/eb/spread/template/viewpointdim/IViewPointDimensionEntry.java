/*
 * Pairs a hidden dimension with one member; MultiAreaSetting returns none of these.
 */
package kd.epm.eb.spread.template.viewpointdim;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 模板的隐藏维度（视点维度）及其成员
 */
public interface IViewPointDimensionEntry {

    IDimension getDimension();

    IDimensionMember getMember();
}
