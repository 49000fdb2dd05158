// Stand-in for the host platform: where a child form is shown; kept for the host to read.
package kd.bos.form;

public class OpenStyle {

    public ShowType showType;
    public String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
