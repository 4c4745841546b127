/*
 * Runs on the main looper to deliver a version check result: onSuccess with the parsed string,
 * then onFinish.
 */
package im.fir.sdk;

final class SuccessCallbackRunnable implements Runnable {
    final VersionCheckCallback callback;
    final String result;
    final CrashReporter crashReporter;

    SuccessCallbackRunnable(CrashReporter crashReporter, VersionCheckCallback callback, String result) {
        this.crashReporter = crashReporter;
        this.callback = callback;
        this.result = result;
    }

    public final void run() {
        this.callback.onSuccess(this.result);
        this.callback.onFinish();
    }

}
