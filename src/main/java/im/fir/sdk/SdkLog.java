/*
 * Logs an error with its stack trace under one fixed tag.
 */
package im.fir.sdk;

import android.util.Log;

final class SdkLog {
    static void error(String message, Throwable e) {
        Log.e("FIR", message, e);
    }
}
