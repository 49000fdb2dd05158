// Stand-in for the host platform: a form is about to close; a cancel keeps it open.
package kd.bos.form.events;

public class BeforeClosedEvent {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
