// Stand-in for the platform: an entry (detail rows) of a bill type.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }

    /** Entries of this stand-in never require rows. */
    public boolean isMustIuput() {
        return false;
    }
}
