// Stand-in for the host platform: its resource strings; the text given is the one shown.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
