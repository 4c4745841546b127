/*
 * Posts the install identifier and the device JSON to "/installs". setCollector and setStore must
 * be called before execute, since body() reads both while the request runs.
 */
package im.fir.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class InstallRequest extends ApiCall {
    private DeviceInfoCollector collector;
    private InstallStore store;

    InstallRequest(Context context, SdkSettings settings) {
        super(settings);
    }

    void setCollector(DeviceInfoCollector collector) {
        this.collector = collector;
    }

    void setStore(InstallStore store) {
        this.store = store;
    }

    @Override
    String path() {
        return "/installs";
    }

    @Override
    JSONObject body() throws JSONException {
        return new JSONObject()
                .put("identifier", store.getIdentifier())
                .put("device", collector.toJson());
    }
}
