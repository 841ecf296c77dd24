// Stand-in for the OLAP engine's rule check: the store computes rules on leaves; a rule whose left side holds
// non-leaf members goes to the algo engine.
package kd.epm.eb.olap.service;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.enums.CheckResult;

public class CheckRuleSimpleUtils {

    public static CheckResult check(IModelCacheHelper modelCache, RuleDto ruleDto) {
        return ruleDto.getLeafFeature() == LeafFeature.NOTLEAF ? CheckResult.AlgoCalc : CheckResult.OlapCalc;
    }
}
