// Stand-in for the host platform: a set of plain rows that can be grouped and ordered.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Store;

public class DataSet {

    public final DynamicObjectCollection rows;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rows, fields);
    }

    /** Rows ordered by "field [desc]" terms. */
    public DataSet orderBy(String[] orderBys) {
        DynamicObjectCollection ordered = new DynamicObjectCollection(rows.getDynamicObjectType());
        ordered.addAll(rows);
        ordered.sort(Store.order(orderBys));
        return new DataSet(ordered);
    }

    /** Rows in memory hold no cursor, so there is nothing to release. */
    public void close() {
    }
}
