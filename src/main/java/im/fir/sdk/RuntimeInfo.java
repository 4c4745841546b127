/*
 * Captures time, free heap and screen orientation when constructed, not when toJson runs, so it
 * describes the moment it was made.
 */
package im.fir.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facts at the time of a report.
 */
final class RuntimeInfo {
    private final long time = System.currentTimeMillis();
    /**
     * freeMemory is the free part of the heap the runtime currently holds, not the device's free
     * memory.
     */
    private final long freeMemory = Runtime.getRuntime().freeMemory();
    private final int orientation;

    RuntimeInfo(Context context) {
        this.orientation = context.getResources().getConfiguration().orientation;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("time", time)
                .put("free_memory", freeMemory)
                .put("orientation", orientation);
    }
}
