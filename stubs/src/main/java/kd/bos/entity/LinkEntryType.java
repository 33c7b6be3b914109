// Stand-in for the platform: the row type of a link entry.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
