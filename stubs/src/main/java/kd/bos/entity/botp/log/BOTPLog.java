// Stand-in for the platform: a write-back log entry of one link between a target row and a source row.
package kd.bos.entity.botp.log;

public class BOTPLog {
    private final String sourceEntityNumber;
    private final Object sourceBillId;
    private final Object sourceRowId;
    private final Object targetBillId;
    private final String opType;
    private boolean finished;
    private Long id;

    public BOTPLog(String sourceEntityNumber, Object sourceBillId, Object sourceRowId, Object targetBillId, String opType) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.sourceBillId = sourceBillId;
        this.sourceRowId = sourceRowId;
        this.targetBillId = targetBillId;
        this.opType = opType;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public Object getSourceBillId() {
        return sourceBillId;
    }

    public Object getSourceRowId() {
        return sourceRowId;
    }

    public Object getTargetBillId() {
        return targetBillId;
    }

    public String getOpType() {
        return opType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
