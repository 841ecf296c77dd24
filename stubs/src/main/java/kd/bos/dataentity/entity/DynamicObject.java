// Stand-in for the Cosmic platform's DynamicObject: an entity row keyed by property name.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.dataEntityType = type;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** A plain key first; else a dotted path walked through references; {@code x_id} reads as {@code x.id}. */
    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            // a reference held by its id alone
            return "id".equals(key.substring(dot + 1)) && (head instanceof Number || head instanceof String) ? head : null;
        }
        if (key.endsWith("_id") && values.get(key.substring(0, key.length() - 3)) instanceof DynamicObject) {
            return ((DynamicObject) values.get(key.substring(0, key.length() - 3))).getPkValue();
        }
        return null;
    }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (!values.containsKey(key) && dot > 0 && values.get(key.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) values.get(key.substring(0, dot))).set(key.substring(dot + 1), value);
            return;
        }
        values.put(key, value);
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return Long.parseLong(((String) v).trim());
        }
        return 0L;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(key), this);
            values.put(key, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return dataEntityType.getName() + values;
    }
}
