// Stand-in for the Cosmic platform's PageCache: a map.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * Values stay in this object's map; Cosmic keeps a page's cache in its distributed cache.
 */
public class PageCache implements IPageCache {

    private final String pageId;
    private final Map<String, String> values = new HashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> all) {
        all.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
