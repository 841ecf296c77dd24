/*
 * Builds a directed graph of dependencies between business rules. There is one node per rule, and
 * an edge from one rule to another means the first must run before the second. A rule depends on
 * another when the right side of its formula reads cells written by the other rule's left side.
 * Edges that would close a cycle are left out, so the result is acyclic. getZeroNodes then gives
 * the rules with no upstream rule.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.graph.GraphBuilder;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;

/**
 * 规则依赖图：规则的右式读取另一规则左式的单元格时，另一规则指向它（先于它执行）
 */
public class RuleGraphService {

    private static final RuleGraphService INSTANCE = new RuleGraphService();

    public static RuleGraphService getInstance() {
        return INSTANCE;
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(Long bizModelId) {
        return getDagGraphByBizmodel(RuleService.getInstance().listRule(bizModelId, true, null));
    }

    public MutableGraph<GraphNode> getDagGraphByBizmodel(List<RuleDto> rules) {
        // Every rule is added as a node first, so rules with no dependencies still appear in the
        // graph.
        MutableGraph<GraphNode> graph = GraphBuilder.directed().build();
        rules.forEach(rule -> graph.addNode(node(rule)));
        // 每条规则的右式只解析一次
        Map<RuleDto, List<Map<String, String>>> rightRefs = new IdentityHashMap<>(16);
        for (RuleDto rule : rules) {
            for (RuleDto from : rules) {
                // 成环的依赖不加入
                if (from != rule && reads(rightRefs.computeIfAbsent(rule, this::getRightRefs), rule, from)
                        && !Graphs.reachableNodes(graph, node(rule)).contains(node(from))) {
                    graph.putEdge(node(from), node(rule));
                }
            }
        }
        return graph;
    }

    /** 没有上游的节点 */
    public Set<GraphNode> getZeroNodes(MutableGraph<GraphNode> graph) {
        // Zero in-degree means no other rule has to run before this one.
        return graph.nodes().stream().filter(n -> graph.inDegree(n) == 0).collect(Collectors.toSet());
    }

    /** 规则右式的成员引用（维度编码 -> 成员编码） */
    public List<Map<String, String>> getRightRefs(RuleDto rule) {
        Parse2RPN parse2RPN = new Parse2RPN(rule.getFormulaString());
        parse2RPN.parse();
        List<Map<String, String>> refs = new ArrayList<>();
        ((BinaryExpr) parse2RPN.getExpr()).getRight().collectRefs(refs);
        return refs;
    }

    /** rule 的右式（其成员引用为 rightRefs，见 getRightRefs）是否读取 from 左式的单元格：引用的维度取引用的成员，其余维度取 rule 的左式成员 */
    boolean reads(List<Map<String, String>> rightRefs, RuleDto rule, RuleDto from) {
        // Each dimension on from's left side must match. If the reference names the dimension,
        // from must contain that member. Otherwise rule's own left members for that dimension must
        // overlap from's. Example: from's left is Account:[A], Entity:[E1,E2], a reference is
        // {Account:A}, and rule's left Entity is [E1], so both dimensions match and rule reads
        // from. If rule's left lacks the dimension, from's values are compared with themselves,
        // which matches whenever they are non-empty.
        return rightRefs.stream().anyMatch(ref -> from.getLeftMembers().entrySet().stream().allMatch(e -> ref.containsKey(e.getKey())
                ? e.getValue().contains(ref.get(e.getKey()))
                : !Collections.disjoint(e.getValue(), rule.getLeftMembers().getOrDefault(e.getKey(), e.getValue()))));
    }

    private static GraphNode node(RuleDto rule) {
        return new GraphNode(rule.getId(), rule.getNumber(), rule.getName());
    }
}
