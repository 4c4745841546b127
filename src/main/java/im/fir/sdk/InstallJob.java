/*
 * Holds the InstallRequest that InstallTask sends; setRequest must run before the task.
 */
package im.fir.sdk;

final class InstallJob {
    final SdkSettings settings;
    InstallRequest request;

    InstallJob(SdkSettings settings) {
        this.settings = settings;
    }

    void setRequest(InstallRequest request) {
        this.request = request;
    }
}
