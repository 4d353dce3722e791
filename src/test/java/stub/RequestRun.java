package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test helper: runs a request file from src/test/resources/requests through the runner, as the README's start does. */
public final class RequestRun {
    private RequestRun() {
    }

    /** Runs requests/NAME.json and returns its result lines, one per call. */
    public static List<JSONObject> run(String name) {
        return run(request(name));
    }

    /** Runs a request (e.g. one loaded with request(name) and changed) and returns its result lines. */
    public static List<JSONObject> run(JSONObject request) {
        List<JSONObject> lines = new ArrayList<>();
        for (String line : Runner.run(request)) {
            lines.add(JSON.parseObject(line, Feature.OrderedField));
        }
        return lines;
    }

    /** Loads requests/NAME.json, e.g. to change it or to call Runner.prepare and Runner.call step by step. */
    public static JSONObject request(String name) {
        try (InputStream in = RequestRun.class.getResourceAsStream("/requests/" + name + ".json")) {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
