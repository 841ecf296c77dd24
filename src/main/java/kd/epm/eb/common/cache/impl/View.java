/*
 * Holds a dimension view's id, number, name, owning dimension id and parent view id, as the model
 * cache reads them from t_eb_dimensionview. NoViewDimNums is a plain HashSet of dimension numbers,
 * matched by exact, case-sensitive text.
 */
package kd.epm.eb.common.cache.impl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 维度视图（t_eb_dimensionview）；parentId 为 0 的是根视图
 */
public class View extends BaseCache {

    /** 没有视图的维度：规则未指定成员时取全部成员 */
    public static final Set<String> NoViewDimNums = new HashSet<>(Arrays.asList("BudgetPeriod", "Version", "DataType", "Currency",
            "Metric", "ChangeType", "AuditTrail"));

    private final Long dimensionId;
    private final Long parentId;

    public View(Long id, String number, String name, Long dimensionId, Long parentId) {
        super(id, number, name);
        this.dimensionId = dimensionId;
        this.parentId = parentId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getParentId() {
        return parentId;
    }
}
