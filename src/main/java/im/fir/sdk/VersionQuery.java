/*
 * GET request for the latest version: installId is the path segment, and identifier and
 * versionCode are query parameters.
 */
package im.fir.sdk;

import android.net.Uri;

/**
 * Asks the report server for the latest version of an app.
 */
final class VersionQuery extends ApiCall {
    private final String identifier;
    private final String installId;
    private final int versionCode;

    VersionQuery(SdkSettings settings, String identifier, String installId, int versionCode) {
        super(settings);
        this.identifier = identifier;
        this.installId = installId;
        this.versionCode = versionCode;
    }

    @Override
    String path() {
        // Uri.encode escapes both strings, so "a b" becomes "a%20b".
        return "/apps/latest/" + Uri.encode(installId) + "?identifier=" + Uri.encode(identifier)
                + "&versionCode=" + versionCode;
    }

    String query() throws NetworkUnavailableException, BadResponseException {
        // body() stays null, so execute sends a GET.
        return execute();
    }
}
