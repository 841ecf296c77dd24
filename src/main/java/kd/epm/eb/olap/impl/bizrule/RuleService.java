/*
 * Loads the rules of a business model from eb_bizruleset and builds one RuleDto per row,
 * optionally narrowed to published rules or to given ids.
 */
package kd.epm.eb.olap.impl.bizrule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleService {

    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    /**
     * 业务模型的规则（eb_bizruleset）
     *
     * @param published 为 true 时只取已发布的
     * @param ruleIds   不为空时只取这些规则
     */
    public List<RuleDto> listRule(Long bizModelId, Boolean published, List<Long> ruleIds) {
        QFilter filter = new QFilter("bizctrlrange", "=", bizModelId);
        // Both null and false add no status filter; false does not restrict the result to
        // unpublished rules.
        if (Boolean.TRUE.equals(published)) {
            filter.and("status", "=", "1");
        }
        // Only null skips the filter; an empty list still adds an "in" condition.
        if (ruleIds != null) {
            filter.and("id", "in", ruleIds);
        }
        List<RuleDto> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("eb_bizruleset", "id,number,name,model,bizctrlrange,dataset,status,formula,leftmembers", filter.toArray())) {
            // Each rule is built with the model cache of its own "model" field.
            rules.add(new RuleDto(rule, ModelCacheContext.getOrCreate(rule.getLong("model"))));
        }
        return rules;
    }
}
