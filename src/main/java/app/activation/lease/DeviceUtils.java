/*
 * Static helpers for the lease checks: reading the current boot id, loading a verifying key
 * bundled in the assets, checking an RSA signature, and turning a failed check into an exception.
 * verifySignature reports through its return value, and requireValid is what turns false into a
 * thrown ActivationSecurityException.
 */
package app.activation.lease;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Boot id, verifying keys and signature checks for the lease.
 */
public final class DeviceUtils {
    /**
     * The kernel's id of the current boot; it changes with every reboot.
     */
    public static String currentBootId() throws IOException {
        // trim drops the trailing newline the kernel file ends with; a read failure throws
        // IOException, which RetesteGateActivity treats as no valid lease.
        return new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/random/boot_id")), StandardCharsets.UTF_8).trim();
    }

    /**
     * The RSA key in asset keys/&lt;purpose&gt;/&lt;kid&gt;.der. A missing key throws.
     */
    public static PublicKey loadPublicKey(String kid, String purpose, Context context) throws IOException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        // Asset streams give no length up front, so the key is copied in 4096-byte chunks until
        // end of stream.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (InputStream input = context.getAssets().open("keys/" + purpose + "/" + kid + ".der")) {
            byte[] buffer = new byte[4096];
            for (int r; (r = input.read(buffer)) != -1; ) {
                encoded.write(buffer, 0, r);
            }
        }
        // The bytes must be a DER X.509 SubjectPublicKeyInfo; anything else throws
        // InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded.toByteArray()));
    }

    public static boolean verifySignature(PublicKey publicKey, byte[] data, byte[] signature)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // SHA256withRSA is PKCS#1 v1.5 signing with SHA-256.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        // A wrong signature returns false; a signature that cannot be parsed can throw
        // SignatureException instead.
        return verifier.verify(signature);
    }

    public static void requireValid(boolean valid) {
        if (!valid) {
            throw new ActivationSecurityException("Lease signature is not valid");
        }
    }
}
