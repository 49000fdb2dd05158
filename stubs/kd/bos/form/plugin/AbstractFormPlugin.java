// Stand-in for the host platform: the base of a form plug-in; the host fires its events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;

public abstract class AbstractFormPlugin {

    private FormView view;

    /** Called by the host when it creates the plug-in for a form. */
    public void setView(FormView view) {
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public PageCache getPageCache() {
        return new PageCache(view.getPageId());
    }

    public Control getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).clickListeners.add(this);
        }
    }

    /** Toolbar items run as operations here, so they reach afterDoOperation. */
    public void addItemClickListeners(String... keys) {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void click(EventObject e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
