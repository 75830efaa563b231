/*
 * Immutable result holding a short code and whether a trial is allowed, compared by value.
 */
package app.activation.lease;

public final class ActivationRequired extends ActivationResult {
    public final String shortCode;
    public final boolean trialEligible;

    public ActivationRequired(String shortCode, boolean trialEligible) {
        this.shortCode = shortCode;
        this.trialEligible = trialEligible;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof ActivationRequired) && t4.i_2.a(this.shortCode, ((ActivationRequired) obj).shortCode) && this.trialEligible == ((ActivationRequired) obj).trialEligible;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, added to the
        // shortCode hash times 31.
        return (this.shortCode.hashCode() * 31) + (this.trialEligible ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "ActivationRequired(shortCode=" + this.shortCode + ", trialEligible=" + this.trialEligible + ")";
    }
}
