/*
 * Gathers one exception and its context for reporting. The setters must supply the store, device
 * collector and runtime info before toJson, which builds the JSON used by CrashRequest and
 * DiskQueue. extra may stay null. handled starts false until markHandled is called.
 */
package im.fir.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One exception with what is known of the app when it happened; its JSON is sent and saved.
 */
final class Crash {
    final SdkSettings settings;
    private final Throwable exception;
    private ExtraInfo extra;
    private DeviceInfoCollector collector;
    private InstallStore store;
    private RuntimeInfo runtimeInfo;
    private boolean handled;

    Crash(SdkSettings settings, Throwable exception) {
        this.settings = settings;
        this.exception = exception;
    }

    void setExtra(ExtraInfo extra) {
        this.extra = extra;
    }

    void setCollector(DeviceInfoCollector collector) {
        this.collector = collector;
    }

    void setStore(InstallStore store) {
        this.store = store;
    }

    void setRuntimeInfo(RuntimeInfo runtimeInfo) {
        this.runtimeInfo = runtimeInfo;
    }

    void markHandled() {
        this.handled = true;
    }

    JSONObject toJson() throws JSONException {
        StringWriter trace = new StringWriter();
        // printStackTrace includes the cause chain, so nested exceptions appear in the text.
        exception.printStackTrace(new PrintWriter(trace));
        // org.json drops a key whose value is null, so a null message or a missing extra leaves
        // that key out of the object.
        return new JSONObject()
                .put("class", exception.getClass().getName())
                .put("message", exception.getMessage())
                .put("stacktrace", trace.toString())
                .put("handled", handled)
                .put("extra", extra == null ? null : extra.toJson())
                .put("identifier", store.getIdentifier())
                .put("device", collector.toJson())
                .put("runtime", runtimeInfo.toJson());
    }
}
