// Stand-in for the OLAP engine's report service: checks that the business rules of a business model and the templates they are bound to agree.
package kd.epm.eb.olap.service;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OlapReportService {

    private static final OlapReportService INSTANCE = new OlapReportService();

    public static OlapReportService getInstance() {
        return INSTANCE;
    }

    /** A rule of the business model (eb_bizruleset) bound (eb_rulerelation) to a template that is gone: refused. */
    public void checkBindRuleToTemplate(Long bizModelId, Object option) {
        for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset", "id, number", new QFilter("bizctrlrange", "=", bizModelId).toArray())) {
            Set<Long> templateIds = QueryServiceHelper.query("eb_rulerelation", "template", new QFilter("rule", "=", rule.getLong("id")).toArray())
                    .stream().map(r -> r.getLong("template")).collect(Collectors.toSet());
            if (QueryServiceHelper.query("eb_templateentity", "id", new QFilter("id", "in", templateIds).toArray()).size() < templateIds.size()) {
                throw new KDBizException(ResManager.loadResFormat("业务规则“%1”绑定的模板已不存在。", "OlapReportService_0", "epm-eb-formplugin", rule.getString("number")));
            }
        }
    }
}
