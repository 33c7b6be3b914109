// Stand-in for the platform: organizations and their functions (view types), put in by the host (or a test).
package kd.bos.servicehelper.org;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class OrgServiceHelper {
    private static final Map<Long, Set<String>> ORG_FUNCS = new ConcurrentHashMap<>();

    public static void addOrgFunc(Long orgId, String orgFunc) {
        ORG_FUNCS.computeIfAbsent(orgId, k -> ConcurrentHashMap.newKeySet()).add(orgFunc);
    }

    /** The stored org (entity bos_org) when it has the function, else null. */
    public DynamicObject getBizOrg(Long orgId, String orgFunc) {
        if (!ORG_FUNCS.getOrDefault(orgId, java.util.Collections.emptySet()).contains(orgFunc)) {
            return null;
        }
        DynamicObject[] orgs = BusinessDataReader.load(new Object[] {orgId}, (MainEntityType) EntityMetadataCache.getDataEntityType("bos_org"));
        return orgs.length == 0 ? null : orgs[0];
    }
}
