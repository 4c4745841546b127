/*
 * Thin wrapper over android.util.Log that writes every message under one tag; getLogLevel gives 1
 * when that tag is loggable at DEBUG and 0 otherwise.
 */
package com.baidu.speechsynthesizer.publicutility;

import android.util.Log;

public class SpeechLogger {
    private static final String TAG = "SpeechSynthesizer";

    public static int getLogLevel() {
        // Android's default tag level is INFO, so this gives 0 unless the tag's level has been
        // raised.
        return Log.isLoggable(TAG, Log.DEBUG) ? 1 : 0;
    }

    public static void logV(String msg) {
        Log.v(TAG, msg);
    }

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logI(String msg) {
        Log.i(TAG, msg);
    }

    public static void logW(String msg) {
        Log.w(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * logDebug and logInfo are plain aliases of logD and logI.
     */
    public static void logDebug(String msg) {
        logD(msg);
    }

    public static void logInfo(String msg) {
        logI(msg);
    }
}
