// Stand-in for the Cosmic platform's algo Row: one row of a result set, by column index or name.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(int index);

    Object get(String field);

    default Long getLong(int index) {
        return toLong(get(index));
    }

    default Long getLong(String field) {
        return toLong(get(field));
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : String.valueOf(v);
    }

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : String.valueOf(v);
    }

    default Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
    }
}
