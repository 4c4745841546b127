/*
 * Keeps a random install identifier under "identifier" in the SDK's private preferences; it is
 * created on first use and reused after that.
 */
package im.fir.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the id of this install: random, made once.
 */
final class InstallStore {
    private final SharedPreferences prefs;

    InstallStore(Context context, SdkSettings settings) {
        this.prefs = context.getSharedPreferences("im.fir.sdk", Context.MODE_PRIVATE);
    }

    synchronized String getIdentifier() {
        String identifier = prefs.getString("identifier", null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            // The method is synchronized and the write is committed, so concurrent first calls on
            // one instance share an id; clearing app data makes a new one.
            prefs.edit().putString("identifier", identifier).commit();
        }
        return identifier;
    }
}
