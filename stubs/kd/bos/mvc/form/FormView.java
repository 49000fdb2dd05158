// Stand-in for the host platform: an open form. It reads the form's metadata, creates its
// plug-ins, fires their events, runs operations, opens child forms and lookups, and keeps what
// it would show (enabled and visible keys, the last notification) for the host to read.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView {

    private final FormShowParameter parameter;
    private final DynamicObjectType type;
    private final String pageId = UUID.randomUUID().toString();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private IDataModel model;
    private Object returnData;
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public String notification;
    /** The last form this one showed. */
    public FormView child;
    public boolean closed;

    private FormView(FormShowParameter parameter) {
        this.parameter = parameter;
        this.type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
    }

    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return show(parameter);
    }

    /** Opens a new bill, or a saved one (status EDIT) when the parameter names its pk. */
    public static FormView show(FormShowParameter parameter) {
        FormView view = new FormView(parameter);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            parameter.setStatus(OperationStatus.EDIT);
            return view.start(BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId()), null);
        }
        DynamicObject data = new DynamicObject(view.type);
        RequestContext rc = RequestContext.get();
        for (DynamicProperty property : view.type.getProperties().values()) {
            // the org field starts at the request's org
            if (rc != null && rc.getOrgId() > 0 && "bos_org".equals(property.arg) && "basedata".equals(property.kind)) {
                data.set(property.getName(), rc.getOrgId());
            }
        }
        return view.start(data, AbstractFormPlugin::afterCreateNewData);
    }

    /** Opens a new bill with the values of a saved one. */
    public static FormView copy(String formId, Object pk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        FormView view = new FormView(parameter);
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pk, formId);
        data.set("id", 0L);
        for (DynamicProperty property : view.type.getProperties().values()) {
            if (property.rowType != null) {
                data.getDynamicObjectCollection(property.getName()).forEach(row -> row.set("id", 0L));
            }
        }
        return view.start(data, AbstractFormPlugin::afterCopyData);
    }

    public static <T> T newPlugin(String className) {
        try {
            @SuppressWarnings("unchecked")
            T plugin = (T) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            return plugin;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private FormView start(DynamicObject data, BiConsumer<AbstractFormPlugin, EventObject> created) {
        model = new IDataModel(data, plugins);
        for (String className : type.plugins) {
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        plugins.forEach(plugin -> plugin.registerListener(e));
        if (created != null) {
            plugins.forEach(plugin -> created.accept(plugin, e));
        }
        plugins.forEach(plugin -> plugin.beforeBindData(e));
        plugins.forEach(plugin -> plugin.afterBindData(e));
        return this;
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public String getPageId() {
        return pageId;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String kind = type.controls.get(k);
            DynamicProperty property = model.getProperty(k);
            String fieldKind = property == null ? null : property.kind;
            if ("progressbar".equals(kind)) {
                return new ProgressBar(k);
            } else if ("chart".equals(kind)) {
                return new HistogramChart(k);
            } else if ("basedata".equals(fieldKind)) {
                return new BasedataEdit(k);
            } else if ("entry".equals(fieldKind)) {
                return new EntryGrid(k);
            }
            return new Control(k);
        });
    }

    public void showTipNotification(String message) {
        notification = message;
    }

    public void showErrorNotification(String message) {
        notification = message;
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    /** There is no screen to redraw here. */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int rowIndex) {
    }

    public void showForm(FormShowParameter parameter) {
        child = show(parameter);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes unless a plug-in cancels, then hands the return data to the parent's callback. */
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent();
        plugins.forEach(plugin -> plugin.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.closeCallBack;
        if (callBack != null) {
            callBack.plugin.closedCallBack(new ClosedCallBackEvent(callBack.actionId, returnData));
        }
    }

    /** Runs save/submit (store the bill), refresh, deleteentry or a plain operation. */
    public OperationResult invokeOperation(String key) {
        DynamicObject data = model.getDataEntity();
        if ("save".equals(key) || "submit".equals(key)) {
            SaveServiceHelper.save(new DynamicObject[] {data});
        } else if ("refresh".equals(key)) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(data.getPkValue(), type.getName()));
        } else if ("deleteentry".equals(key) && !model.getEntryEntity("entryentity").isEmpty()) {
            model.deleteEntryRows("entryentity", new int[] {model.getEntryCurrentRowIndex("entryentity")});
        }
        // Every operation reports success here, whatever it did; on the platform an operation can
        // fail its validation and hand back a failed result.
        OperationResult result = new OperationResult(true);
        AfterDoOperationEventArgs args = new AfterDoOperationEventArgs(new FormOperate(key), result);
        plugins.forEach(plugin -> plugin.afterDoOperation(args));
        return result;
    }

    /** The host's click on a control. */
    public void click(String key) {
        Control control = getControl(key);
        EventObject e = new EventObject(control);
        new ArrayList<>(control.clickListeners).forEach(plugin -> plugin.click(e));
    }

    /** The lookup list of a basedata field: null when a listener cancels it. */
    public List<DynamicObject> showF7(String key) {
        BasedataEdit edit = getControl(key);
        DynamicProperty property = model.getProperty(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(property.arg);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(property, list);
        for (BeforeF7SelectListener listener : edit.f7Listeners) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().qFilters);
        filters.add(list.getListFilterParameter().filter);
        return Store.find(property.arg, filters);
    }
}
