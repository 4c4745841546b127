/*
 * Runnable that keeps a crash and its request until run, then hands both to
 * CrashReporter.sendCrashRequest on the running thread.
 */
package im.fir.sdk;

final class CrashTask implements Runnable {
    private final CrashReporter reporter;
    private final CrashRequest request;
    private final Crash crash;

    CrashTask(CrashReporter reporter, CrashRequest request, Crash crash) {
        this.reporter = reporter;
        this.request = request;
        this.crash = crash;
    }

    @Override
    public void run() {
        reporter.sendCrashRequest(request, crash);
    }
}
