/*
 * Runs on a pool thread and walks a progress value from 1 to 100 in the page cache of one window,
 * pausing 50 ms per step. The window's progress listener reads that value to drive its bar.
 */
package kd.occ.ocgcm.formplugin.ticketsmake;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;

class MyTask implements Runnable{
    private static final Log logger = LogFactory.getLog(MyTask.class);
    /**
     * 请求上下文RequestContext
     */
    private RequestContext rc;
    /**
     * 当前窗口的pageId
     */
    private String pageId;

    public MyTask(RequestContext rc, String pageId) {
        this.rc = rc;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        // Installs the request context captured on the UI thread before any cache write.
        RequestContext.set(rc);
        doTask();
    }

    /**
     * 此处为了模拟耗时任务，仅仅将进度逐步推进到100
     */
    private void doTask() {
        for (int i = 1; i <= 100; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                logger.error(e);
            }
            // A fresh PageCache is bound to the window's page id on each step. After 100 steps,
            // about 5 seconds, the cache holds "100".
            PageCache pageCache = new PageCache(pageId);
            pageCache.put(TicketMakeProcessFormPlugin.CACHEKEY_PROGRESS,String.valueOf(i));
        }
    }
}
