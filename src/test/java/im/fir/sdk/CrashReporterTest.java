/*
 * Tests CrashReporter against a ReportServer on port 18791 that accepts only the key "key". The
 * reporter's network work runs on BackgroundExecutor. So each test calls drain(), which queues a
 * latch count-down behind that work and waits for it, before reading what the server gathered in
 * installs, crashes and versionQueries. tearDown stops the server and restores the default
 * uncaught-exception handler saved when the test instance was built, so a handler set during one
 * test does not outlive it.
 */
package im.fir.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured per test instance, before any init call in that test.
     */
    final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    ReportServer server;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer(18791);
        server.addKey("key");
    }

    @After
    public void tearDown() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    /** Waits until the reporter's background work is done. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // This only shows earlier tasks are done if BackgroundExecutor runs its tasks one at a
        // time in order; work queued later by those tasks is not waited for.
        BackgroundExecutor.execute(done::countDown);
        // Fails the test if the queued work takes more than 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    void setManifestKey(String key) {
        Bundle metaData = new Bundle();
        metaData.putString("BUG_HD_SDK_GENERAL_KEY", key);
        // Writes straight into the package info that the PackageManager returns, which is where
        // init(context) looks for the key.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    @Test
    public void initSendsInstallInfoWithTheGivenOrManifestKey() throws Exception {
        // With no key in the manifest, init(context) throws rather than starting.
        assertThrows(NullPointerException.class, () -> CrashReporter.init(context));
        CrashReporter.init(context, "key");
        setManifestKey("key");
        CrashReporter.init(context);
        setManifestKey("unknown");
        // The unknown key is refused with 401, so this start adds no install.
        CrashReporter.init(context);
        drain();
        // Three inits but two installs: "key" given directly, then read from the manifest.
        assertEquals(2, server.installs.size());
        JSONObject install = server.installs.get(0);
        assertEquals(context.getPackageName(), install.getJSONObject("device").getString("package"));
        // Both starts send the same identifier, so it stays the same from one start of the
        // reporter to the next.
        assertEquals(install.getString("identifier"), server.installs.get(1).getString("identifier"));
    }

    @Test
    public void reportCrashAndReportErrorSendTheCrash() throws Exception {
        CrashReporter reporter = CrashReporter.init(context, "key");
        reporter.reportCrash(new IllegalStateException("broken"), new ExtraInfo().put("user", "42"));
        reporter.reportError(new RuntimeException("handled"));
        drain();
        JSONObject crash = server.crashes.get(0);
        assertEquals("java.lang.IllegalStateException", crash.getString("class"));
        assertEquals("broken", crash.getString("message"));
        assertEquals("42", crash.getJSONObject("extra").getString("user"));
        assertEquals(server.installs.get(0).getString("identifier"), crash.getString("identifier"));
        // The trace names this test method, so it is the trace of the exception created here.
        assertTrue(crash.getString("stacktrace").contains("reportCrashAndReportErrorSendTheCrash"));
        assertTrue(crash.getJSONObject("device").has("model"));
        // reportCrash marks a crash unhandled and reportError marks it handled; index 1 relies on
        // the two being sent in call order.
        assertEquals(false, crash.getBoolean("handled"));
        assertEquals(true, server.crashes.get(1).getBoolean("handled"));
    }

    @Test
    public void aCrashWhileTheServerIsDownIsSentAtTheNextStart() throws Exception {
        server.stop();
        // A null ExtraInfo is accepted.
        CrashReporter.init(context, "key").reportCrash(new IllegalStateException("offline"), null);
        drain();
        // With the server unreachable, the crash is kept as one file under files/fir_crashes.
        File[] saved = new File(context.getFilesDir(), "fir_crashes").listFiles();
        assertEquals(1, saved.length);
        // Starts a fresh server on the same port, which is free because the old one was stopped;
        // tearDown stops the new one.
        setUp();
        CrashReporter.init(context, "key");
        drain();
        assertEquals("offline", server.crashes.get(0).getString("message"));
        // ReportServer files crashes sent to /crashes or /errors in the same list, so this holds
        // either way; the saved file must be gone once it is sent.
        assertEquals(0, new File(context.getFilesDir(), "fir_crashes").listFiles().length);
    }

    @Test
    public void aRefusedCrashIsNotSaved() throws Exception {
        // Unlike a network failure, a 401 answer must not leave a saved crash.
        CrashReporter.init(context, "unknown").reportCrash(new IllegalStateException("refused"), null);
        drain();
        assertEquals(0, server.crashes.size());
        // listFiles gives null for a missing directory, so this also requires that fir_crashes
        // exists after init.
        assertEquals(0, new File(context.getFilesDir(), "fir_crashes").listFiles().length);
    }

    @Test
    public void anUncaughtExceptionIsReported() throws Exception {
        CrashReporter.init(context, "key");
        // Nothing in this thread catches the exception, so it can only reach the server through
        // the default uncaught-exception handler in place after init.
        Thread thread = new Thread(() -> {
            throw new IllegalArgumentException("uncaught");
        });
        thread.start();
        thread.join();
        drain();
        assertEquals("uncaught", server.crashes.get(0).getString("message"));
    }

    @Test
    public void setSettingsHolderSendsToTheServerItNames() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        ReportServer other = new ReportServer(0);
        other.addKey("key");
        try {
            CrashReporter reporter = CrashReporter.init(context, "key");
            // Later sends must go to the named server instead of the one on 18791.
            reporter.setSettingsHolder(new SettingsHolder(other.url()));
            reporter.reportError(new RuntimeException("elsewhere"));
            drain();
            assertEquals("elsewhere", other.crashes.get(0).getString("message"));
            // The default server, which also knows "key", must get nothing once the holder is
            // replaced.
            assertEquals(0, server.crashes.size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void checkVersionCallsBackOnTheMainThread() throws Exception {
        List<String> events = new ArrayList<>();
        VersionCheckCallback callback = new VersionCheckCallback() {
            public void onStart() {
                events.add("start");
            }

            public void onSuccess(String versionShort) {
                events.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "") + versionShort);
            }

            public void onError(Exception trace) {
                events.add("error " + trace.getClass().getSimpleName());
            }

            public void onFinish() {
                events.add("finish");
            }
        };
        // Build 7 is the newest, so only a query with a version code below 7 gets an answer.
        server.publish("app", 7, "2.0");
        CrashReporter reporter = CrashReporter.init(context, "key");
        reporter.checkVersion("app", 6, callback);
        // Version code 7 is not behind build 7, so this check gets no success and no finish.
        reporter.checkVersion("app", 7, callback);
        drain();
        // Port 1 on loopback normally has no listener, so this check fails to connect.
        reporter.setSettingsHolder(new SettingsHolder("http://127.0.0.1:1"));
        reporter.checkVersion("app", 6, callback);
        drain();
        // onStart is called at once, but success, error and finish wait in the main looper until
        // this idle(), which puts all three starts first. The "main" prefix proves onSuccess ran
        // on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // no newer version than 7: only onStart
        assertEquals(Arrays.asList("start", "start", "start", "main 2.0", "finish", "error NetworkUnavailableException",
                "finish"), events);
    }

    @Test
    public void aStartChecksTheVersionOnlyOnceWithinTheInterval() throws Exception {
        // Each start is drained, so the first start's version query has finished before the second
        // start begins.
        CrashReporter.init(context, "key");
        drain();
        CrashReporter.init(context, "key");
        drain();
        // Two starts but one query, for the app's own package: the second start falls within the
        // check interval.
        assertEquals(Arrays.asList(context.getPackageName()), server.versionQueries);
    }
}
