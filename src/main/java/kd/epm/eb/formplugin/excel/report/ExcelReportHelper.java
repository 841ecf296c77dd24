/*
 * Serves two Excel lookups for report cells. getBizRuleObjByDimMembs reads the cell's custom
 * parameters from a show parameter and keeps the model's listed business rules that share the
 * cell's dataset and whose left side covers the cell's members. getSolutionDimMembers walks the
 * template's page dimensions, then the column dimensions of each area. For each dimension it
 * resolves the member name through the model cache in addMember, giving an ordered list for an ad
 * hoc query.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelReportShowBizRuleBo;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * Excel 中报表单元格的业务规则与穿透的多维查询方案
 */
public class ExcelReportHelper {

    /** 单元格（页面参数 bizModel、dataset、dimMembers）的业务规则：同一数据集、左式各维度都含此格成员的已发布规则；没有时为 null */
    public ExcelReportShowBizRuleBo getBizRuleObjByDimMembs(FormShowParameter formShowParameter) {
        if (formShowParameter == null) {
            return null;
        }
        // The dataset parameter must be present, because the filter calls equals on it for every
        // listed rule.
        Long dataset = formShowParameter.getCustomParam("dataset");
        Map<String, String> dimMembers = formShowParameter.getCustomParam("dimMembers");
        // A rule matches only when every left-side dimension's member collection contains the
        // cell's member for that dimension. For example, left members {Account: [A1, A2]} match
        // dimMembers {Account: A1, Entity: E1}. A left-side dimension missing from dimMembers
        // looks up null and fails unless its collection contains null. A rule with no left members
        // matches any cell of the dataset, since allMatch is true on an empty stream.
        List<RuleDto> rules = RuleService.getInstance().listRule(formShowParameter.getCustomParam("bizModel"), true, null)
                .stream().filter(rule -> dataset.equals(rule.getDataSetId()) && rule.getLeftMembers().entrySet()
                        .stream().allMatch(e -> e.getValue().contains(dimMembers.get(e.getKey())))).collect(Collectors.toList());
        // No match is reported as null, not as an empty holder.
        return rules.isEmpty() ? null : new ExcelReportShowBizRuleBo(rules);
    }

    /** 模板的多维查询方案：页面维度（成员取 dimMembers，否则模板上的成员）与列维度（成员取 dimMembers） */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(ITemplateModel templateModel, Map<String, String> dimMembers,
                                                              IModelCacheHelper modelCacheHelper) {
        List<AdHocSolutionDimMember> members = new ArrayList<>(16);
        // Page dimensions come first in template order, then column dimensions area by area, so
        // the list order follows the template.
        for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
            String dim = entry.getDimension().getNumber();
            // The cell's member wins; otherwise the first member configured on the page entry is
            // used. getOrDefault evaluates that default eagerly, so every page entry needs at
            // least one member even when dimMembers covers it.
            addMember(members, dim, dimMembers.getOrDefault(dim, entry.getMembers().get(0).getNumber()), "page", templateModel, modelCacheHelper);
        }
        for (MultiAreaSetting area : templateModel.getAreaRanges()) {
            // Column dimensions have no template fallback: a dimension missing from dimMembers is
            // added with a null member number. A dimension that appears in more than one area is
            // added once per area.
            for (String dim : area.getColdims()) {
                addMember(members, dim, dimMembers.get(dim), "col", templateModel, modelCacheHelper);
            }
        }
        return members;
    }

    private void addMember(List<AdHocSolutionDimMember> members, String dim, String number, String location,
                           ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        // The member is looked up in the view the template uses for that dimension; when the cache
        // returns none, the entry is still added, with a null name.
        Member member = modelCacheHelper.getMember(dim, templateModel.getDimensionView().get(dim), number);
        members.add(new AdHocSolutionDimMember(dim, number, member == null ? null : member.getName(), location));
    }
}
