/** Stand-in for the platform's kd.bos.util.PasswordEncryptUtil: a salted one-way hash of a password (base64 salt "$" hex SHA-256). */
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public final class PasswordEncryptUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordEncryptUtil() {
    }

    public static String getEncryptePasswordWithSalt(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] hash = digest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return Base64.getEncoder().encodeToString(salt) + "$" + hex;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
