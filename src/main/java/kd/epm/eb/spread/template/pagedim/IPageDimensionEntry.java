/*
 * PageViewPanelDraw uses the first member when no default is given.
 */
package kd.epm.eb.spread.template.pagedim;

import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/**
 * 页面维度：维度与成员（第一个为所选成员）
 */
public interface IPageDimensionEntry {

    IDimension getDimension();

    List<IDimensionMember> getMembers();
}
