/*
 * Stores objects in a page cache as JSON under their class name and reads them back by class.
 */
package kd.epm.eb.common.utils.base;

import kd.bos.form.IPageCache;

/**
 * 以类名为键，把对象的 JSON 存入页面缓存。
 */
public class CacheUtils {

    public static void put(IPageCache pageCache, Object obj) {
        if (obj == null) {
            return;
        }
        // The key is the runtime class, so an object stored as a subclass is not found when read
        // with the parent class.
        pageCache.put(obj.getClass().getName(), JsonUtils.getJsonString(obj));
    }

    public static <T> T get(IPageCache pageCache, Class<T> clazz) {
        // A missing entry gives null when the cache returns null, because readValue maps null text
        // to null.
        return JsonUtils.readValue(pageCache.get(clazz.getName()), clazz);
    }
}
