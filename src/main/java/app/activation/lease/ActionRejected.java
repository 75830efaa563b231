/*
 * Immutable result describing a rejected action: the action type, a reason text and an optional
 * short code, compared by value.
 */
package app.activation.lease;

public final class ActionRejected extends ActivationResult {
    public final ActionType action;
    public final String reason;
    public final String shortCode;

    public ActionRejected(ActionType action, String reason, String shortCode) {
        this.action = action;
        this.reason = reason;
        this.shortCode = shortCode;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same instance returns true at once; otherwise action is compared with == and the two
        // strings through t4.i_2.a.
        if (this != obj) {
            return (obj instanceof ActionRejected) && this.action == ((ActionRejected) obj).action && t4.i_2.a(this.reason, ((ActionRejected) obj).reason) && t4.i_2.a(this.shortCode, ((ActionRejected) obj).shortCode);
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // A null shortCode adds 0. Objects that differ only by a missing code therefore still hash
        // consistently with equals.
        return (this.action.hashCode() * 31 + this.reason.hashCode()) * 31
                + (this.shortCode == null ? 0 : this.shortCode.hashCode());
    }

    @Override
    public final String toString() {
        return "ActionRejected(action=" + this.action + ", reason=" + this.reason + ", shortCode=" + this.shortCode + ")";
    }
}
