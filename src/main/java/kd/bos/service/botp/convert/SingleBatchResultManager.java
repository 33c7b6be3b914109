/*
 * The result of one batch of a batched conversion: its group tree, the target ids saved, the
 * target ids that failed with their messages, and the exception that stopped it.
 */
package kd.bos.service.botp.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.service.botp.convert.group.SourceRowsGroup;

public class SingleBatchResultManager {
    private SourceRowsGroup sourceRowsGroupRoot;
    private final Set<Object> successIds = new HashSet<>();
    private final Map<Object, String> failIds = new HashMap<>();
    private Throwable exception;

    public SingleBatchResultManager(SourceRowsGroup sourceRowsGroupRoot) {
        this.sourceRowsGroupRoot = sourceRowsGroupRoot;
    }

    public SourceRowsGroup getSourceRowsGroupRoot() {
        return sourceRowsGroupRoot;
    }

    public void setSourceRowsGroupRoot(SourceRowsGroup sourceRowsGroupRoot) {
        this.sourceRowsGroupRoot = sourceRowsGroupRoot;
    }

    public Set<Object> getSuccessIds() {
        return successIds;
    }

    public Map<Object, String> getFailIds() {
        return failIds;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
