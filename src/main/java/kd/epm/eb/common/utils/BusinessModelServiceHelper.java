/*
 * Finds business model ids in eb_businessmodel, either by owning model or by a view used in the
 * viewentry entry. Both paths go through one helper that runs the query and collects the id
 * column.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务模型（eb_businessmodel：model，分录 viewentry：dimension、view）
 */
public class BusinessModelServiceHelper {

    /**
     * Builds a new stateless helper on each call.
     */
    public static BusinessModelServiceHelper getInstance() {
        return new BusinessModelServiceHelper();
    }

    public List<Long> getBusModelIdsByModelId(Long modelId) {
        return ids(new QFilter("model", "=", modelId));
    }

    /** 使用该视图的业务模型，视图为空时没有 */
    public List<Long> getBusModelIdsByViewId(Long viewId) {
        // IDUtils.isNull treats both null and 0 as no view, so no query runs in either case.
        return IDUtils.isNull(viewId) ? new ArrayList<>() : ids(new QFilter("viewentry.view", "=", viewId));
    }

    /**
     * Returns an empty list when nothing matches.
     */
    private List<Long> ids(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
