// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.servicehelper.basedata;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base-data control strategies, as the harness or a test configures them. */
public class BaseDataServiceHelper {

    // entity -> (org id, or "" for every org) -> strategy
    private static final Map<String, Map<String, String>> STRATEGIES = new ConcurrentHashMap<>();

    private BaseDataServiceHelper() {
    }

    /** Sets the control strategy of an entity for an org (orgId null: for every org without its own). */
    public static void setBdCtrlStrgy(String entityNumber, String orgId, String strategy) {
        Map<String, String> byOrg = STRATEGIES.computeIfAbsent(entityNumber, k -> new ConcurrentHashMap<>());
        String key = orgId == null ? "" : orgId;
        if (strategy == null) {
            byOrg.remove(key);
        } else {
            byOrg.put(key, strategy);
        }
    }

    public static void clear() {
        STRATEGIES.clear();
    }

    /** The configured strategy, or null when none is configured. */
    public static String getBdCtrlStrgy(String entityNumber, String orgId) {
        Map<String, String> byOrg = STRATEGIES.get(entityNumber);
        if (byOrg == null) {
            return null;
        }
        String strategy = orgId == null ? null : byOrg.get(orgId);
        return strategy != null ? strategy : byOrg.get("");
    }
}
