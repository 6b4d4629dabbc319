// Stand-in for the host platform: a data entity: values by property name, typed by a
// DynamicObjectType. Entries are DynamicObjectCollection values, basedata are DynamicObject values.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return values.get(pk != null ? pk.getName() : "id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p == null && isRefId(name)) {
            // the id of a referenced object: "org_id" is the pk of the value of "org"
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            // a dotted name follows referenced objects: "bizappid.number" is "number" of the value of "bizappid"
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        return p != null ? p.getDefaultValue() : null;
    }

    /**
     * Sets a value; an unknown name adds a property to the type (see
     * DynamicObjectType.acceptProperty), except "x_id" for a reference "x"; a property accepted
     * with a null value is retyped by the first value. An enum value (a bill
     * status, say) is kept as its name.
     */
    public void set(String name, Object value) {
        if (value instanceof Enum) {
            value = ((Enum<?>) value).name();
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null && !isRefId(name)
                || p != null && value != null && p.getPropertyType() == Object.class && p != type.getPrimaryKey()) {
            // new, or accepted before with no value: typed by this value
            p = type.acceptProperty(name, value);
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            // keep the collection class of the property (multi-select basedata rows, say)
            DynamicObjectCollection fresh = ((DynamicCollectionProperty) p).newCollection(this);
            if (!fresh.getClass().isInstance(value)) {
                fresh.addAll((DynamicObjectCollection) value);
                value = fresh;
            }
        }
        values.put(name, value);
        if (p instanceof DynamicComplexProperty) {
            // "x_id" now reads from the object
            values.remove(name + "_id");
        }
    }

    private boolean isRefId(String name) {
        return name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty;
    }

    /** The rows of an entry; an empty collection is created on first access. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicProperty p = type.getProperty(name);
        if (!(p instanceof DynamicCollectionProperty)) {
            p = type.acceptProperty(name, new DynamicObjectCollection(null, this));
        }
        DynamicObjectCollection rows = ((DynamicCollectionProperty) p).newCollection(this);
        values.put(name, rows);
        return rows;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Number n = toNumber(get(name));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        Number n = toNumber(get(name));
        return n == null ? 0 : n.intValue();
    }

    /** Null when there is no value. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        Number n = toNumber(v);
        return n == null ? null : new BigDecimal(n.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    private static Number toNumber(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
