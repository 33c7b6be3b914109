// Stand-in for the platform: the entry that records the source rows of a target row.
package kd.bos.entity.property;

import kd.bos.entity.LinkEntryType;

public class LinkEntryProp extends EntryProp {
    public LinkEntryProp(String name, LinkEntryType itemType) {
        super(name, itemType);
    }
}
