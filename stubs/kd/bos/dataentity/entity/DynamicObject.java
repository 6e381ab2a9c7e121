// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

/** Values by key; get() also takes dotted paths and "<ref>_id". */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType(null) : type;
        for (IDataEntityProperty p : this.type.getProperties()) {
            values.put(p.getName(), p instanceof DynamicProperty ? ((DynamicProperty) p).getDefaultValue() : null);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The live value map (insertion order). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key) || type.getProperty(key) != null;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            if (values.containsKey(base)) {
                Object v = values.get(base);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        int dot = key.indexOf('.');
        if (dot <= 0) {
            // field names are case-insensitive, as in the host's queries
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) {
                    return e.getValue();
                }
            }
            return null;
        }
        String first = key.substring(0, dot);
        String rest = key.substring(dot + 1);
        Object v = get(first);
        DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : resolveRef(first, v);
        if (ref != null) {
            return ref.get(rest);
        }
        return v != null && !(v instanceof Collection) && "id".equals(rest) ? v : null;
    }

    /** The stored object a raw id of a basedata property points at, or null. */
    public DynamicObject resolveRef(String key, Object raw) {
        if (raw == null || raw instanceof Collection || raw instanceof DynamicObject) {
            return null;
        }
        IDataEntityProperty p = type.findProperty(key);
        String ref = p == null ? null : p.getRefEntity();
        return ref == null ? null : DataStore.get(ref, raw);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String key) {
        return toLong(get(key));
    }

    public int getInt(String key) {
        return (int) toLong(get(key));
    }

    public boolean getBoolean(String key) {
        return toBoolean(get(key));
    }

    public Date getDate(String key) {
        return toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        int dot = key.lastIndexOf('.');
        if (dot < 0) {
            return resolveRef(key, v);
        }
        Object owner = get(key.substring(0, dot));
        return owner instanceof DynamicObject ? ((DynamicObject) owner).resolveRef(key.substring(dot + 1), v) : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    /** Deep copy of the values and entry rows; held references are copied one level. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        c.values.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection coll = new DynamicObjectCollection(src.getDynamicObjectType());
            for (DynamicObject row : src) {
                coll.add(row.copy());
            }
            return coll;
        }
        if (v instanceof DynamicObject) {
            DynamicObject src = (DynamicObject) v;
            DynamicObject c = new DynamicObject(src.type);
            c.values.clear();
            c.values.putAll(src.values);
            return c;
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A date from a date, a number (epoch millis) or text (yyyy-MM-dd[ HH:mm:ss]); else null. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
