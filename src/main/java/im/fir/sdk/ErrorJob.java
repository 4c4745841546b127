/*
 * Holds the ErrorRequest that ErrorTask sends; setRequest must run before the task.
 */
package im.fir.sdk;

final class ErrorJob {
    final SdkSettings settings;
    ErrorRequest request;

    ErrorJob(SdkSettings settings) {
        this.settings = settings;
    }

    void setRequest(ErrorRequest request) {
        this.request = request;
    }
}
