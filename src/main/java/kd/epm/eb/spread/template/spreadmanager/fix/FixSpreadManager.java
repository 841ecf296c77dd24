/*
 * Spread model for fixed reports: it reuses EbSpreadManager entirely and only makes
 * getMultiAreaManager return the area list itself instead of an empty one.
 */
package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.List;

import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/**
 * 固定报表的表格模型：若干数据区域，页为各区域的单元格
 */
public class FixSpreadManager extends EbSpreadManager {

    private static final long serialVersionUID = 1L;

    public FixSpreadManager(List<MultiAreaManager> areas, ITemplateModel templateModel) {
        super(areas, templateModel);
    }

    @Override
    public List<MultiAreaManager> getMultiAreaManager() {
        return areas;
    }
}
