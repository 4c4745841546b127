/*
 * Reads every saved crash into one JSON array and sends it in a single ErrorRequest. The files are
 * deleted only after CrashReporter.sendRequest returns a non-null result; otherwise they stay for
 * a later run.
 */
package im.fir.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * At start, sends the crashes saved to disk and removes them once sent.
 */
final class ErrorTask implements Runnable {
    private final CrashReporter reporter;
    private final ErrorJob job;

    ErrorTask(CrashReporter reporter, ErrorJob job) {
        this.reporter = reporter;
        this.job = job;
    }

    @Override
    public void run() {
        File[] files = reporter.diskQueue.saved();
        if (files.length == 0) {
            // Nothing saved means no request at all.
            return;
        }
        JSONArray crashes = new JSONArray();
        try {
            for (File file : files) {
                crashes.put(new JSONObject(DiskQueue.read(file)));
            }
        } catch (Exception e) {
            SdkLog.error("Could not read saved crashes", e);
            // One unreadable or invalid file aborts the whole batch, and every file stays on disk.
            return;
        }
        job.request.setCrashes(crashes);
        if (CrashReporter.sendRequest(job.request) != null) {
            // Only the files listed at the start are deleted, so a crash saved in the meantime is
            // kept.
            for (File file : files) {
                file.delete();
            }
        }
    }
}
