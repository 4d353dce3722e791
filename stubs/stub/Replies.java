package stub;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.apps.Apps;

/**
 * Stand-in support: what the model stand-ins answer, from the request's "replies" (no model can be had
 * here). A key is a gai_prompt or gai_process number (the stand-ins also accept the id as text), or an
 * Ark model name. A value is a text or a list of texts used in turn; once a list is used up its last
 * text keeps answering. {@link #clear()} also clears the state of every other-app stand-in
 * ({@link Apps#clear()}), so one call resets them all between runs.
 */
public final class Replies {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}\\s\"']+)\\}");
    private static final Map<String, List<String>> REPLIES = new HashMap<String, List<String>>();
    private static final Map<String, Integer> USED = new HashMap<String, Integer>();

    private Replies() {
    }

    /** Replaces the configured replies: value a text, or a list of texts used in turn (objects count as their JSON). */
    public static synchronized void set(Map<String, Object> replies) {
        REPLIES.clear();
        USED.clear();
        if (replies == null) {
            return;
        }
        for (Map.Entry<String, Object> e : replies.entrySet()) {
            List<String> texts = new ArrayList<String>();
            if (e.getValue() instanceof Collection) {
                for (Object item : (Collection<?>) e.getValue()) {
                    texts.add(text(item));
                }
            } else if (e.getValue() != null) {
                texts.add(text(e.getValue()));
            }
            if (!texts.isEmpty()) {
                REPLIES.put(e.getKey(), texts);
            }
        }
    }

    /** Forgets the replies and the state of every other-app stand-in (sessions, knowledge, adverts, agreements). */
    public static void clear() {
        synchronized (Replies.class) {
            REPLIES.clear();
            USED.clear();
        }
        Apps.clear();
    }

    /** Whether a reply is configured for the key. */
    public static synchronized boolean has(String key) {
        return key != null && REPLIES.containsKey(key);
    }

    /** The next reply for the key, or null when none is configured. */
    public static synchronized String next(String key) {
        List<String> texts = key == null ? null : REPLIES.get(key);
        if (texts == null) {
            return null;
        }
        Integer used = USED.get(key);
        int index = used == null ? 0 : used;
        USED.put(key, index + 1);
        return texts.get(Math.min(index, texts.size() - 1));
    }

    /** Fills {input} and {name} placeholders whose name is a key of params; other braces stay as they are. */
    public static String fill(String reply, Map<String, ?> params) {
        if (reply == null || params == null || params.isEmpty()) {
            return reply;
        }
        Matcher m = PLACEHOLDER.matcher(reply);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = m.group();
            if (params.containsKey(name)) {
                Object v = params.get(name);
                value = v == null ? "" : text(v);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String text(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Collection) {
            return JSON.toJSONString(value);
        }
        return String.valueOf(value);
    }
}
