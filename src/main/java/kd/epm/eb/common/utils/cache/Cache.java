/*
 * Shared cache singleton whose put and remove keep no entries; each call returns at once with no
 * effect.
 */
package kd.epm.eb.common.utils.cache;

/**
 * EB 的共享缓存（如导入进度 importprocess_&lt;导入日志 id&gt;）
 */
public class Cache {

    private static final Cache INSTANCE = new Cache();

    public static Cache get() {
        return INSTANCE;
    }

    public void put(String key, String value) {
        // 没有读取缓存的地方，不保存
    }

    public void remove(String key) {
        // 没有读取缓存的地方，无可移除
    }
}
