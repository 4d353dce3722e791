/*
 * Null-safe emptiness checks for object arrays, e.g. the DynamicObject[] that queries return.
 */
package kd.tsc.recru.business.infra.util;

/**
 * 数组工具类
 */
public final class HRArrayUtils {

    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
