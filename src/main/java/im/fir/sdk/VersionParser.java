/*
 * Reads versionShort from the server's JSON answer.
 */
package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

final class VersionParser {
    /**
     * The versionShort of the server's answer, or null when it has no newer version.
     */
    static String parse(String answer) throws JSONException {
        // A missing key gives null; text that is not a JSON object throws JSONException.
        return new JSONObject(answer).optString("versionShort", null);
    }
}
