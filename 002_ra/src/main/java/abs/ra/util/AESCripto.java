package abs.ra.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) encryption.
 * <ul>
 * <li>encryptAES256: the user name and password sent as REST basic authentication. Key =
 * SHA-256 of SHARED_PHRASE (the back-office server holds the same phrase to decrypt), a random
 * 16-byte IV; the result is Base64 (no line breaks) of IV followed by the cipher text.</li>
 * <li>writeOutputFile: the database export. Key = PBKDF2WithHmacSHA1 of the password the user
 * typed (random 16-byte salt, 10000 iterations, 256 bits), a random 16-byte IV; the file holds
 * salt, IV, then the cipher text of the database file.</li>
 * </ul>
 */
public final class AESCripto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String SHARED_PHRASE = "abs.ra.RouteAssistant/rest-credentials";
    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA1";
    private static final int KEY_DERIVATION_ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private AESCripto() {
    }

    public static String encryptAES256(String plainText) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(SHARED_PHRASE.getBytes(StandardCharsets.UTF_8));
        byte[] iv = randomBytes(IV_BYTES);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Encrypts the file at inputPath into a new file at outputPath.
     */
    public static void writeOutputFile(String inputPath, String outputPath, String password)
            throws IOException, GeneralSecurityException {
        writeOutputFile(inputPath, new FileOutputStream(outputPath), password);
    }

    /**
     * Encrypts the file at inputPath into output, which is closed afterwards.
     */
    public static void writeOutputFile(String inputPath, OutputStream output, String password)
            throws IOException, GeneralSecurityException {
        try (OutputStream out = output; InputStream input = new FileInputStream(inputPath)) {
            byte[] salt = randomBytes(SALT_BYTES);
            byte[] iv = randomBytes(IV_BYTES);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_DERIVATION);
            byte[] keyBytes = keyFactory.generateSecret(
                    new PBEKeySpec(password.toCharArray(), salt, KEY_DERIVATION_ITERATIONS, KEY_BITS)).getEncoded();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));

            out.write(salt);
            out.write(iv);
            CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                cipherOut.write(buffer, 0, read);
            }
            // Writes the last padded block; closing it also closes out.
            cipherOut.close();
        }
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
