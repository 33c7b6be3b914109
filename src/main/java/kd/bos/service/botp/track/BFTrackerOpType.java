/*
 * The kinds of bill operation that write-back tracking tells apart, each with its int code.
 */
package kd.bos.service.botp.track;

public enum BFTrackerOpType {
    Unknown(0), Save(1), Draft(2), Audit(3), UnAudit(4), UnCancel(5), Delete(6), Cancel(7);

    private final int value;

    BFTrackerOpType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BFTrackerOpType valueOf(int value) {
        for (BFTrackerOpType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return Unknown;
    }
}
