/*
 * Runs on the main looper to deliver a failed version check: onError with the exception, then
 * onFinish.
 */
package im.fir.sdk;

final class ErrorCallbackRunnable implements Runnable {

    final Exception exception;
    final VersionCheckCallback callback;
    final CrashReporter crashReporter;

    ErrorCallbackRunnable(CrashReporter crashReporter, VersionCheckCallback callback, Exception exception) {
        this.crashReporter = crashReporter;
        this.callback = callback;
        this.exception = exception;
    }

    public final void run() {
        this.callback.onError(this.exception);
        this.callback.onFinish();
    }
}
