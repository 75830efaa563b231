/*
 * Decodes the lease signature text from Base64url into raw bytes; invalid input throws
 * IllegalArgumentException.
 */
package codec;

import java.util.Base64;

/**
 * Decodes the lease's signature text.
 */
public final class SignatureCodec {
    /**
     * Base64url, with or without padding.
     */
    public static byte[] decode(String encoded) {
        return Base64.getUrlDecoder().decode(encoded);
    }
}
