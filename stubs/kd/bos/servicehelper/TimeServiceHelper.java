// Stand-in for the host platform: the server's clock.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class TimeServiceHelper {

    private TimeServiceHelper() {
    }

    public static Date now() {
        return new Date();
    }

    /** Today at 00:00. */
    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
