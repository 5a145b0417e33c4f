/* Stand-in for the platform (not part of the permission module): one data object of an entity type (or one query
   row). Values are read and written by property name, letter case ignored; "a.b" walks a reference, "a_id" is the id
   a reference holds. A multi-language value is a LocaleString, a reference a DynamicObject (or the bare id it was
   set with), an entry a DynamicObjectCollection. */
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * An unknown property name gives null here, and set below stores a value under any name,
     * whereas the platform's DynamicObject throws when asked for a property its type does not
     * define.
     */
    public Object get(String prop) {
        String p = prop.trim();
        if (values.containsKey(p)) {
            return values.get(p);
        }
        DynamicProperty dp = type.getProperty(p);
        if (dp != null) {
            if (dp.getItemType() == null) {
                return null;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(dp.getItemType());
            values.put(dp.getName(), rows);
            return rows;
        }
        if (p.length() > 3 && p.toLowerCase().endsWith("_id")) {
            String base = p.substring(0, p.length() - 3);
            if (values.containsKey(base) || type.getProperty(base) != null) {
                Object ref = get(base);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        int dot = p.indexOf('.');
        if (dot > 0) {
            Object head = get(p.substring(0, dot));
            String rest = p.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && !(head instanceof Collection) && "id".equalsIgnoreCase(rest) ? head : null;
        }
        return null;
    }

    public void set(String prop, Object value) {
        values.put(prop.trim(), value);
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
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
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public ILocaleString getLocaleString(String prop) {
        Object v = get(prop);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new LocaleString() : new LocaleString(v.toString());
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return get(pk == null ? "id" : pk.getName());
    }

    public boolean containsProperty(String prop) {
        return prop != null && (values.containsKey(prop.trim()) || type.getProperty(prop) != null);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
