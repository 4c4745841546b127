/*
 * Runnable that sends the job's InstallRequest once; the result is ignored, and a failure is not
 * retried here.
 */
package im.fir.sdk;

/**
 * Sends the install info at start.
 */
final class InstallTask implements Runnable {
    private final CrashReporter reporter;
    private final InstallJob job;

    InstallTask(CrashReporter reporter, InstallJob job) {
        this.reporter = reporter;
        this.job = job;
    }

    @Override
    public void run() {
        CrashReporter.sendRequest(job.request);
    }
}
