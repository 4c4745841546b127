/*
 * The app key and report server that every request uses, plus the version-check interval and the
 * preference key for it.
 */
package im.fir.sdk;

final class SdkSettings {
    final String key;
    /**
     * volatile, so a holder replaced on one thread is seen by requests on others.
     */
    volatile SettingsHolder holder = new SettingsHolder();
    /**
     * How often a start may check for a new version, in milliseconds.
     */
    final long checkConfig = 24 * 60 * 60 * 1000L;
    /**
     * The preference that keeps the time of the last version check.
     */
    final String checkRecord = "last_version_check";

    SdkSettings(String key) {
        this.key = key;
    }
}
