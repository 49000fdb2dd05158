// Stand-in for the host platform: the user and org of the request, per thread, set by the host.
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final String userName;
    private final long orgId;

    public RequestContext(String userName, long orgId) {
        this.userName = userName;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }
}
