// Stand-in for the platform: which source and target entities a convert rule links.
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private LinkRecordType linkRecordType = LinkRecordType.Link;
    private String sourceEntityKey;
    private String targetEntityKey;

    public LinkRecordType getLinkRecordType() {
        return linkRecordType;
    }

    public void setLinkRecordType(LinkRecordType linkRecordType) {
        this.linkRecordType = linkRecordType;
    }

    /** The source entity whose rows are linked; blank means the bill head. */
    public String getSourceEntityKey() {
        return sourceEntityKey;
    }

    public void setSourceEntityKey(String sourceEntityKey) {
        this.sourceEntityKey = sourceEntityKey;
    }

    /** The target entity whose rows get link entries; blank means the bill head. */
    public String getTargetEntityKey() {
        return targetEntityKey;
    }

    public void setTargetEntityKey(String targetEntityKey) {
        this.targetEntityKey = targetEntityKey;
    }
}
