// Stand-in for the platform: one link entry of a bill type and the entity that holds it.
package kd.bos.entity;

public class LinkSetItemElement {
    private final String parentEntityKey;
    private final String linkEntityKey;

    public LinkSetItemElement(String parentEntityKey, String linkEntityKey) {
        this.parentEntityKey = parentEntityKey;
        this.linkEntityKey = linkEntityKey;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
