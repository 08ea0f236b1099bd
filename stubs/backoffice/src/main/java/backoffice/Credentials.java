/*
 * Stand-in for the app's back-office server: written from the app's DTOs and calls, not from any
 * published server.
 */
package backoffice;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the user name and password the way the app sends them, with the phrases both sides know.
 * <ul>
 * <li>REST basic authentication: user and password each AES-256/CBC/PKCS5 encrypted as the app's
 * AESCripto.encryptAES256 does it (key = SHA-256 of the shared phrase, Base64 of IV + cipher
 * text).</li>
 * <li>SOAP: the password as the app stores it (ABSCripto: AES-256/CBC/PKCS5, key = SHA-256 and
 * IV = MD5 of its phrase, hex).</li>
 * </ul>
 */
final class Credentials {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String REST_SHARED_PHRASE = "abs.ra.RouteAssistant/rest-credentials";
    private static final String PASSWORD_PHRASE = "abs.ra.RouteAssistant/password";
    private static final int IV_BYTES = 16;

    private Credentials() {
    }

    /** User and password of a REST request; both null when the header holds none. */
    static final class UserPassword {
        final String user;
        final String password;

        UserPassword(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /**
     * Reads an "Authorization: Basic ..." header whose user and password are AES-256 encrypted.
     * A value that does not decrypt counts as given in plain text; empty values stay empty.
     */
    static UserPassword fromBasicAuth(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return new UserPassword(null, null);
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return new UserPassword(null, null);
        }
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return new UserPassword(null, null);
        }
        return new UserPassword(decryptRest(pair.substring(0, colon)), decryptRest(pair.substring(colon + 1)));
    }

    /** The plain text of an AESCripto.encryptAES256 value, or the value itself when it is not one. */
    static String decryptRest(String encrypted) {
        if (encrypted.isEmpty()) {
            return encrypted;
        }
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            if (all.length <= IV_BYTES) {
                return encrypted;
            }
            byte[] key = MessageDigest.getInstance("SHA-256").digest(REST_SHARED_PHRASE.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(all, 0, IV_BYTES)));
            return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return encrypted;
        }
    }

    /**
     * The plain password of a SOAP request (the app sends its ABSCripto form), or the value itself
     * when it is not such a form.
     */
    static String decryptSoapPassword(String value) {
        if (value == null || value.isEmpty() || value.length() % 2 != 0) {
            return value;
        }
        byte[] bytes = new byte[value.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(value.charAt(i * 2), 16);
            int low = Character.digit(value.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return value;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        try {
            byte[] phrase = PASSWORD_PHRASE.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(phrase), "AES"),
                    new IvParameterSpec(MessageDigest.getInstance("MD5").digest(phrase)));
            return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return value;
        }
    }
}
