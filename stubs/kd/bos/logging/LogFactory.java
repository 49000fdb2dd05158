// Stand-in for the host platform: gives a class its log.
package kd.bos.logging;

import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(Logger.getLogger(type.getName()));
    }
}
