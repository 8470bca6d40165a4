/*
 * Wraps streams so data is encrypted or decrypted with a key derived from the password the object
 * holds. getEncryptStream writes a fresh random salt and IV as a plain header before the cipher
 * text, and getDecryptStream reads that header back to derive the same key, so both sides need
 * objects built with the same password. cipher is where key derivation and cipher setup happen for
 * both directions.
 */
package unity.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts files with a password, such as password-protected sources and schema
 * files. Format: a 16-byte salt, a 16-byte IV, then the data in AES/CBC/PKCS5Padding with a
 * 128-bit key derived from the password and salt by PBKDF2WithHmacSHA256 (65536 iterations).
 */
public class EncryptDecrypt {

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;
    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 128;

    /**
     * Kept as a String and turned into a char array for each stream, since every stream has its
     * own salt and so its own key.
     */
    private final String password;

    /**
     * Creates an encryptor for the password.
     */
    public EncryptDecrypt(String password) {
        this.password = password;
    }

    /**
     * Returns a stream that encrypts what is written to it into out; closing it finishes the data.
     */
    public OutputStream getEncryptStream(OutputStream out) throws IOException {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        // A new salt for every stream gives the same password a different key and different cipher
        // text each time.
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);
        random.nextBytes(iv);
        // Salt and IV are written unencrypted before the cipher stream wraps out, so the reader
        // finds them at offsets 0 and 16.
        out.write(salt);
        out.write(iv);
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, salt, iv));
    }

    /**
     * Returns a stream of the data decrypted from what getEncryptStream wrote into in.
     */
    public InputStream getDecryptStream(InputStream in) throws IOException {
        // readNBytes returns fewer bytes only at end of stream, so an input shorter than 32 bytes
        // leaves iv short and is reported as not encrypted.
        byte[] salt = in.readNBytes(SALT_LENGTH);
        byte[] iv = in.readNBytes(IV_LENGTH);
        if (iv.length < IV_LENGTH) throw new IOException(unity.jdbc.UnityDriver.i18n.getString("EncryptDecrypt.NotEncrypted"));
        // The returned stream reads the cipher text that follows the 32-byte header.
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, salt, iv));
    }

    private Cipher cipher(int mode, byte[] salt, byte[] iv) throws IOException {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            // Algorithm and key errors are wrapped as IOException so callers handle one exception
            // type for stream setup.
            throw new IOException(e);
        }
    }
}
