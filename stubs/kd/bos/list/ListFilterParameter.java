// Stand-in for the host platform: the filters a list shows its records by.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    public QFilter filter;
    public List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
