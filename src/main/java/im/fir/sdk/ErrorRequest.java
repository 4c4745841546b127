/*
 * Builds the "/errors" body from the install identifier, the device JSON and the array of saved
 * crash objects. All three setters must be called before execute, because body() reads them during
 * the request.
 */
package im.fir.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the crashes that were saved to disk, all at once.
 */
final class ErrorRequest extends ApiCall {
    private DeviceInfoCollector collector;
    private InstallStore store;
    private JSONArray crashes;

    ErrorRequest(SdkSettings settings) {
        super(settings);
    }

    void setCollector(DeviceInfoCollector collector) {
        this.collector = collector;
    }

    void setStore(InstallStore store) {
        this.store = store;
    }

    void setCrashes(JSONArray crashes) {
        this.crashes = crashes;
    }

    @Override
    String path() {
        return "/errors";
    }

    @Override
    JSONObject body() throws JSONException {
        return new JSONObject()
                .put("identifier", store.getIdentifier())
                .put("device", collector.toJson())
                .put("crashes", crashes);
    }
}
