// Stand-in for the platform: permission data put in by the host (or a test) and answered from it.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static final Set<String> NEW_PERM_ENTITIES = ConcurrentHashMap.newKeySet();
    private static final Map<String, List<Long>> PERM_ORGS = new ConcurrentHashMap<>();
    private static final Set<String> ALL_ORG_GRANTS = ConcurrentHashMap.newKeySet();

    public static void setBindingAddNewPermission(String entityNumber, boolean bound) {
        if (bound) {
            NEW_PERM_ENTITIES.add(entityNumber);
        } else {
            NEW_PERM_ENTITIES.remove(entityNumber);
        }
    }

    /** Grants a permission item on an entity in the given organizations. */
    public static void grant(long userId, String entityNumber, String permItemId, List<Long> orgIds) {
        PERM_ORGS.put(userId + "/" + entityNumber + "/" + permItemId, new ArrayList<>(orgIds));
    }

    /** Grants a permission item on an entity in every organization. */
    public static void grantAllOrgs(long userId, String entityNumber, String permItemId) {
        ALL_ORG_GRANTS.add(userId + "/" + entityNumber + "/" + permItemId);
    }

    public static boolean isBindingAddNewPermission(String entityNumber) {
        return NEW_PERM_ENTITIES.contains(entityNumber);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber, String permItemId) {
        String key = userId + "/" + entityNumber + "/" + permItemId;
        List<Long> orgs = PERM_ORGS.getOrDefault(key, new ArrayList<>());
        return new HasPermOrgResult() {
            public boolean hasAllOrgPerm() {
                return ALL_ORG_GRANTS.contains(key);
            }

            public List<Long> getHasPermOrgs() {
                return orgs;
            }
        };
    }
}
