// Stand-in for the host platform: a record holding its values by the properties of its type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties().values()) {
            boolean rows = property.rowType != null;
            values.put(property.getName(), rows ? new DynamicObjectCollection(property.rowType) : property.defaultValue());
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String key) {
        if (!type.getProperties().containsKey(key) && key.endsWith("_id")) {
            // x_id reads the pk of basedata x, 0 when it is empty
            DynamicObject ref = getDynamicObject(key.substring(0, key.length() - 3));
            return ref == null ? 0L : ref.getPkValue();
        }
        property(key);
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, property(key).convert(value));
    }

    private DynamicProperty property(String key) {
        DynamicProperty property = type.getProperties().get(key);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + key);
        }
        return property;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String key) {
        Object value = get(key);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }
}
