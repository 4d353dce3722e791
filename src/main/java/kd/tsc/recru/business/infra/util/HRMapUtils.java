/*
 * Map helpers: a null-safe emptiness check, and splitMap, which cuts a map into consecutive
 * chunks of at most a given size while keeping the source map's iteration order.
 */
package kd.tsc.recru.business.infra.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map工具类
 */
public final class HRMapUtils {

    private HRMapUtils() {
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    /**
     * 按批次大小拆分 Map，例如 45 个元素、批次 20 拆为 20、20、5 三个 Map；空 Map 返回空列表
     */
    public static <K, V> List<Map<K, V>> splitMap(Map<K, V> map, int batchSize) {
        List<Map<K, V>> result = new ArrayList<>();
        if (isEmpty(map)) {
            return result;
        }
        int size = batchSize <= 0 ? map.size() : batchSize;
        Map<K, V> current = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            current.put(entry.getKey(), entry.getValue());
            if (current.size() >= size) {
                result.add(current);
                current = new LinkedHashMap<>();
            }
        }
        if (!current.isEmpty()) {
            result.add(current);
        }
        return result;
    }
}
