/*
 * Null-safe string checks used across the business layer. Blank means null, empty or whitespace
 * only; empty means null or zero length. isBlank also takes any Object, so map values and boxed
 * ids can be tested directly: null is blank, a CharSequence is tested as text, anything else is
 * not blank. camelToUnderline turns a camelCase key into the snake_case field name of an entity.
 */
package kd.tsc.recru.business.infra.util;

/**
 * 字符串工具类
 */
public final class HRStringUtils {

    private HRStringUtils() {
    }

    /**
     * 是否为空白：null、空串或只含空白字符
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 对象是否为空白：null 为空白，字符序列按文本判断，其它对象不为空白
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return isBlank(obj.toString());
        }
        return false;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 是否为空：null 或长度为 0
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 空安全的相等比较：两个 null 相等，一个 null 不相等
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == null) {
            return str2 == null;
        }
        return str1.equals(str2);
    }

    /**
     * 驼峰转下划线，例如 minSize -> min_size，startDate -> start_date
     */
    public static String camelToUnderline(String str) {
        if (isBlank(str)) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0 && str.charAt(i - 1) != '_') {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
