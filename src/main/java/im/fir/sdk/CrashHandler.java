/*
 * Puts a reporting handler in front of the JVM's default uncaught-exception handler.
 */
package im.fir.sdk;

/**
 * Reports an uncaught exception, then hands it to the handler that was there before.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final CrashReporter reporter;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(CrashReporter reporter, Thread.UncaughtExceptionHandler previous) {
        this.reporter = reporter;
        this.previous = previous;
    }

    static void install(CrashReporter reporter) {
        // The current default is captured before being replaced, so each install wraps whatever
        // handler was installed at that moment.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(reporter, Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // Reported before passing the exception on, since the previous handler may end the
        // process.
        reporter.reportCrash(exception, null);
        // With no previous handler, the exception stops here.
        if (previous != null) {
            previous.uncaughtException(thread, exception);
        }
    }
}
