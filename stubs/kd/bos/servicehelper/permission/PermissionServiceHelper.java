// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permissions, answered from the data the harness or a test sets: a user with the all-org flag has
 * every permission item in every org; others have the orgs set for them and, per entity and
 * permission item, the orgs granted for that item.
 */
public class PermissionServiceHelper {

    private static final Set<Long> ALL_ORG_USERS = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Set<Long>> USER_ORGS = new ConcurrentHashMap<>();
    // "user|entity|permItem" -> orgs
    private static final Map<String, Set<Long>> ITEM_ORGS = new ConcurrentHashMap<>();

    private PermissionServiceHelper() {
    }

    public static void setAllOrgPerm(long userId, boolean allOrgPerm) {
        if (allOrgPerm) {
            ALL_ORG_USERS.add(userId);
        } else {
            ALL_ORG_USERS.remove(userId);
        }
    }

    public static void setPermOrgs(long userId, Collection<Long> orgIds) {
        USER_ORGS.put(userId, copy(orgIds));
    }

    public static void setPermItemOrgs(long userId, String entityNumber, String permItemId, Collection<Long> orgIds) {
        ITEM_ORGS.put(itemKey(userId, entityNumber, permItemId), copy(orgIds));
    }

    public static void clear() {
        ALL_ORG_USERS.clear();
        USER_ORGS.clear();
        ITEM_ORGS.clear();
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        if (ALL_ORG_USERS.contains(userId)) {
            return new HasPermOrgResult(true, null);
        }
        return new HasPermOrgResult(false, new ArrayList<>(USER_ORGS.getOrDefault(userId, Collections.emptySet())));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber,
            String permItemId) {
        if (ALL_ORG_USERS.contains(userId)) {
            return new HasPermOrgResult(true, null);
        }
        Set<Long> orgs = ITEM_ORGS.getOrDefault(itemKey(userId, entityNumber, permItemId), Collections.emptySet());
        return new HasPermOrgResult(false, new ArrayList<>(orgs));
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        if (ALL_ORG_USERS.contains(userId)) {
            return true;
        }
        Set<Long> orgs = ITEM_ORGS.get(itemKey(userId, entityNumber, permItemId));
        return orgs != null && !orgs.isEmpty();
    }

    private static String itemKey(long userId, String entityNumber, String permItemId) {
        return userId + "|" + entityNumber + "|" + permItemId;
    }

    private static Set<Long> copy(Collection<Long> orgIds) {
        return orgIds == null ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(orgIds));
    }
}
