/*
 * Runs a version check on the calling thread, logs any newer versionShort under the same tag
 * SdkLog uses, and records the time of the check.
 */
package im.fir.sdk;

import android.util.Log;

/**
 * Asks for a newer version, logs it when there is one, and records the time of the check.
 */
final class VersionCheckTask implements Runnable {
    private final CrashReporter reporter;
    private final VersionCheckRequest request;

    VersionCheckTask(CrashReporter reporter, VersionCheckRequest request) {
        this.reporter = reporter;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            String versionShort = VersionParser.parse(request.execute());
            if (versionShort != null) {
                Log.i("FIR", "A new version is available: " + versionShort);
            }
            // Recorded only after a successful query and parse, so a failed check stays due for
            // shouldCheckVersion.
            request.appInfo.recordCheck();
        } catch (Exception e) {
            // Network, HTTP and JSON failures all end here and are only logged.
            Log.w("FIR", "Could not check for a new version: " + e);
        }
    }
}
