/*
 * Serializable holder for the business rules that match one selected Excel cell, built by
 * ExcelReportHelper.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Excel 中选中单元格的业务规则：左式包含该格的已发布规则
 */
public class ExcelReportShowBizRuleBo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The list passed in is kept as is; ExcelReportHelper builds this holder only for a non-empty
     * list.
     */
    private final List<RuleDto> bizRules;

    public ExcelReportShowBizRuleBo(List<RuleDto> bizRules) {
        this.bizRules = bizRules;
    }

    public List<RuleDto> getBizRules() {
        return bizRules;
    }
}
