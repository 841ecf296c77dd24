/*
 * Holds a dataset's business model id and its ordered dimension list. The list is stored as
 * passed, so later changes to the caller's list show through getDimensionList.
 */
package kd.epm.eb.common.cache.impl;

import java.util.List;

/**
 * 数据集（eb_dataset）：所属业务模型，维度按多维库中的次序
 */
public class Dataset extends BaseCache {

    private final Long busModelId;
    private final List<Dimension> dimensionList;

    public Dataset(Long id, String number, String name, Long busModelId, List<Dimension> dimensionList) {
        super(id, number, name);
        this.busModelId = busModelId;
        this.dimensionList = dimensionList;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }
}
