/*
 * Immutable blocked result holding a reason, an optional short code and an optional expiry time in
 * milliseconds, compared by value.
 */
package app.activation.lease;

public final class Blocked extends ActivationResult {
    public final String reason;
    public final String shortCode;
    public final Long expiresAtMs;

    public Blocked(String reason, String shortCode, Long expiresAtMs) {
        this.reason = reason;
        this.shortCode = shortCode;
        this.expiresAtMs = expiresAtMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof Blocked) && t4.i_2.a(this.reason, ((Blocked) obj).reason) && t4.i_2.a(this.shortCode, ((Blocked) obj).shortCode) && t4.i_2.a(this.expiresAtMs, ((Blocked) obj).expiresAtMs);
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // shortCode and expiresAtMs may be null and then add 0; reason is hashed directly.
        return (this.reason.hashCode() * 31 + (this.shortCode == null ? 0 : this.shortCode.hashCode())) * 31
                + (this.expiresAtMs == null ? 0 : this.expiresAtMs.hashCode());
    }

    @Override
    public final String toString() {
        return "Blocked(reason=" + this.reason + ", shortCode=" + this.shortCode + ", expiresAtMs=" + this.expiresAtMs + ")";
    }
}
