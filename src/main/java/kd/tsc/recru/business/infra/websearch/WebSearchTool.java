/*
 * Supplies the default search-tool and thinking settings for a request. Each call builds new maps,
 * so a caller can change one result without affecting the others.
 */
package kd.tsc.recru.business.infra.websearch;

import java.util.HashMap;
import java.util.Map;

public class WebSearchTool {
    /**
     * Describes a web search tool limited to 5 results, with a fixed approximate user location.
     */
    public static Map<String, Object> defaultSearch() {
        Map<String, Object> userLocation = new HashMap<>(8);
        userLocation.put("type", "approximate");
        userLocation.put("country", "中国");
        userLocation.put("region", "广东");
        userLocation.put("city", "深圳");
        Map<String, Object> tool = new HashMap<>(4);
        tool.put("type", "web_search");
        tool.put("limit", 5);
        tool.put("user_location", userLocation);
        return tool;
    }

    /**
     * Marks the model's thinking mode as disabled.
     */
    public static Map<String, String> defaultThinking() {
        Map<String, String> thinking = new HashMap<>(4);
        thinking.put("type", "disabled");
        return thinking;
    }
}
