package kd.occ.ocbase.common.thread;

/**
 * A pool that runs tasks in the background.
 */
public interface IThreadPoolAdapter {
    void execute(Runnable task, String taskName);
}
