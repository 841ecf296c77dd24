package kd.epm.eb.common.utils.base;

/**
 * 对象取值（空安全）
 */
public class ObjUtils {

    public static String getString(Object obj) {
        return obj == null ? null : String.valueOf(obj);
    }

    public static Long getLong(Object obj) {
        if (obj == null || obj instanceof Number) {
            return obj == null ? null : ((Number) obj).longValue();
        }
        String text = obj.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static boolean nullOrZero(Long value) {
        return value == null || value == 0L;
    }
}
