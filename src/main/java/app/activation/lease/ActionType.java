/*
 * Two constants naming which action a rejection refers to: activating or starting a trial.
 */
package app.activation.lease;

/**
 * Actions a rejection can name.
 */
public enum ActionType {
    ACTIVATE,
    TRIAL
}
