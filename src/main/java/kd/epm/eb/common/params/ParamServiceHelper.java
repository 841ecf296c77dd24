/*
 * Reads a key from JVM system properties, returning the given default when it is unset.
 */
package kd.epm.eb.common.params;

/**
 * 系统参数（配置中心，此处为 JVM 系统属性），没有时为默认值
 */
public class ParamServiceHelper {

    public static String queryParam(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
