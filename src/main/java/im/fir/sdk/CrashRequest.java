/*
 * Posts one crash's JSON to "/crashes"; setCrash must be called before execute, because body()
 * builds the JSON from it during the request.
 */
package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

final class CrashRequest extends ApiCall {
    private Crash crash;

    CrashRequest(SdkSettings settings) {
        super(settings);
    }

    void setCrash(Crash crash) {
        this.crash = crash;
    }

    @Override
    String path() {
        return "/crashes";
    }

    @Override
    JSONObject body() throws JSONException {
        return crash.toJson();
    }
}
