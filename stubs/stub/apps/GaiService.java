package stub.apps;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stub.Replies;

/**
 * Stand-in for the platform's ai/gai GaiService (assistant sessions and chat). newSession(json
 * {assistantId, callbackInfo}) opens a session and answers {status, errCode, data: {sessionId}} as JSON
 * text. chat(json {sessionId, message: {skillId, skillType, inputParams, query}}) keeps the message and
 * the answer in the session; the answer is the configured reply (stub.Replies) for the gai_process
 * number of skillId when skillType is "process", else for the gai_gpt_assistant_config number of the
 * session's assistant (either also by id as text), with {input} (= query) and the inputParams filled. It
 * answers {status, errCode, errMsg, data: {sessionId, messageId, answer}} as JSON text, or a failure
 * (unknown session, no reply). The answer is then handed to the session's callbackInfo service through
 * the dispatcher; a callback that the dispatcher can't reach is reported on stderr.
 */
public final class GaiService {
    private static final Map<String, Session> SESSIONS = new LinkedHashMap<String, Session>();

    private GaiService() {
    }

    static synchronized void clear() {
        SESSIONS.clear();
    }

    public static String newSession(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        Session session = new Session();
        session.id = UUID.randomUUID().toString().replace("-", "");
        session.assistantId = request == null ? null : request.get("assistantId");
        session.callbackInfo = request == null ? null : request.getJSONObject("callbackInfo");
        synchronized (GaiService.class) {
            SESSIONS.put(session.id, session);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sessionId", session.id);
        return JSON.toJSONString(Model.ok(data));
    }

    public static String chat(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        String sessionId = request == null ? null : request.getString("sessionId");
        Session session;
        synchronized (GaiService.class) {
            session = sessionId == null ? null : SESSIONS.get(sessionId);
        }
        if (session == null) {
            return JSON.toJSONString(Model.fail("ai.gai.session", "No chat session " + sessionId + "."));
        }
        JSONObject message = request.getJSONObject("message");
        if (message == null) {
            message = new JSONObject();
        }
        String query = message.getString("query");
        String number;
        Object id;
        String entity;
        if ("process".equals(message.getString("skillType"))) {
            entity = "gai_process";
            id = message.get("skillId");
        } else {
            entity = "gai_gpt_assistant_config";
            id = session.assistantId;
        }
        number = Model.numberOf(entity, id);
        String reply = Replies.next(Model.key(number, id));
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("role", "user");
        user.put("content", query);
        user.put("message", message);
        synchronized (session) {
            session.messages.add(user);
        }
        if (reply == null) {
            return JSON.toJSONString(Model.noReply(entity, number, id));
        }
        Object inputParams = message.get("inputParams");
        String answer = Replies.fill(reply, Model.params(query, inputParams instanceof Map ? (Map<?, ?>) inputParams : null));
        Map<String, Object> assistant = new LinkedHashMap<String, Object>();
        String messageId;
        synchronized (session) {
            messageId = session.id + "-" + (session.messages.size() + 1);
            assistant.put("role", "assistant");
            assistant.put("messageId", messageId);
            assistant.put("content", answer);
            session.messages.add(assistant);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sessionId", session.id);
        data.put("messageId", messageId);
        data.put("answer", answer);
        String result = JSON.toJSONString(Model.ok(data));
        callBack(session, result);
        return result;
    }

    /** Hands the chat result to the session's callback service, as the platform does when the flow ends. */
    private static void callBack(Session session, String result) {
        JSONObject cb = session.callbackInfo;
        if (cb == null) {
            return;
        }
        try {
            Apps.invoke(cb.getString("cloudId"), cb.getString("appId"), cb.getString("serviceName"),
                    cb.getString("methodName"), new Object[]{result});
        } catch (RuntimeException e) {
            System.err.println("[gai] callback " + cb.getString("cloudId") + "/" + cb.getString("appId") + "/"
                    + cb.getString("serviceName") + "." + cb.getString("methodName") + " of session " + session.id
                    + " not delivered: " + e.getMessage());
        }
    }

    private static final class Session {
        String id;
        Object assistantId;
        JSONObject callbackInfo;
        final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    }
}
