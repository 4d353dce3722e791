/** Stand-in for the platform's kd.bos.login.utils.StringUtils: random digit strings. */
package kd.bos.login.utils;

import java.security.SecureRandom;

public final class StringUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    public static String randomNumber(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return sb.toString();
    }
}
