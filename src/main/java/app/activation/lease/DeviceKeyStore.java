/*
 * Gives the device its own RSA key pair, made lazily the first time either key is read and kept as
 * two encoded files in the no-backup directory. getPublicKey always reads the fixed alias,
 * getPrivateKey reads whichever alias it is given, and both go through read, which creates the
 * pair under a class-wide lock when a file is missing. publicKeySha256 turns a public key into the
 * fingerprint string that the state keeps beside the lease.
 */
package app.activation.lease;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The device's RSA key pair, made on first use and kept as encoded key files in the app's
 * no-backup directory.
 */
public final class DeviceKeyStore {
    /**
     * Base name shared by the public (.pub) and private (.key) files.
     */
    private static final String alias = "reuse_device_license_key_v1";
    private final File directory;

    public DeviceKeyStore(Context context) {
        this.directory = context.getNoBackupFilesDir();
    }

    public PublicKey getPublicKey() throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(read(alias, ".pub")));
    }

    /**
     * The alias parameter hides the field; a name with no files yet makes read generate a new pair
     * under that name.
     */
    public PrivateKey getPrivateKey(String alias) throws IOException, NoSuchAlgorithmException,
            InvalidKeySpecException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(alias, ".key")));
    }

    /**
     * Lowercase hex of the SHA-256 of the encoded key.
     */
    public static String publicKeySha256(PublicKey publicKey) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded())) {
            hex.append(ActivationFunction.hexFormatter.e(b));
        }
        return hex.toString();
    }

    /**
     * If only one of the two files exists, both are regenerated, so the remaining key is replaced
     * as well and any fingerprint taken of the old public key stops matching.
     */
    private byte[] read(String alias, String suffix) throws IOException, NoSuchAlgorithmException {
        File publicFile = new File(this.directory, alias + ".pub");
        File privateFile = new File(this.directory, alias + ".key");
        synchronized (DeviceKeyStore.class) {
            if (!publicFile.isFile() || !privateFile.isFile()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // 2048-bit RSA; a new pair is made only while a file is missing.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                Files.write(privateFile.toPath(), pair.getPrivate().getEncoded());
                Files.write(publicFile.toPath(), pair.getPublic().getEncoded());
            }
        }
        // The read comes after the lock is released, once both files are known to exist.
        return Files.readAllBytes(new File(this.directory, alias + suffix).toPath());
    }
}
