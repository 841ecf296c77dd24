// Stand-in for the Cosmic platform's QFilter: a where-condition, evaluated in memory against entity rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest(filter, true));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest(filter, false));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** This condition and its nests, left to right, on one row. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (QFilterNest nest : nests) {
            result = nest.isAnd() ? result && nest.getFilter().test(row) : result || nest.getFilter().test(row);
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        if (property == null) {
            return true;
        }
        if ("1".equals(property)) {
            return compare(1);
        }
        for (Object actual : resolve(row, property)) {
            if (compare(actual)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches; an entry on the way gives one value per entry row. */
    static List<Object> resolve(DynamicObject row, String path) {
        if (row.containsProperty(path)) {
            return Collections.singletonList(unwrap(row.get(path)));
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            Object head = row.get(path.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                List<Object> all = new ArrayList<>();
                for (DynamicObject sub : (DynamicObjectCollection) head) {
                    all.addAll(resolve(sub, path.substring(dot + 1)));
                }
                return all;
            }
        }
        return Collections.singletonList(unwrap(row.get(path)));
    }

    private static Object unwrap(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> same(actual, v));
            case "like":
                // Only % is a wildcard here, and _ matches itself. SQL LIKE, which the platform's
                // filters become, treats _ as any one character.
                return actual != null && Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q"), Pattern.DOTALL)
                        .matcher(String.valueOf(actual)).matches();
            case "not like":
                return actual == null || !Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q"), Pattern.DOTALL)
                        .matcher(String.valueOf(actual)).matches();
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            default:
                throw new IllegalArgumentException("QFilter: unknown operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    static boolean same(Object a, Object b) {
        a = unwrap(a);
        b = unwrap(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        nests.forEach(n -> sb.append(n.isAnd() ? " and " : " or ").append(n.getFilter()));
        return sb.append(')').toString();
    }

    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final QFilter filter;
        private final boolean and;

        public QFilterNest(QFilter filter, boolean and) {
            this.filter = filter;
            this.and = and;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }
    }
}
