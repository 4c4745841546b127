/*
 * Wraps the I/O failure of a request to the report server.
 */
package im.fir.sdk;

final class NetworkUnavailableException extends Exception {
    NetworkUnavailableException(Throwable cause) {
        super(cause);
    }
}
