/*
 * Checked exception type that carries only a message, with no cause or extra fields.
 */
package app.activation.lease;

public final class ActivationException extends Exception {
    public ActivationException(String message) {
        super(message);
    }
}
