/*
 * Builds the device JSON that install, error and crash reports embed. The app's package and
 * version are read once, when the collector is made, so toJson does no package lookup. The Build
 * fields describe the running device.
 */
package im.fir.sdk;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts of the device and the app, sent with every report.
 */
final class DeviceInfoCollector {
    private final AppInfo appInfo;

    DeviceInfoCollector(Context context) {
        this.appInfo = new AppInfo(context);
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("os_version", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("package", appInfo.packageName)
                .put("version_name", appInfo.versionName)
                .put("version_code", appInfo.versionCode);
    }
}
