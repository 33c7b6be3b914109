// Stand-in for the platform: progress of a background job, kept per job id.
package kd.bos.util.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobFormProgressUtil {
    private static final Map<String, List<String>> STEPS = new ConcurrentHashMap<>();

    public static void setProgress(String jobTaskId, int progress) {
        steps(jobTaskId).add(progress + "%");
    }

    public static void setProgress(String jobTaskId, int progress, int processedRows, int selectedRows) {
        steps(jobTaskId).add(progress + "% (" + processedRows + "/" + selectedRows + ")");
    }

    /** The progress steps reported for a job, in order. */
    public static List<String> getProgress(String jobTaskId) {
        return steps(jobTaskId);
    }

    private static List<String> steps(String jobTaskId) {
        return STEPS.computeIfAbsent(String.valueOf(jobTaskId), k -> new ArrayList<>());
    }
}
