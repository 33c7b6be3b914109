/*
 * A tracker table: the entry trackers (one row per link between a target row and a source row),
 * the bill trackers (one row per target bill and source bill) and the write-back logs. A table is
 * in the database of the route key given, unless the platform metadata registers the table under
 * its number with a route key of its own.
 */
package kd.bos.service.botp.track;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class TrackerEntityType extends MainEntityType {
    public static final String ENTRY_TRACKER = "botp_entrytracker";
    public static final String BILL_TRACKER = "botp_billtracker";
    public static final String WRITEBACK_LOG = "botp_wblog";

    public TrackerEntityType(String name, String defaultRouteKey, String... fields) {
        super(name);
        setAlias("t_" + name);
        IDataEntityType registered = EntityMetadataCache.getDataEntityType(name);
        setDBRouteKey(registered instanceof MainEntityType ? ((MainEntityType) registered).getDBRouteKey() : defaultRouteKey);
        add(new DynamicProperty("id"));
        for (String field : fields) {
            add(new DynamicProperty(field));
        }
    }
}
