// Stand-in for the host platform: a list is about to read its records.
package kd.bos.form.events;

public class SetFilterEvent {

    public String orderBy;

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
