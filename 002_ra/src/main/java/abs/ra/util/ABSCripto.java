package abs.ra.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the user's password as the app stores it (global table, mobile device
 * data) and sends it in SOAP and REST requests. The same password always gives the same text, so
 * a typed password can be checked against the stored one by comparing the encrypted forms.
 * <p>
 * Form: AES-256/CBC/PKCS5Padding of the UTF-8 password, key = SHA-256 of KEY_PHRASE,
 * IV = MD5 of KEY_PHRASE, written as upper-case hex.
 */
public final class ABSCripto {

    private static final String KEY_PHRASE = "abs.ra.RouteAssistant/password";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ABSCripto() {
    }

    /**
     * The encrypted form of password; null for null.
     */
    public static String encryptPassword(String password) throws GeneralSecurityException {
        if (password == null) {
            return null;
        }
        Cipher cipher = newCipher(Cipher.ENCRYPT_MODE);
        return toHex(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The password of an encrypted form made by encryptPassword (hex in either case); null for
     * null.
     */
    public static String decryptPassword(String encryptedPassword) throws GeneralSecurityException {
        if (encryptedPassword == null) {
            return null;
        }
        Cipher cipher = newCipher(Cipher.DECRYPT_MODE);
        return new String(cipher.doFinal(fromHex(encryptedPassword)), StandardCharsets.UTF_8);
    }

    private static Cipher newCipher(int mode) throws GeneralSecurityException {
        byte[] phrase = KEY_PHRASE.getBytes(StandardCharsets.UTF_8);
        SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(phrase), "AES");
        IvParameterSpec iv = new IvParameterSpec(MessageDigest.getInstance("MD5").digest(phrase));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, iv);
        return cipher;
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    private static byte[] fromHex(String hex) throws GeneralSecurityException {
        if (hex.length() % 2 != 0) {
            throw new GeneralSecurityException("Not an encrypted password");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new GeneralSecurityException("Not an encrypted password");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
