/*
 * Builds string IDs by joining the current millisecond time, a random per-class-load machine
 * number, the low part of the nano clock and a random salt into one decimal string, then
 * shortening it with base-62 encoding. The random source is shared by both the machine number and
 * every salt.
 */
package kd.tsc.recru.business.infra.util;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 全局唯一ID生成工具类
 */
public class UniqueIdUtil {

    /**
     * Digit alphabet in which a character's index is its value: 0-9, then A-Z for 10-35, then a-z
     * for 36-61.
     */
    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Drawn once when the class loads and is in the range 0-999, so every ID from one JVM carries
     * the same value.
     */
    private static final int MACHINE_ID = RANDOM.nextInt(1000); // 模拟机器ID

    /**
     * 将十进制字符串转换为Base62字符串
     *
     * @param decimalString 十进制数字的字符串表示（如"1234"）
     * @return Base62编码后的字符串
     */
    public static String encodeBase62(String decimalString) {
        // Input that BigInteger cannot parse throws NumberFormatException; an input of 0 skips the
        // loop and gives an empty string.
        BigInteger number = new BigInteger(decimalString);
        StringBuilder sb = new StringBuilder();
        // Repeated division by 62 yields digits from least significant upward, which is why the
        // builder is reversed; for example, 1234 gives remainder 56 ('u') and then 19 ('J'), so
        // the result is "Ju".
        while (number.compareTo(BigInteger.ZERO) > 0) {
            BigInteger[] divRem = number.divideAndRemainder(BigInteger.valueOf(62));
            sb.append(BASE62.charAt(divRem[1].intValue()));
            number = divRem[0];
        }
        return sb.reverse().toString();
    }

    /**
     * 生成全局唯一ID，由时间戳+机器ID+纳秒余数+4位随机数拼接后经Base62编码得到
     *
     * @return 全局唯一ID
     */
    public static String generateGlobalUniqueId() {
        long now = System.currentTimeMillis();        // 13位
        int nano = (int)(System.nanoTime() % 1000000);// 取nanoTime低6位
        int salt = RANDOM.nextInt(9999);              // 4位随机
        // 拼接：[13位时间戳][3位机器ID][6位nano][4位随机]，共26位
        String raw = String.format("%d%03d%06d%04d", now, MACHINE_ID, nano, salt);
        return encodeBase62(raw);
    }

}
