// Stand-in for the host platform: a basedata field is about to show its lookup list.
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {

    private final DynamicProperty property;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(DynamicProperty property, FormShowParameter formShowParameter) {
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
