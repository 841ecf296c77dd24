/*
 * Reads eb_rulerelation to find, for each given rule in a model, the set of templates linked to
 * it.
 */
package kd.epm.eb.business.bizrule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 规则与模板的关联（eb_rulerelation：model、rule、template）
 */
public class RuleRelationService {

    private static final RuleRelationService INSTANCE = new RuleRelationService();

    public static RuleRelationService getInstance() {
        return INSTANCE;
    }

    /** 规则 id -> 使用它的模板 id */
    public Map<Long, Set<Long>> listTemplateIdByRule(Long modelId, Set<Long> ruleIds) {
        Map<Long, Set<Long>> templates = new HashMap<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("rule", "in", ruleIds);
        for (DynamicObject row : QueryServiceHelper.query("eb_rulerelation", "rule,template", filter.toArray())) {
            // A rule with no relation row gets no key at all, so callers get null from the map
            // rather than an empty set.
            templates.computeIfAbsent(row.getLong("rule"), k -> new HashSet<>()).add(row.getLong("template"));
        }
        return templates;
    }
}
