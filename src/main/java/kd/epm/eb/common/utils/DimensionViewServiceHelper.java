/*
 * Resolves the view id of a dimension, either from a per-report map or, when a cache lookup
 * misses, from the dataset's business model in the model cache.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * 维度视图
 */
public class DimensionViewServiceHelper {

    /** 报表中维度的视图：各区域共用报表的维度视图 */
    public static Long getViewId(Map<String, Long> dimViews, String dimNumber, String areaIndex) {
        // A null map gives null, and so does a dimension that is not in the map.
        return dimViews == null ? null : dimViews.get(dimNumber);
    }

    /** viewCache 中没有该维度时，取数据集的业务模型中该维度的视图 */
    public static Long getViewId(Map<String, Long> viewCache, long datasetId, String dimNumber, String areaIndex) {
        // containsKey lets a cached null count as an answer, so no query runs for it.
        if (viewCache.containsKey(dimNumber)) {
            return viewCache.get(dimNumber);
        }
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "model, businessmodel", new QFilter("id", "=", datasetId).toArray());
        // The view found here is not put into viewCache, so callers who want it reused must store
        // it themselves. A missing dataset row gives null.
        return dataset == null ? null : ModelCacheContext.getOrCreate(dataset.getLong("model"))
                .getViewsByBusModel(dataset.getLong("businessmodel")).get(dimNumber);
    }
}
