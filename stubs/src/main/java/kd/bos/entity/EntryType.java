// Stand-in for the platform: an entry (detail rows) of a bill type.
package kd.bos.entity;

public class EntryType extends EntityType {
    private boolean mustInput;

    public EntryType(String name) {
        super(name);
    }

    /** Whether a bill must have rows in this entry, as the host sets it. */
    public boolean isMustIuput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
