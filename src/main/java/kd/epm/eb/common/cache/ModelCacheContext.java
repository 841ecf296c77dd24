/*
 * Per-thread cache of model helpers: getOrCreate builds a ModelCacheHelper for a model on first
 * use in a thread, and remove() discards all of them for that thread.
 */
package kd.epm.eb.common.cache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 线程内的体系缓存：首次取用时从体系数据建立，remove() 清除（数据变化后）
 */
public class ModelCacheContext {

    /**
     * Each thread has its own map, so caches are never shared between threads and a plain HashMap
     * is enough.
     */
    private static final ThreadLocal<Map<Long, IModelCacheHelper>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static IModelCacheHelper getOrCreate(Long modelId) {
        return CACHE.get().computeIfAbsent(modelId, ModelCacheHelper::new);
    }

    public static void remove() {
        // Clears every model cached for the current thread, not just one, so the next getOrCreate
        // rebuilds from the model data.
        CACHE.remove();
    }
}
