package kd.epm.eb.common.permission;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员权限：当前用户在体系、业务模型中的写权限（见 DimMembPermHelper，体系管理员不受限）
 */
public class MemberPermCacheServiceHelper {

    /** user、option 为 null：当前用户 */
    public static IMemberPermCache build(Object user, Long modelId, Long bizModelId, Object option) {
        return (dimNumber, memberNumber, viewId) -> {
            java.util.Set<String> numbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModelId, viewId, DimMembPermType.WRITE, true);
            return numbers == null || numbers.contains(memberNumber);
        };
    }
}
