/*
 * Recomputes published business rules when cells change, and lets each recomputation's own changes
 * trigger further rules. The public entry resolves the business model for the data set and loads
 * its published rules once. It then hands off to a recursive walk that shares one identity-keyed
 * cache of parsed right-hand references and one set of rule ids on the current chain. For each
 * rule, the walk collects the left-hand cells that read a changed cell, recalculates the rule over
 * that range, and recurses on the cells that actually changed.
 */
package kd.epm.eb.business.bizrule;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * 变动驱动：重算读取了变动单元格的已发布规则，其变动再驱动下游
 */
public class RuleExecutionService {

    private static final RuleExecutionService INSTANCE = new RuleExecutionService();

    public static RuleExecutionService getInstance() {
        return INSTANCE;
    }

    /**
     * The rule list and the reference cache are built once here and reused at every level of the
     * recursion, so a rule's right side is parsed at most once per call.
     */
    public void executeRuleChain(Object ctx, Long dataSetId, Long modelId, List<BGCell> changeCells, String execType) {
        Long bizModelId = ModelCacheContext.getOrCreate(modelId).getBusModelByDataSet(dataSetId);
        executeRuleChain(dataSetId, modelId, RuleService.getInstance().listRule(bizModelId, true, null), new IdentityHashMap<>(16),
                changeCells, new HashSet<>());
    }

    /**
     * rules：业务模型已发布的规则；rightRefs：已解析的规则右式的成员引用（每条规则只解析一次）；
     * path：本链上已在重算的规则，不再重算（读取自身或成环的规则不会无限重算）
     */
    private void executeRuleChain(Long dataSetId, Long modelId, List<RuleDto> rules, Map<RuleDto, List<Map<String, String>>> rightRefs,
                                  List<BGCell> changeCells, Set<Long> path) {
        for (RuleDto rule : rules) {
            // Rules on other data sets are skipped, and so is any rule already being recalculated
            // higher up the chain; this stops a self-reading or cyclic rule from recursing without
            // end.
            if (!dataSetId.equals(rule.getDataSetId()) || path.contains(rule.getId())) {
                continue;
            }
            // The cache is keyed by object identity, which works because every level iterates the
            // same RuleDto instances from the shared list.
            List<Map<String, String>> refs = rightRefs.computeIfAbsent(rule, RuleGraphService.getInstance()::getRightRefs);
            // Maps each dimension number to member numbers, merged over all references and changed
            // cells, and is passed as the calculation scope.
            Map<String, Set<String>> range = new HashMap<>(16);
            for (Map<String, String> ref : refs) {
                // 读取自身左式的引用不驱动自身，规则读取的其他单元格照常驱动
                if (RuleGraphService.getInstance().reads(Collections.singletonList(ref), rule, rule)) {
                    continue;
                }
                for (BGCell cell : changeCells) {
                    addReadingCells(rule, ref, cell, range);
                }
            }
            // Stays empty when no changed cell matches any reference, and then the rule is not
            // run.
            if (!range.isEmpty()) {
                CalcBizTemplate calc = CalcBizTemplate.newInstance();
                // The calculation must return the cells it changed, because they become the change
                // set for the next level.
                calc.setReturnChangeData(true);
                List<BGCell> changed = calc.doService(new AlgoCalcRequest(modelId, dataSetId, range, Collections.singletonList(rule)));
                if (!changed.isEmpty()) {
                    // The id is held only around the recursive call, so path is just the current
                    // chain: a rule may run again on a sibling branch but not beneath itself.
                    // Example: A's changes are read by B, and B's changes are read by A; while B's
                    // level runs, A is in path and is skipped.
                    path.add(rule.getId());
                    executeRuleChain(dataSetId, modelId, rules, rightRefs, changed, path);
                    path.remove(rule.getId());
                }
            }
        }
    }

    /** 经引用 ref 读取 cell 的左式单元格：引用的维度取规则左式成员，其余维度取 cell 的成员 */
    private static void addReadingCells(RuleDto rule, Map<String, String> ref, BGCell cell, Map<String, Set<String>> range) {
        // Builds one candidate cell per dimension and returns without touching range as soon as a
        // dimension rules the cell out. Example: the cell is {Account A1, Entity E1}, the ref is
        // {Account A1} and the left side is {Account {P1,P2}}; then Account matches and yields
        // {P1,P2}, and Entity, absent from both, yields {E1}.
        Map<String, Set<String>> cells = new HashMap<>(16);
        for (Map.Entry<String, String> member : cell.getMembers().entrySet()) {
            Set<String> left = rule.getLeftMembers().get(member.getKey());
            String read = ref.get(member.getKey());
            // A dimension named by the reference must carry exactly the referenced member.
            // Otherwise the cell's member must be among the rule's left members whenever the left
            // side restricts that dimension.
            if (read != null ? !read.equals(member.getValue()) : left != null && !left.contains(member.getValue())) {
                return;
            }
            cells.put(member.getKey(), read != null && left != null ? left : Collections.singleton(member.getValue()));
        }
        // Merging per dimension widens range to the cross product of all collected members, not
        // just the individual matched cells.
        cells.forEach((dim, members) -> range.computeIfAbsent(dim, k -> new HashSet<>()).addAll(members));
    }
}
