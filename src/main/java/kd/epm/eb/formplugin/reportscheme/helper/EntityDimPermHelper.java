/*
 * Returns the organizations the current user may write, by asking the dimension-member permission
 * helper for the entity dimension.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 组织维的数据权限
 */
public class EntityDimPermHelper {

    /** 当前用户可编制（写）的组织；null 为不受限 */
    public Set<Long> getHasPermOrgIdSet(Long modelId, Long bizModelId, Long entityViewId) {
        return DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, entityViewId,
                DimMembPermType.WRITE, true);
    }
}
