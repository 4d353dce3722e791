/*
 * Holds one chat message for the search request body: a role plus a one-element content list. When
 * the body is serialized, the getters become the "role" and "content" JSON fields.
 */
package kd.tsc.recru.business.infra.websearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSearchInput {
    private final String role;
    private final List<Map<String, Object>> content;

    /**
     * Private, so a message can only be created through the system or user factories; each message
     * wraps its text in a single "input_text" part.
     */
    private WebSearchInput(String role, String text) {
        this.role = role;
        this.content = new ArrayList<>();
        Map<String, Object> content_ = new HashMap<>();
        content_.put("type", "input_text");
        content_.put("text", text);
        this.content.add(content_);
    }

    public static WebSearchInput system(String text) {
        return new WebSearchInput("system", text);
    }

    public static WebSearchInput user(String text) {
        return new WebSearchInput("user", text);
    }

    public String getRole() {
        return role;
    }

    /**
     * Returns the live list, so changes made by a caller show up in the serialized request.
     */
    public List<Map<String, Object>> getContent() {
        return content;
    }
}
