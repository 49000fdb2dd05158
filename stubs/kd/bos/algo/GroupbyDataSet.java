// Stand-in for the host platform: rows grouped by fields, with sums and a row count per group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {

    private final DynamicObjectCollection rows;
    private final String[] fields;
    private final List<String> sums = new ArrayList<>();
    private String countAlias;

    GroupbyDataSet(DynamicObjectCollection rows, String[] fields) {
        this.rows = rows;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    /** The alias holds each group's row count. */
    public GroupbyDataSet count(String alias) {
        countAlias = alias;
        return this;
    }

    public DataSet finish() {
        DynamicObjectType type = new DynamicObjectType(rows.getDynamicObjectType().getName());
        List<String> columns = new ArrayList<>(Arrays.asList(fields));
        columns.addAll(sums);
        columns.forEach(column -> type.add(column, "plain", null));
        if (countAlias != null) {
            type.add(countAlias, "plain", null);
        }
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            for (String field : fields) {
                key.add(row.get(field));
            }
            DynamicObject group = groups.computeIfAbsent(key, k -> {
                DynamicObject added = result.addNew();
                for (int i = 0; i < fields.length; i++) {
                    added.set(fields[i], k.get(i));
                }
                sums.forEach(sum -> added.set(sum, BigDecimal.ZERO));
                if (countAlias != null) {
                    added.set(countAlias, 0L);
                }
                return added;
            });
            for (String sum : sums) {
                if (row.get(sum) != null) {
                    group.set(sum, group.getBigDecimal(sum).add(row.getBigDecimal(sum)));
                }
            }
            if (countAlias != null) {
                group.set(countAlias, group.getLong(countAlias) + 1);
            }
        }
        return new DataSet(result);
    }
}
