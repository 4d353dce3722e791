/**
 * Stand-in for the Ark "responses" API that WebSearchUtils posts to over HTTPS
 * ({model, stream, input:[{role, content:[{type:"input_text", text}]}], tools, thinking}, header
 * Authorization: Bearer <key>). The key must equal the recru_param value arkApiKey. No model can be had
 * here: the answer is the model stand-in's next reply for the model name (stub.Replies), with {input}
 * (the user text), {system} and {model} filled, in the shape the code reads
 * (output[type=message].content[type=output_text].text). No reply configured: HTTP 404 with the API's
 * error shape, which the caller handles as a failed call.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import stub.Replies;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class ArkHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String key = Http.setting("arkApiKey");
        if (key.isEmpty() || !("Bearer " + key).equals(Http.header(ex, "Authorization"))) {
            Http.json(ex, 401, error("AuthenticationError", "The API key is missing or invalid", "Unauthorized"));
            return;
        }
        JSONObject req;
        try {
            req = JSON.parseObject(Http.text(ex));
        } catch (RuntimeException e) {
            req = null;
        }
        String model = req == null ? null : req.getString("model");
        if (model == null || model.isEmpty()) {
            Http.json(ex, 400, error("MissingParameter", "The request body must be JSON with a model", "Bad Request"));
            return;
        }
        String reply = Replies.next(model);
        if (reply == null) {
            Http.json(ex, 404, error("InvalidEndpointOrModel.NotFound",
                    "The model " + model + " does not exist or you do not have access to it", "Not Found"));
            return;
        }
        String text = Replies.fill(reply, Http.map("input", inputText(req, "user"), "system", inputText(req, "system"), "model", model));
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> part = Http.map("type", "output_text", "text", text, "annotations", Collections.emptyList());
        Map<String, Object> message = Http.map("type", "message", "id", "msg_" + id, "role", "assistant",
                "status", "completed", "content", Collections.singletonList(part));
        Http.json(ex, 200, Http.map("id", "resp_" + id, "object", "response", "created_at", System.currentTimeMillis() / 1000,
                "model", model, "status", "completed", "output", Collections.singletonList(message)));
    }

    /** The texts of the given role's input_text parts (a plain string input counts as user text). */
    private static String inputText(JSONObject req, String role) {
        Object input = req.get("input");
        if (input instanceof String) {
            return "user".equals(role) ? (String) input : "";
        }
        StringBuilder sb = new StringBuilder();
        if (input instanceof JSONArray) {
            for (Object item : (JSONArray) input) {
                if (!(item instanceof JSONObject) || !role.equals(((JSONObject) item).getString("role"))) {
                    continue;
                }
                Object content = ((JSONObject) item).get("content");
                if (content instanceof String) {
                    sb.append(sb.length() > 0 ? "\n" : "").append(content);
                } else if (content instanceof JSONArray) {
                    for (Object c : (JSONArray) content) {
                        if (c instanceof JSONObject && "input_text".equals(((JSONObject) c).getString("type"))) {
                            sb.append(sb.length() > 0 ? "\n" : "").append(((JSONObject) c).getString("text"));
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    private static Map<String, Object> error(String code, String message, String type) {
        return Http.map("error", Http.map("code", code, "message", message, "type", type));
    }
}
