/*
 * Gets the model's cache from ModelCacheContext and returns the members within the requested range
 * around a root member in a view, using the cache's ranged getMember lookup.
 */
package kd.epm.eb.common.cache.threadlocal;

import java.util.List;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 线程内的体系缓存取数
 */
public class EpmThreadLocalUtils {

    /** 视图中根成员的范围（RangeEnum 的 index）内的成员 */
    public static List<Member> getMemberRange(Long modelId, String dimNumber, Long viewId, String rootNumber, int rangeIndex) {
        return ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, viewId, rootNumber, rangeIndex);
    }
}
