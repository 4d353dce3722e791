/** Stand-in for the platform's kd.bos.util.StringUtils: text checks the code calls. */
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** True for a non-empty text of digits only. */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
