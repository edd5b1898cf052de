package org.fennonix.protoplex.api.server;

/**
 * Exception thrown when someone is trying to send something, but the queue is over capacity.
 */
public class OutputQueueOverflowException extends RuntimeException {

    /**
     * Unchecked, so callers of send or enqueue are not forced to catch it even though those
     * methods declare it.
     */
    public OutputQueueOverflowException() {
        super();
    }

    public OutputQueueOverflowException(String message) {
        super(message);
    }

    public OutputQueueOverflowException(String message, Throwable cause) {
        super(message, cause);
    }

    public OutputQueueOverflowException(Throwable cause) {
        super(cause);
    }
}
