package kd.epm.eb.common.utils.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * EB 的共享缓存（如导入进度 importprocess_&lt;导入日志 id&gt;）
 */
public class Cache {

    private static final Cache INSTANCE = new Cache();
    private final Map<String, String> values = new ConcurrentHashMap<>(16);

    public static Cache get() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
