/*
 * Collects the model name, stream flag, input messages, tools and thinking settings for one
 * request, and serializes them to JSON with fastjson. Fastjson reads these values through the
 * getters, so the getter names determine the JSON field names.
 */
package kd.tsc.recru.business.infra.websearch;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WsRequestBody {

    private String model;
    private boolean stream;
    private final List<WebSearchInput> input = new ArrayList<>(10);
    private final List<Map<String, Object>> tools = new ArrayList<>(10);
    private Map<String, String> thinking = new HashMap<>(16);


    public static Builder builder() {
        return new Builder();
    }


    /**
     * Every builder call changes one shared body, and build returns that same instance rather than
     * a copy, so any builder call made after build still changes the returned body.
     */
    public static class Builder {
        private final WsRequestBody body = new WsRequestBody();

        public Builder model(String model) {
            body.model = model;
            return this;
        }

        public Builder stream(boolean stream) {
            body.stream = stream;
            return this;
        }

        /**
         * Messages are kept in the order they are added, so adding the system message first puts
         * it ahead of the user message in the request.
         */
        public Builder addInput(WebSearchInput input) {
            body.input.add(input);
            return this;
        }

        public Builder addTool(Map<String, Object> tool) {
            body.tools.add(tool);
            return this;
        }

        /**
         * The given map replaces the current thinking map instead of being merged into it.
         */
        public Builder putThinking(Map<String, String> thinking) {
            body.thinking = thinking;
            return this;
        }

        public WsRequestBody build() {
            return body;
        }
    }

    // 将对象转换为JSON字符串
    public String toJson() {
        // Serializes the body through its getters, including the nested messages and tool maps.
        return JSON.toJSONString(this);
    }
    public String getModel() {
        return model;
    }

    public boolean isStream() {
        return stream;
    }

    public List<WebSearchInput> getInput() {
        return input;
    }

    public List<Map<String, Object>> getTools() {
        return tools;
    }

    public Map<String, String> getThinking() {
        return thinking;
    }
}
