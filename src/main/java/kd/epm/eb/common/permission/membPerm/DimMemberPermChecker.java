/*
 * Checks one member per dimension against combination grants and per-dimension grants. For every
 * dimension group, the members of its dimensions are joined by id in group order and looked up in
 * that group's granted set. Dimensions outside every group are checked one by one through a lookup
 * function, whose results are cached per dimension for the checker's lifetime.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.epm.eb.common.permission.pojo.PermDimGroup;

/**
 * 成员组合权限检查：维度组内的维度须有该成员组合的权限，组外的维度须有各自成员的权限
 */
public class DimMemberPermChecker {

    /** 维度组 -> 已授权的成员组合（成员 id 按组内维度次序以逗号连接）；null 为不受限 */
    private final Map<PermDimGroup, Set<String>> grantedCombinations;
    /** 组外维度 -> 有权限的成员 id（null 为不受限） */
    private final Function<String, Set<Long>> dimPermMembIds;
    /**
     * Memoises dimPermMembIds; computeIfAbsent stores no null result, so unrestricted dimensions
     * are looked up again on each check.
     */
    private final Map<String, Set<Long>> dimPermCache = new HashMap<>(16);

    public DimMemberPermChecker(Map<PermDimGroup, Set<String>> grantedCombinations, Function<String, Set<Long>> dimPermMembIds) {
        this.grantedCombinations = grantedCombinations;
        this.dimPermMembIds = dimPermMembIds;
    }

    /** members：维度编码 -> 成员 */
    public boolean check(Map<String, MemberItem> members) {
        if (grantedCombinations == null) {
            return true;
        }
        Set<String> groupedDims = new HashSet<>(16);
        for (Map.Entry<PermDimGroup, Set<String>> group : grantedCombinations.entrySet()) {
            // E.g. group [Entity, Account] with member ids 101 and 7 yields "101,7", which must be
            // in that group's set.
            StringJoiner combination = new StringJoiner(",");
            for (String dim : group.getKey().getDimNumbers()) {
                MemberItem member = members.get(dim);
                // A group dimension missing from the members fails the whole check.
                if (member == null) {
                    return false;
                }
                combination.add(String.valueOf(member.getId()));
                groupedDims.add(dim);
            }
            if (!group.getValue().contains(combination.toString())) {
                return false;
            }
        }
        for (Map.Entry<String, MemberItem> member : members.entrySet()) {
            if (!groupedDims.contains(member.getKey())) {
                Set<Long> permitted = dimPermCache.computeIfAbsent(member.getKey(), dimPermMembIds);
                if (permitted != null && !permitted.contains(member.getValue().getId())) {
                    return false;
                }
            }
        }
        return true;
    }
}
