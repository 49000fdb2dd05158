// Stand-in for the host platform: one field of an entity or entry row, read from its metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicProperty {

    private final String name;
    /** text, integer, decimal, date, basedata, mulbasedata, entry, or plain (a query column). */
    public final String kind;
    /** The default of a text field, the entity of a basedata field. */
    public final String arg;
    /** The row type of an entry or mulbasedata field. */
    public DynamicObjectType rowType;

    public DynamicProperty(String name, String kind, String arg) {
        this.name = name;
        this.kind = kind;
        this.arg = arg;
    }

    public String getName() {
        return name;
    }

    public Object defaultValue() {
        switch (kind) {
            case "text": return arg;
            case "integer": return 0;
            case "decimal": return BigDecimal.ZERO;
            default: return "id".equals(name) ? 0L : null;
        }
    }

    /** Turns a value into this field's kind: a basedata field takes a record, an id (loaded) or null/"". */
    public Object convert(Object value) {
        if (value == null || "".equals(value) && !"text".equals(kind)) {
            return null;
        }
        switch (kind) {
            case "text": return value.toString();
            case "integer": return ((Number) value).intValue();
            case "decimal": return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "basedata":
                if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
                    return value;
                }
                long id = Long.parseLong(value.toString());
                return id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, arg);
            default: return value;
        }
    }
}
