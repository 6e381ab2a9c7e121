// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** Orgs a user may use: either all orgs, or the listed ones. */
public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    /** A mutable copy; callers may narrow it. */
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    @Override
    public String toString() {
        return "HasPermOrgResult(all=" + allOrgPerm + ", orgs=" + hasPermOrgs + ")";
    }
}
