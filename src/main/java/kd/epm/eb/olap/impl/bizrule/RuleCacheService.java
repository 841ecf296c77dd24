/*
 * Builds, for a business model, its published rules together with each rule's transitive
 * downstream rules. Rules are loaded through RuleService and turned into a dependency graph by
 * RuleGraphService. Reachability is then computed per node and the result is wrapped in a
 * RuleCacheContext.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleCacheService {

    private static final RuleCacheService INSTANCE = new RuleCacheService();

    public static RuleCacheService getInstance() {
        return INSTANCE;
    }

    /** 业务模型已发布的规则，及每条规则在规则依赖图中的全部下游规则 */
    public RuleCacheContext listRuleFromLocalCache(Long bizModelId) {
        // Passing true keeps only published rules; passing null applies no id filter.
        List<RuleDto> rules = RuleService.getInstance().listRule(bizModelId, true, null);
        MutableGraph<GraphNode> graph = RuleGraphService.getInstance().getDagGraphByBizmodel(rules);
        Map<String, Set<String>> offSuccessorMap = new HashMap<>(16);
        for (GraphNode node : graph.nodes()) {
            // Guava's reachableNodes includes the node itself, so it is filtered out. For A→B→C
            // this yields A:{B,C}, B:{C} and C:{}, keyed by node id as a string.
            offSuccessorMap.put(String.valueOf(node.getNodeId()), Graphs.reachableNodes(graph, node).stream().filter(n -> !n.equals(node))
                    .map(n -> String.valueOf(n.getNodeId())).collect(Collectors.toSet()));
        }
        return new RuleCacheContext(rules, offSuccessorMap);
    }
}
