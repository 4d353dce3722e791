package stub.apps;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.Replies;

/**
 * Stand-in for the platform's ai/gai GaiProcessService (a process flow run on the model). syncCall
 * answers with the configured reply (stub.Replies) for the process's gai_process number (or its id as
 * text). The reply text is the flow's output: a JSON object whose entries become the reply's data, each
 * value as text (a nested value as its JSON) with {input} and {param name} filled from the call, in the shape
 * {status: true, errCode: "0", errMsg: "", data: {...}}. With no reply configured, or a reply that is
 * not a JSON object, it answers as a failed call: {status: false, errCode, errMsg, data: null}.
 */
public final class GaiProcessService {
    private GaiProcessService() {
    }

    public static Map<String, Object> syncCall(long processId, String input, Map<String, ?> param) {
        String number = Model.numberOf("gai_process", processId);
        String reply = Replies.next(Model.key(number, processId));
        if (reply == null) {
            return Model.noReply("gai_process", number, processId);
        }
        Map<String, Object> params = Model.params(input, param);
        Map<String, String> data = output(reply, params);
        if (data == null) {
            return Model.fail("ai.gai.process.output", "The output of gai_process "
                    + (number == null ? String.valueOf(processId) : number) + " is not a JSON object: " + reply);
        }
        return Model.ok(data);
    }

    /** The reply read as a JSON object (before filling, so filled text can't break it), values as filled text. */
    static Map<String, String> output(String reply, Map<String, Object> params) {
        Object parsed = parse(reply);
        if (!(parsed instanceof Map)) {
            parsed = parse(Replies.fill(reply, params));
        }
        if (!(parsed instanceof Map)) {
            return null;
        }
        Map<String, String> data = new LinkedHashMap<String, String>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) parsed).entrySet()) {
            Object v = fill(e.getValue(), params);
            data.put(String.valueOf(e.getKey()), v == null || v instanceof String ? (String) v : JSON.toJSONString(v));
        }
        return data;
    }

    /** The value with placeholders filled in every text it holds (a nested value stays valid JSON). */
    private static Object fill(Object value, Map<String, Object> params) {
        if (value instanceof String) {
            return Replies.fill((String) value, params);
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.put(String.valueOf(e.getKey()), fill(e.getValue(), params));
            }
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object item : (List<?>) value) {
                out.add(fill(item, params));
            }
            return out;
        }
        return value;
    }

    private static Object parse(String text) {
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
