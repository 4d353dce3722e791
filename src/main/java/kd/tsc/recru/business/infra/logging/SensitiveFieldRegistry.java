/*
 * Keeps one process-wide set of lower-cased key fragments that count as sensitive. The set is
 * seeded from every SensitiveEnum alias and can grow at runtime through register. isSensitive
 * tests field names against it, which is how the JSON masker decides which values to hide.
 */
package kd.tsc.recru.business.infra.logging;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.tsc.recru.common.enums.SensitiveEnum;

/**
 * 敏感字段注册
 */
@SuppressWarnings({
        /** 不需要通知ide插件 */
        "java:S2204"
})
public final class SensitiveFieldRegistry {

    /**
     * 默认敏感键名(统一小写)
     */
    private static final Set<String> SENSITIVE_KEYS_LOWER = ConcurrentHashMap.newKeySet();

    static {
        // Null and empty aliases are skipped, because an empty fragment is contained in every key
        // and would mark everything sensitive.
        Stream.of(SensitiveEnum.values())
                .flatMap(field -> Stream.of(field.getLowerCaseAliases()))
                .filter(alias -> alias != null && !alias.isEmpty())
                .forEach(SENSITIVE_KEYS_LOWER::add);
    }

    private SensitiveFieldRegistry() {}

    /**
     * 注册或新增
     *
     * @param key key
     */
    public static void register(String key) {
        if (key == null) {
            return;
        }
        String t = key.trim();
        if (t.isEmpty()) {
            return;
        }
        // Trimmed and lower-cased with the root locale, the same way lookups lower-case keys, so
        // matching ignores case. The concurrent set allows registration while other threads query
        // it.
        SENSITIVE_KEYS_LOWER.add(t.toLowerCase(Locale.ROOT));
    }

    /**
     * 判断key是否包含敏感键名
     *
     * @param key key
     * @return 是否敏感
     */
    public static boolean isSensitive(String key) {
        if (key == null) {
            return false;
        }
        String lowerCaseKey = key.toLowerCase(Locale.ROOT);
        // This is a substring test, not equality: if the set holds phone, the key mobilePhoneNo
        // lower-cases to mobilephoneno and counts as sensitive. Each call scans the whole set.
        return SENSITIVE_KEYS_LOWER.stream().anyMatch(lowerCaseKey::contains);
    }
}
