/*
 * Checked exception type that carries only a message, with no cause or extra fields.
 */
package app.activation.lease;

public final class LeaseException extends Exception {
    public LeaseException(String message) {
        super(message);
    }
}
