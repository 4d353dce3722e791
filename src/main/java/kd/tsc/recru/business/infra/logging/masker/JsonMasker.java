/*
 * Parses a JSON string, masks every text value whose field name the registry reports as sensitive,
 * and writes the tree back out. maskNode recurses through objects and arrays and returns new
 * nodes, leaving the parsed input unchanged. maskValueForKey picks the mask from the key, checking
 * phone, e-mail and password aliases before falling back to a first-character mask.
 */
package kd.tsc.recru.business.infra.logging.masker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.tsc.recru.business.infra.logging.SensitiveFieldRegistry;
import kd.tsc.recru.business.infra.util.DesensitizeDataUtils;
import kd.tsc.recru.common.enums.SensitiveEnum;

/**
 * Json数据掩码
 */
public final class JsonMasker {
    /**
     * One mapper is shared by all calls; it is never reconfigured, and Jackson allows concurrent
     * reads and writes on it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonMasker() {}

    /**
     * 内容敏感时对json中进行脱敏
     *
     * @param raw json字符串
     * @return json字符串
     */
    public static String tryMask(String raw) {
        if (raw == null || raw.isEmpty()) return raw;
        // Null and empty input come back unchanged. Input that Jackson cannot parse yields null
        // rather than the input, so callers must read null as "not JSON".
        try {
            JsonNode node = MAPPER.readTree(raw);
            JsonNode masked = maskNode(node);
            return MAPPER.writeValueAsString(masked);
        } catch (Exception ex) {
            // 非JSON不处理
            return null;
        }
    }

    private static JsonNode maskNode(JsonNode node) {
        if (node == null) return null;
        if (node.isObject()) {
            // Works on a deep copy, so the original tree is untouched. Only existing keys are
            // overwritten during the loop, so iterating the fields is not disturbed.
            ObjectNode copied = (ObjectNode) node.deepCopy();
            Iterator<Map.Entry<String, JsonNode>> it = copied.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                String key = entry.getKey();
                JsonNode value = entry.getValue();
                // Only text values are masked directly. A sensitive key holding an object or array
                // is recursed into, and a numeric value such as a phone stored as a number passes
                // through unchanged.
                if (SensitiveFieldRegistry.isSensitive(key) && value != null && value.isTextual()) {
                    copied.put(key, maskValueForKey(key, value.asText()));
                } else {
                    copied.set(key, maskNode(value));
                }
            }
            return copied;
        }
        if (node.isArray()) {
            // Arrays are rebuilt element by element. Scalars fall through and are returned as they
            // are.
            ArrayNode arr = MAPPER.createArrayNode();
            for (JsonNode item : node) {
                arr.add(maskNode(item));
            }
            return arr;
        }
        return node;
    }

    /**
     * 根据key+规则进行掩码
     *
     * @param key   字段key
     * @param value 内容值
     * @return 掩码后的内容
     */
    private static String maskValueForKey(String key, String value) {
        if (value == null) return null;
        String lk = key.toLowerCase(Locale.ROOT);

        // The alias groups are checked in this order, so a key that matches several groups gets
        // the first matching style.
        if (Arrays.stream(SensitiveEnum.PHONE.getLowerCaseAliases())
                .anyMatch(lk::contains)) {
            return DesensitizeDataUtils.keepHeadTail(value, 3, 4);
        }
        if (Arrays.stream(SensitiveEnum.EMAIL.getLowerCaseAliases())
                .anyMatch(lk::contains)) {
            return DesensitizeDataUtils.maskEmail(value);
        }
        if (Arrays.stream(SensitiveEnum.PASSWORD.getLowerCaseAliases())
                .anyMatch(lk::contains)) {
            return "****";
        }
        // Fallback for other sensitive keys: token abc123 becomes a***, and a one-character or
        // empty value becomes *, so the length is not revealed.
        if (value.length() <= 1) return "*";
        return value.charAt(0) + "***";
    }
}
