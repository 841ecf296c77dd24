/*
 * Null-tolerant conversions and checks for Long ids, where null and 0 both mean no id.
 */
package kd.epm.eb.common.utils;

public class IDUtils {

    public static Long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            // Fractions are truncated, so 3.9 becomes 3.
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        // Non-numeric text throws NumberFormatException.
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    public static String toString(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /** null 或 0 */
    public static boolean isNull(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isNotNull(Long id) {
        return !isNull(id);
    }

    public static boolean isEmptyLong(Long id) {
        return isNull(id);
    }

    public static boolean equals(Long a, Long b) {
        // Both sides go through toLong, so null equals 0.
        return toLong(a).equals(toLong(b));
    }
}
