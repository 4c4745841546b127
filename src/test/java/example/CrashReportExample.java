/*
 * Runs CrashReporter the way an app would and prints what happens. It starts a ReportServer on
 * port 18791 and writes the key into the app's manifest meta-data through Robolectric's package
 * manager, so that init(context) can read it. It then sends one crash and one handled error and
 * asks for a newer version. Finally it pumps the main looper until onFinish or three seconds pass,
 * and prints what the server stored.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import im.fir.sdk.CrashReporter;
import im.fir.sdk.ExtraInfo;
import im.fir.sdk.VersionCheckCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ReportServer;

/**
 * Starts crash reporting as an app would, against the stand-in report server, which knows the key
 * "example-key" and has version 2.0 (build 2) of this app:
 * mvn -B test -Dtest=CrashReportExample [-Dkey=example-key] [-Dmessage=...] [-Dextra=k=v] [-DversionCode=1]
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {
    /**
     * volatile so the loop sees the flag set in onFinish, whichever thread runs it.
     */
    volatile boolean finished;

    @Test
    public void report() throws Exception {
        // Sends android.util.Log output, the reporter's included, to the console.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ReportServer server = new ReportServer(18791);
        server.addKey("example-key");
        server.publish(context.getPackageName(), 2, "2.0");
        Bundle metaData = new Bundle();
        metaData.putString("BUG_HD_SDK_GENERAL_KEY", System.getProperty("key", "example-key"));
        // Must be set before CrashReporter.init, which takes the key from this meta-data;
        // CrashReporterTest shows init(context) throws NullPointerException when no key is there.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;

        CrashReporter reporter = CrashReporter.init(context);
        String message = System.getProperty("message", "Something went wrong");
        // A limit of 2 keeps any further '=' inside the value, so "a=b=c" gives key "a" and value
        // "b=c". A value with no '=' gives one element, and extra[1] then throws.
        String[] extra = System.getProperty("extra", "user=42").split("=", 2);
        reporter.reportCrash(new IllegalStateException(message), new ExtraInfo().put(extra[0], extra[1]));
        reporter.reportError(new RuntimeException(message));
        // With the default versionCode 1, build 2 is newer, so onSuccess "2.0" and onFinish come;
        // with 2 or more, only onStart comes and the loop runs out.
        reporter.checkVersion(context.getPackageName(), Integer.getInteger("versionCode", 1), new VersionCheckCallback() {
            public void onStart() {
                System.out.println("onStart");
            }

            public void onSuccess(String versionShort) {
                System.out.println("onSuccess " + versionShort);
            }

            public void onError(Exception trace) {
                System.out.println("onError " + trace);
            }

            public void onFinish() {
                System.out.println("onFinish");
                finished = true;
            }
        });
        // no newer version calls back nothing, so this waits three seconds at most
        for (int i = 0; i < 60 && !finished; i++) {
            // The sleep gives the background sends real time; idle() then runs any callbacks
            // posted to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        // Stopping first means no request can still add to the lists while they are printed.
        for (JSONObject install : server.installs) {
            System.out.println("server got install " + install);
        }
        for (JSONObject crash : server.crashes) {
            // This only shortens the printed line, but it changes the JSON object stored in
            // server.crashes.
            crash.remove("stacktrace");
            System.out.println("server got crash " + crash);
        }
    }
}
