/*
 * Provides a device id kept in the app's private "speech_synthesizer" preferences under "cuid";
 * once app data is cleared, the next call makes a new one.
 */
package com.baidu.speechsynthesizer.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtility {

    /**
     * An id of this device, made once and kept, so every call gives the same one.
     */
    public static synchronized String getCuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("speech_synthesizer", Context.MODE_PRIVATE);
        String cuid = prefs.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned, and the
            // class-level lock keeps two first calls from making different ids.
            prefs.edit().putString("cuid", cuid).commit();
        }
        return cuid;
    }
}
