// Stand-in for the host platform: a poll of a progress bar.
package kd.bos.form.control.events;

public class ProgressEvent {

    public int progress;

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
