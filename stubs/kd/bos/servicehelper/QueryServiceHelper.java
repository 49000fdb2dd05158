// Stand-in for the host platform: queries giving plain rows, a basedata field as its Long id
// (0 when empty), "a.b as c" paths allowed.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // each field as its path and its column name: "a.b as c" or "a"
        List<String[]> fields = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String field : selectFields.split("\\s*,\\s*")) {
            String[] parts = field.trim().split("\\s+as\\s+");
            fields.add(new String[] {parts[0], parts[parts.length - 1]});
            rowType.add(parts[parts.length - 1], "plain", null);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject obj : Store.find(entity, Arrays.asList(filters))) {
            DynamicObject row = rows.addNew();
            for (String[] field : fields) {
                List<Object> found = Store.values(obj, field[0]);
                Object value = found.isEmpty() ? null : found.get(0);
                row.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * This stub ignores algoKey, unlike the platform's queryDataSet, which passes it on to its
     * data-set engine along with the query.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        DataSet dataSet = new DataSet(query(entity, selectFields, filters));
        return orderBys == null ? dataSet : dataSet.orderBy(new String[] {orderBys});
    }
}
