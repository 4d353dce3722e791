package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in support: prints the platform events worth seeing (task progress, messages and SMS sent,
 * adverts published) as one JSON line each on stdout, as they happen.
 */
public final class Events {
    private Events() {
    }

    public static void emit(String kind, Object data) {
        JSONObject line = new JSONObject(true);
        line.put("event", kind);
        line.put("data", data);
        System.out.println(JSON.toJSONString(line));
    }
}
