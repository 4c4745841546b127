/*
 * Runs a VersionQuery with the stored install identifier and the app's package name and version
 * code. setAppInfo must come before execute, and VersionCheckTask later records the check through
 * the same AppInfo.
 */
package im.fir.sdk;

import android.content.Context;

/**
 * The version check made at start, for this app's package and version code.
 */
final class VersionCheckRequest {
    private final SdkSettings settings;
    private final InstallStore store;
    AppInfo appInfo;

    VersionCheckRequest(Context context, SdkSettings settings) {
        this.settings = settings;
        this.store = new InstallStore(context, settings);
    }

    void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    String execute() throws NetworkUnavailableException, BadResponseException {
        // The package name is passed as VersionQuery's installId argument, which becomes the path
        // segment.
        return new VersionQuery(settings, store.getIdentifier(), appInfo.packageName, appInfo.versionCode).query();
    }
}
