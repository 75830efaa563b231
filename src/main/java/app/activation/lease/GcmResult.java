/*
 * Immutable holder for a nonce, ciphertext and tag as byte arrays, with equality, hashing and text
 * based on array contents.
 */
package app.activation.lease;

import java.util.Arrays;

public final class GcmResult {
    public final byte[] nonce;
    public final byte[] ciphertext;
    public final byte[] tag;

    /**
     * Keeps the caller's array references, so later changes to those arrays show through this
     * object.
     */
    public GcmResult(byte[] nonce, byte[] ciphertext, byte[] tag) {
        this.nonce = nonce;
        this.ciphertext = ciphertext;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof GcmResult) && t4.i_2.a(this.nonce, ((GcmResult) obj).nonce) && t4.i_2.a(this.ciphertext, ((GcmResult) obj).ciphertext) && t4.i_2.a(this.tag, ((GcmResult) obj).tag);
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode hashes contents, so two results with equal bytes hash alike even when
        // the arrays are distinct.
        return Arrays.hashCode(this.tag) + ((Arrays.hashCode(this.ciphertext) + (Arrays.hashCode(this.nonce) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "GcmResult(nonce=" + Arrays.toString(this.nonce) + ", ciphertext=" + Arrays.toString(this.ciphertext) + ", tag=" + Arrays.toString(this.tag) + ")";
    }
}
