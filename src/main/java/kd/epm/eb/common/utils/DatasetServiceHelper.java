/*
 * Looks up datasets in eb_dataset: dataset ids by business model, the business model of a dataset,
 * and the dataset object itself from the owning model's cache.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;

/**
 * 数据集（eb_dataset：model、businessmodel，分录 dimentry：dimension）
 */
public class DatasetServiceHelper {

    /**
     * Stateless singleton; the static methods need no instance.
     */
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /** 数据集（体系缓存中的），没有时为 null */
    public Dataset getDataSet(Long dataSetId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", dataSetId).toArray());
        // The row only supplies the model id, which is used to reach that model's cache, and the
        // cache returns the dataset.
        return row == null ? null : ModelCacheContext.getOrCreate(row.getLong("model")).getDataset(dataSetId);
    }

    public static Collection<Long> getDataSetIdByBusModelIds(Set<Long> busModelIds) {
        List<Long> ids = new ArrayList<>();
        // Each dataset whose business model is in busModelIds adds its id; with no match the list
        // is empty.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id", new QFilter("businessmodel", "in", busModelIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** 数据集所属业务模型，没有时为 0 */
    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter("id", "=", datasetId).toArray());
        // Because the missing case returns 0 rather than null, callers can still detect it with
        // IDUtils.isNull.
        return row == null ? 0L : row.getLong("businessmodel");
    }
}
