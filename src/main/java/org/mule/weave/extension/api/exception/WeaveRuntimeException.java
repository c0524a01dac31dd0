/*
 * Unchecked exception carrying only a message, with no constructor taking a cause.
 */
package org.mule.weave.extension.api.exception;

public class WeaveRuntimeException extends RuntimeException {

    public WeaveRuntimeException(String message) {
        super(message);
    }
}
