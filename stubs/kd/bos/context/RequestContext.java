// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.context;

/** The logged-in session: user, org. The harness or a test sets it; all threads see the same one. */
public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private volatile String userId = "0";
    private volatile long orgId;

    public static RequestContext get() {
        return current;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
