/*
 * Masks personal data before it is written to the log. maskLog sends JSON text (an object or an
 * array) through JsonMasker, which masks the values of sensitive keys, and any other text, or JSON
 * that does not parse, through TextMasker, which masks phone numbers and e-mail addresses found
 * anywhere in it. keepHeadTail and maskEmail are the value masks JsonMasker applies to phone and
 * e-mail fields.
 */
package kd.tsc.recru.business.infra.util;

import kd.tsc.recru.business.infra.logging.masker.JsonMasker;
import kd.tsc.recru.business.infra.logging.masker.TextMasker;

/**
 * 数据脱敏工具类
 */
public final class DesensitizeDataUtils {

    private static final String MASK_CHAR = "*";

    private DesensitizeDataUtils() {
    }

    /**
     * 日志脱敏：JSON 按敏感字段脱敏，非 JSON 按文本规则脱敏
     *
     * @param raw 日志内容
     * @return 脱敏后的内容，null 与空串原样返回
     */
    public static String maskLog(String raw) {
        if (raw == null || raw.isEmpty()) {
            return raw;
        }
        String trimmed = raw.trim();
        // Only objects and arrays take the JSON path: a bare number such as a phone number also
        // parses as JSON and would come back unmasked.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            String masked = JsonMasker.tryMask(raw);
            if (masked != null) {
                return masked;
            }
        }
        return TextMasker.mask(raw);
    }

    /**
     * 邮箱脱敏：保留首字符与域名，例如 zhangsan@abc.com -> z***@abc.com
     */
    public static String maskEmail(String email) {
        if (email == null || email.isEmpty()) {
            return email;
        }
        int at = email.indexOf('@');
        if (at <= 0) {
            return email.length() <= 1 ? MASK_CHAR : email.charAt(0) + "***";
        }
        return email.charAt(0) + "***" + email.substring(at);
    }

    /**
     * 保留首尾若干字符，中间按长度替换为 *，例如 (13812345678, 3, 4) -> 138****5678；
     * 长度不超过 head + tail 时全部替换为 *
     */
    public static String keepHeadTail(String value, int keepHead, int keepTail) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        int head = Math.max(keepHead, 0);
        int tail = Math.max(keepTail, 0);
        int len = value.length();
        if (len <= head + tail) {
            return repeat(len);
        }
        return value.substring(0, head) + repeat(len - head - tail) + value.substring(len - tail);
    }

    private static String repeat(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(MASK_CHAR);
        }
        return sb.toString();
    }
}
