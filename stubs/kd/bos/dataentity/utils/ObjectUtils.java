// Stand-in for the host platform: object checks.
package kd.bos.dataentity.utils;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return obj == null || "".equals(obj);
    }

    public static String nullSafeToString(Object obj) {
        return obj == null ? "null" : obj.toString();
    }
}
