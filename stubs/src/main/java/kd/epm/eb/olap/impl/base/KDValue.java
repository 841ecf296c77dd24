// Stand-in for the OLAP engine's cell value: a wrapped object, null meaning no value.
package kd.epm.eb.olap.impl.base;

public final class KDValue {

    private final Object value;

    private KDValue(Object value) {
        this.value = value;
    }

    public static KDValue valueOf(Object value) {
        return new KDValue(value);
    }

    public Object getValue() {
        return value;
    }
}
