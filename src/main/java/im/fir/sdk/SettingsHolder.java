/*
 * Paths are appended to baseUrl as is, so a trailing slash here would give a double slash, as in
 * base plus "/crashes".
 */
package im.fir.sdk;

/**
 * The report server that every request goes to. The default is the stand-in server on this
 * machine.
 */
public class SettingsHolder {
    final String baseUrl;

    public SettingsHolder() {
        this("http://127.0.0.1:18791");
    }

    public SettingsHolder(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
