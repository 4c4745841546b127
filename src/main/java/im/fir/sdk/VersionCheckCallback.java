/*
 * Version-check hooks, all no-ops by default, so subclasses override only those needed.
 */
package im.fir.sdk;

public abstract class VersionCheckCallback {

    public void onSuccess(String versionShort) {
    }

    public void onError(Exception trace) {
    }

    public void onStart() {
    }

    public void onFinish() {
    }
}
