package app.activation.lease;

/**
 * Base of the results an activation attempt can end in.
 */
public abstract class ActivationResult {
}
