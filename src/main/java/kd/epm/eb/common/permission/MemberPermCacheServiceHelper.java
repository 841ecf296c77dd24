/*
 * Builds a write-permission check on dimension members for one user, querying each dimension and
 * view at most once per built checker.
 */
package kd.epm.eb.common.permission;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 维度成员权限：一个用户（默认当前用户）在体系、业务模型中的写权限（见 DimMembPermHelper，体系管理员不受限）
 */
public class MemberPermCacheServiceHelper {

    /** user：用户 id，为 null 时当前用户；每个（维度、视图）的有权成员只查一次 */
    public static IMemberPermCache build(Object user, Long modelId, Long bizModelId, Object option) {
        // The user is fixed when the checker is built, so a checker built for the current user
        // keeps that id afterwards.
        Long userId = user == null ? RequestContext.get().getCurrUserId() : IDUtils.toLong(user);
        Map<List<Object>, Set<String>> permNumbers = new HashMap<>(16);
        return (dimNumber, memberNumber, viewId) -> {
            List<Object> key = Arrays.asList(dimNumber, viewId);
            Set<String> numbers;
            // Uses containsKey rather than a null test, so a cached null, meaning unrestricted, is
            // also reused without querying again.
            if (permNumbers.containsKey(key)) {
                numbers = permNumbers.get(key);
            } else {
                numbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModelId, viewId, DimMembPermType.WRITE, true, userId);
                permNumbers.put(key, numbers);
            }
            // A null set means unrestricted, so every member passes.
            return numbers == null || numbers.contains(memberNumber);
        };
    }
}
