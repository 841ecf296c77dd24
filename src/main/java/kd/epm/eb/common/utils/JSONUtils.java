/*
 * Thin entry point that delegates JSON conversion to JsonUtils and keeps its null handling and
 * exception wrapping.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.utils.base.JsonUtils;

/**
 * JSON 与对象互转
 */
public class JSONUtils {

    public static <T> T parse(String json, Class<T> clazz) {
        return JsonUtils.readValue(json, clazz);
    }

    public static String toString(Object obj) {
        return JsonUtils.getJsonString(obj);
    }
}
