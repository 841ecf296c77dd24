/*
 * Keeps one MemberPropCache per model id for each thread. It is built on the first getOrCreate and
 * reused until remove clears that thread's whole map, so a reused thread keeps the data until
 * then.
 */
package kd.epm.eb.common.cache.propertycache;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;

/**
 * 线程内的成员属性缓存：首次取用时建立，remove() 清除
 */
public class MemberPropCacheService {

    private static final ThreadLocal<Map<Long, MemberPropCache>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static MemberPropCache getOrCreate(Long modelId) {
        return CACHE.get().computeIfAbsent(modelId, MemberPropCache::new);
    }

    public static void remove() {
        CACHE.remove();
    }
}
