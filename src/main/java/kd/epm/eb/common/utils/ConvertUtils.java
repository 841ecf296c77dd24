/*
 * Converts loose values to Long and BigDecimal.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;

public class ConvertUtils {

    public static Long toLong(Object value) {
        // Null or blank input becomes 0 here, whereas the BigDecimal conversion below gives null.
        return IDUtils.toLong(value);
    }

    /** null 或空串为 null */
    public static BigDecimal toDecimal(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return null;
        }
        // Other values go through their trimmed text, so a Double 0.1 becomes exactly 0.1, and
        // non-numeric text throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
