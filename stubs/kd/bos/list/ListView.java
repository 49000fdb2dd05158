// Stand-in for the host platform: an entity's list, with its list plug-ins.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public final class ListView {

    private ListView() {
    }

    private static List<AbstractListPlugin> plugins(String formId) {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        EntityMetadataCache.getDataEntityType(formId).listPlugins.forEach(name -> plugins.add(FormView.newPlugin(name)));
        return plugins;
    }

    /** The saved records of the entity, in the order the list plug-ins set. */
    public static List<DynamicObject> open(String formId) {
        SetFilterEvent e = new SetFilterEvent();
        plugins(formId).forEach(plugin -> plugin.setFilter(e));
        List<DynamicObject> records = Store.find(formId, new ArrayList<>());
        if (e.orderBy != null) {
            records.sort(Store.order(e.orderBy));
        }
        return records;
    }

    /** Opens a saved bill from the list. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(parameter);
        plugins(formId).forEach(plugin -> plugin.beforeShowBill(e));
        return FormView.show(parameter);
    }
}
