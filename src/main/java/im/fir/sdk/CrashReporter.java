/*
 * Sets up crash and error reporting from an API key, passed in or read from the application's
 * meta-data. The constructor builds the shared settings, install store, device collector and disk
 * queue, optionally installs the crash handler, then schedules install reporting, error reporting
 * and a due version check on BackgroundExecutor. reportCrash and reportError wrap a Throwable in a
 * Crash and send it off the calling thread; sendCrashRequest saves it to the disk queue when the
 * network is unavailable. checkVersion calls onStart on the caller's thread, and
 * fetchLatestVersion posts the outcome back on the main looper.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public final class CrashReporter {
    private final Context appContext;
    final SdkSettings settings;
    final InstallStore store;
    private final DeviceInfoCollector collector;
    final DiskQueue diskQueue;

    public static CrashReporter init(final Context context) {
        return new CrashReporter(context);
    }

    public static CrashReporter init(final Context context, final String apiKey) {
        return new CrashReporter(context, apiKey);
    }

    CrashReporter(final Context context) {
        this(context, null);
    }

    CrashReporter(final Context context, final String apiKey) {
        this(context, apiKey, true);
    }

    /**
     * Keeps only the application context. Throws NullPointerException for a null context or when
     * no key can be found; otherwise every background task below is queued before the constructor
     * returns.
     */
    CrashReporter(final Context context, final String apiKey,
                           final boolean shouldInitializeCrashReporting) {
        if (context == null) {
            throw new NullPointerException(
                    "You must set a non-null context");
        }
        this.appContext = context.getApplicationContext();
        String key = apiKey;
        // If the meta-data lookup throws, the exception is printed and key keeps the value that
        // was passed.
        if (TextUtils.isEmpty(key)) {
            try {
                ApplicationInfo ai = appContext.getPackageManager()
                        .getApplicationInfo(appContext.getPackageName(),
                                PackageManager.GET_META_DATA);
                key = ai.metaData.getString("BUG_HD_SDK_GENERAL_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (key == null) {
            throw new NullPointerException(
                    "You must provide a BugHD General key");
        }

        this.settings = new SdkSettings(key);
        this.store = new InstallStore(appContext, this.settings);
        this.collector = new DeviceInfoCollector(appContext);
        this.diskQueue = new DiskQueue(this.settings, appContext);

        // Only the public init paths reach this with true; callers of this constructor can pass
        // false to skip installing the crash handler.
        if (shouldInitializeCrashReporting) {
            CrashHandler.install(this);
        }

        // make sure this is setup
        this.diskQueue.init();

        // App Launched
        InstallRequest installRequest = new InstallRequest(appContext, this.settings);
        // The install request and the error request share the same collector and store, so both
        // report the same device identity.
        installRequest.setCollector(this.collector);
        installRequest.setStore(this.store);
        InstallJob installJob = new InstallJob(this.settings);
        installJob.setRequest(installRequest);
        BackgroundExecutor.execute(new InstallTask(this, installJob));

        // report error
        ErrorRequest errorRequest = new ErrorRequest(this.settings);
        errorRequest.setCollector(this.collector);
        errorRequest.setStore(this.store);
        ErrorJob errorJob = new ErrorJob(this.settings);
        errorJob.setRequest(errorRequest);
        BackgroundExecutor.execute(new ErrorTask(this, errorJob));

        //check new version
        AppInfo appInfo = new AppInfo(appContext);
        appInfo.setCheckConfig(this.settings.checkConfig);
        appInfo.setCheckRecord(this.settings.checkRecord);

        // The version request is queued only when AppInfo, given the settings' check config and
        // record, says a check is due.
        if (appInfo.shouldCheckVersion()) {
            VersionCheckRequest checkVersionRequest = new VersionCheckRequest(appContext, this.settings);
            checkVersionRequest.setAppInfo(appInfo);
            BackgroundExecutor.execute(new VersionCheckTask(this, checkVersionRequest));
        }
    }

    /**
     * Unlike reportError, the Crash is not marked handled and carries the caller's extra info.
     */
    public final void reportCrash(final Throwable exception, ExtraInfo extra) {
        Crash crash = new Crash(this.settings, exception);
        crash.setExtra(extra);
        sendReport(crash);
    }

    /**
     * Runtime info is captured here on the calling thread, so it reflects the moment of the
     * report, not when CrashTask runs.
     */
    private void sendReport(final Crash crash) {
        crash.setCollector(this.collector);
        crash.setStore(this.store);
        crash.setRuntimeInfo(new RuntimeInfo(this.appContext));

        CrashRequest crashRequest = new CrashRequest(this.settings);
        crashRequest.setCrash(crash);
        BackgroundExecutor.execute(new CrashTask(this, crashRequest, crash));
    }

    /**
     * callback must be non-null here, since onStart() is called directly on the calling thread
     * before the query is queued.
     */
    public final void checkVersion(final String installId, final int versionCode,
                                   final VersionCheckCallback callback) {
        callback.onStart();
        BackgroundExecutor.execute(new LatestVersionTask(this, installId, versionCode, callback));
    }

    public final void reportError(final Throwable exception) {
        Crash error = new Crash(this.settings, exception);
        error.markHandled();
        sendReport(error);
    }

    /**
     * Returns the call's result, or null when it throws; every failure is logged and none is
     * rethrown.
     */
    static String sendRequest(ApiCall request) {
        try {
            return request.execute();
        } catch (NetworkUnavailableException expected) {
            Log.w("FIR", "Could not send install info to BugHD, saving to disk to send later");
        } catch (BadResponseException expected) {
            Log.w("FIR", "Bad response when sending data to BugHD");
        } catch (Exception ex) {
            SdkLog.error("Problem sending error to BugHD", ex);
        }
        return null;
    }

    public final SettingsHolder getSettingsHolder() {
        return this.settings.holder;
    }

    public final void setSettingsHolder(final SettingsHolder settingsHolder) {
        this.settings.holder = settingsHolder;
    }

    private void postCallbackError(Exception e, VersionCheckCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new ErrorCallbackRunnable(this, callback, e));
        }
    }

    /**
     * Sends a crash; if the network is unavailable the crash is saved to disk for a later attempt.
     */
    void sendCrashRequest(ApiCall request, Crash crash) {
        // Only NetworkUnavailableException saves the crash for a later send; a bad response or
        // other failure is logged and the crash is dropped.
        try {
            request.execute();
        } catch (NetworkUnavailableException expected) {
            Log.w("FIR", "Could not send error(s) to BugHD, saving to disk to send later");
            this.diskQueue.save(crash);
        } catch (BadResponseException expected) {
            Log.w("FIR", "Bad response when sending data to BugHD");
        } catch (Exception ex) {
            SdkLog.error("Problem sending error to BugHD", ex);
        }
    }

    void fetchLatestVersion(String installId, int versionCode, VersionCheckCallback callback) {
        try {
            String result = VersionParser.parse(
                    new VersionQuery(this.settings, this.store.getIdentifier(), installId, versionCode).query());
            // A null parse result posts nothing, so in that case neither onSuccess nor onFinish
            // reaches the callback.
            if (result != null && callback != null) {
                new Handler(Looper.getMainLooper()).post(new SuccessCallbackRunnable(this, callback, result));
            }
        } catch (NetworkUnavailableException e) {
            // All three failure kinds go to onError on the main looper, each followed by onFinish.
            postCallbackError(e, callback);
        } catch (BadResponseException e) {
            postCallbackError(e, callback);
        } catch (Exception e) {
            postCallbackError(e, callback);
        }
    }
}
