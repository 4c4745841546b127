/*
 * Reads the app's package name and version once at construction. It keeps the time of the last
 * version check in the SDK's private preferences, the same file InstallStore opens. setCheckConfig
 * and setCheckRecord must be called before shouldCheckVersion or recordCheck, which use the
 * interval and preference key they set.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's package and version, and when its version was last checked.
 */
final class AppInfo {
    final String packageName;
    final String versionName;
    final int versionCode;
    private final SharedPreferences prefs;
    private long checkConfig;
    private String checkRecord;

    /**
     * The versionCode field is deprecated on newer Android.
     */
    @SuppressWarnings("deprecation")
    AppInfo(Context context) {
        this.packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves versionName null and versionCode 0 instead of failing.
            info = new PackageInfo();
        }
        this.versionName = info.versionName;
        this.versionCode = info.versionCode;
        this.prefs = context.getSharedPreferences("im.fir.sdk", Context.MODE_PRIVATE);
    }

    void setCheckConfig(long checkConfig) {
        this.checkConfig = checkConfig;
    }

    void setCheckRecord(String checkRecord) {
        this.checkRecord = checkRecord;
    }

    boolean shouldCheckVersion() {
        // A key never written reads as 0, so the first check is always due; with a one-day
        // interval and a check 10 hours ago, 36000000 < 86400000, so it is not due.
        return System.currentTimeMillis() - prefs.getLong(checkRecord, 0) >= checkConfig;
    }

    void recordCheck() {
        // commit writes synchronously, so the time is stored before this returns.
        prefs.edit().putLong(checkRecord, System.currentTimeMillis()).commit();
    }
}
