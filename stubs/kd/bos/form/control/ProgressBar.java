// Stand-in for the host platform: a progress bar that asks its listeners when the host polls it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    public int percent;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        percent = 0;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
    }

    /** The host's poll: each listener sets the progress, which the bar then shows. */
    public int poll() {
        ProgressEvent event = new ProgressEvent();
        listeners.forEach(listener -> listener.onProgress(event));
        percent = event.progress;
        return percent;
    }
}
