/*
 * Checked exception type that carries only a message, with no cause or extra fields.
 */
package app.activation.lease;

public final class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
