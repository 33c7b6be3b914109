// Stand-in for the platform: entrustment relations between organizations, put in by the host (or a test).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

public class OrgUnitServiceHelper {
    private static final List<Object[]> RELATIONS = new ArrayList<>();

    /** Records that fromOrg (in view fromViewType) entrusts toOrg (in view toViewType). */
    public static synchronized void addRelation(String fromViewType, Long fromOrg, String toViewType, Long toOrg) {
        RELATIONS.add(new Object[] {fromViewType, fromOrg, toViewType, toOrg});
    }

    /** The orgs that orgId entrusts, in the order recorded. */
    public static synchronized List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        List<Long> orgs = new ArrayList<>();
        for (Object[] r : RELATIONS) {
            if (r[0].equals(fromViewType) && r[1].equals(orgId) && r[2].equals(toViewType)) {
                orgs.add((Long) r[3]);
            }
        }
        return orgs;
    }

    /** The orgs that entrust orgId, in the order recorded. */
    public static synchronized List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        List<Long> orgs = new ArrayList<>();
        for (Object[] r : RELATIONS) {
            if (r[2].equals(toViewType) && r[3].equals(orgId) && (fromViewType == null || r[0].equals(fromViewType))) {
                orgs.add((Long) r[1]);
            }
        }
        return orgs;
    }
}
