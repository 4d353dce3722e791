/** Stand-in for the platform's kd.bos.entity.cache.AppCache: in-memory caches by name. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String name) {
        Map<String, Object> cache = CACHES.computeIfAbsent(name, k -> new ConcurrentHashMap<String, Object>());
        return (key, value) -> {
            if (value == null) {
                cache.remove(key);
            } else {
                cache.put(key, value);
            }
        };
    }
}
