// Stand-in for the host platform: queries giving plain rows, a basedata field as its Long id
// (0 when empty), "a.b as c" paths allowed.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split("\\s*,\\s*");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : fields) {
            String[] parts = field.trim().split("\\s+as\\s+");
            rowType.add(parts[parts.length - 1], "plain", null);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject obj : Store.find(entity, Arrays.asList(filters))) {
            DynamicObject row = rows.addNew();
            for (String field : fields) {
                String[] parts = field.trim().split("\\s+as\\s+");
                Object value = obj;
                String kind = null;
                for (String name : parts[0].split("\\.")) {
                    DynamicObject current = value instanceof DynamicObject ? (DynamicObject) value : null;
                    boolean pk = "id".equalsIgnoreCase(name);
                    kind = current == null || pk ? null : current.getDynamicObjectType().getProperties().get(name).kind;
                    value = current == null ? null : pk ? current.getPkValue() : current.get(name);
                }
                if ("basedata".equals(kind)) {
                    value = value == null ? 0L : ((DynamicObject) value).getPkValue();
                }
                row.set(parts[parts.length - 1], value);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        DataSet dataSet = new DataSet(query(entity, selectFields, filters));
        return orderBys == null ? dataSet : dataSet.orderBy(new String[] {orderBys});
    }
}
