/*
 * Conversions of loose values that keep null as null.
 */
package kd.epm.eb.common.utils.base;

import kd.epm.eb.common.utils.IDUtils;

/**
 * 对象取值（空安全）
 */
public class ObjUtils {

    public static String getString(Object obj) {
        return obj == null ? null : String.valueOf(obj);
    }

    /** 同 IDUtils.toLong，但 null、空白为 null（而非 0） */
    public static Long getLong(Object obj) {
        // Numbers always convert. Blank text such as " " gives null, while "abc" still throws
        // NumberFormatException from IDUtils.toLong.
        return obj == null || !(obj instanceof Number) && obj.toString().trim().isEmpty() ? null : IDUtils.toLong(obj);
    }

    public static boolean nullOrZero(Long value) {
        return IDUtils.isNull(value);
    }
}
