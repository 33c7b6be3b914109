/*
 * A close status to set on one source row when its bill is written back.
 */
package kd.bos.service.botp.track.bizentity;

public class BillCloseItem {
    private final Long rowId;
    private final String closeStatus;

    public BillCloseItem(Long rowId, String closeStatus) {
        this.rowId = rowId;
        this.closeStatus = closeStatus;
    }

    public Long getRowId() {
        return rowId;
    }

    public String getCloseStatus() {
        return closeStatus;
    }
}
