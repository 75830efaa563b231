/*
 * Unchecked SecurityException subclass that carries only a message string.
 */
package app.activation.lease;

public final class ActivationSecurityException extends SecurityException {
    public ActivationSecurityException(String message) {
        super(message);
    }
}
