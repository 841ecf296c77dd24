/*
 * Fixes a model id and an ordered dimension list; the constructor copies the list, so later
 * changes to the caller's list don't affect the group.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限维度组：体系中按成员组合授权的一组维度，成员组合按组内维度次序
 */
public class PermDimGroup {

    private final Long modelId;
    private final List<String> dimNumbers;

    public PermDimGroup(Long modelId, List<String> dimNumbers) {
        this.modelId = modelId;
        this.dimNumbers = new ArrayList<>(dimNumbers);
    }

    public Long getModelId() {
        return modelId;
    }

    public List<String> getDimNumbers() {
        return dimNumbers;
    }
}
