// Stand-in for the host platform: what a form is opened with.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter {

    private String formId;
    private Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;
    /**
     * This stub reads the close callback as a public field; the platform's class keeps it private
     * and offers getCloseCallBack.
     */
    public CloseCallBack closeCallBack;
    public String caption;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
