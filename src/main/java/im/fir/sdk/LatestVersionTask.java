/*
 * Runnable that carries an install id, a version code and a callback to
 * CrashReporter.fetchLatestVersion, which runs on whatever thread runs the task.
 */
package im.fir.sdk;

final class LatestVersionTask implements Runnable {
    private final CrashReporter reporter;
    private final String installId;
    private final int versionCode;
    private final VersionCheckCallback callback;

    LatestVersionTask(CrashReporter reporter, String installId, int versionCode, VersionCheckCallback callback) {
        this.reporter = reporter;
        this.installId = installId;
        this.versionCode = versionCode;
        this.callback = callback;
    }

    @Override
    public void run() {
        reporter.fetchLatestVersion(installId, versionCode, callback);
    }
}
