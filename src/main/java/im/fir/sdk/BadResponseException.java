/*
 * Thrown when the report server answers with a non-2xx status.
 */
package im.fir.sdk;

final class BadResponseException extends Exception {
    BadResponseException(String message) {
        super(message);
    }
}
