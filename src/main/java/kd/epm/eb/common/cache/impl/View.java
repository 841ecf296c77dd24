package kd.epm.eb.common.cache.impl;

/**
 * 维度视图（t_eb_dimensionview）；parentId 为 0 的是根视图
 */
public class View extends BaseCache {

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
