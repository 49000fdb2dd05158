// Stand-in for the host platform: the base of a list's plug-in.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public abstract class AbstractListPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
