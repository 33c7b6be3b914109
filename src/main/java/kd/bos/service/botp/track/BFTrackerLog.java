/*
 * The write-back logs of one tracking run: one per link made or removed.
 */
package kd.bos.service.botp.track;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.botp.log.BOTPLog;

public class BFTrackerLog {
    private final List<BOTPLog> logs = new ArrayList<>();

    public List<BOTPLog> getLogs() {
        return logs;
    }

    public List<BOTPLog> getToSourceLogs(String srcEntityNumber) {
        return logs.stream().filter(log -> log.getSourceEntityNumber().equals(srcEntityNumber)).collect(Collectors.toList());
    }
}
