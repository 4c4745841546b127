/*
 * Caller-supplied string pairs attached to a crash: LinkedHashMap keeps insertion order, a
 * repeated key replaces its value, and put returns this for chaining.
 */
package im.fir.sdk;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The caller's key/value pairs sent with one crash.
 */
public class ExtraInfo {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public ExtraInfo put(String key, String value) {
        values.put(key, value);
        return this;
    }

    JSONObject toJson() {
        return new JSONObject(values);
    }
}
