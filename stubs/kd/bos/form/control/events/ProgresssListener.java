// Stand-in for the host platform: told on each poll of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent event);
}
