/*
 * Tests drive the chat, current-user and embedding-model application methods through the stub
 * runner. `RequestRun.run` plays a named scenario and returns one JSON line per call, and the
 * assertions read each line's "result" by index, so they depend on the scenario's call order.
 * Values carry across calls: ids returned by one call are looked up in the history returned by a
 * later one. The avatar test edits the scenario's request and prepares the runner again before
 * each direct call.
 */
package kd.tsc.recru.business.application.infra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;

/** Chat history, the current user and the embedding models. */
class InfraJobsTest {
    /**
     * Fully qualified method name that `Runner.callLine` takes as its target.
     */
    private static final String USER_INFO = "kd.tsc.recru.business.application.user.UserInfoApp.getUserInfo";

    @Test
    void chatHistory() {
        // Indexes 0 to 6 below follow the order in which the "infra-chat" scenario lists its
        // calls.
        List<JSONObject> out = RequestRun.run("infra-chat");
        // Compares serialized text, so the value types count too: the ids are numbers here, while
        // skillId in the next check is a string.
        assertEquals("{\"agentId\":\"team_create\",\"messageId\":5401,\"sessionId\":5301}",
                out.get(0).getJSONObject("result").toJSONString());
        JSONObject withAi = out.get(1).getJSONObject("result");
        assertEquals("{\"assistantId\":5101,\"skillId\":\"5201\",\"skillType\":\"process\"}",
                withAi.getJSONObject("teamAssistant").toJSONString());
        // The responsibility assistant reports skillId as the string "0", not as a missing key.
        assertEquals("0", withAi.getJSONObject("responsibilityAssistant").getString("skillId"));
        // Kept so that it can be matched against the session listed in output 4.
        long newSession = out.get(2).getJSONObject("result").getLongValue("sessionId");

        JSONArray history = out.get(3).getJSONArray("result");
        assertEquals(1, history.size());
        JSONObject session = history.getJSONObject(0);
        assertEquals("2", session.getString("sessionStatus"));
        assertEquals("as-1", session.getString("agentSessionId"));
        JSONArray messages = session.getJSONArray("messageContent");
        assertEquals("{\"text\":\"团队已组建\"}", messages.getJSONObject(0).getString("content"));
        // Ties output 1 to the stored history: the second message of the session carries the
        // messageId returned there, at seq 2.
        assertEquals(withAi.getLongValue("messageId"), messages.getJSONObject(1).getLongValue("messageId"));
        assertEquals(2, messages.getJSONObject(1).getIntValue("seq"));
        assertEquals(newSession, out.get(4).getJSONArray("result").getJSONObject(0).getLongValue("sessionId"));
        // fastjson `JSONObject` equality compares the map contents, so the assistant read back in
        // output 5 must hold the same keys and values as in output 1.
        assertEquals(withAi.getJSONObject("teamAssistant"), out.get(5).getJSONObject("result").getJSONObject("teamAssistant"));
        assertTrue(out.get(6).getJSONObject("result").isEmpty());

        // a message already finished (status "1") is not overwritten
        Runner.callLine("kd.tsc.recru.business.application.infra.ChatInfraApp.chat",
                JSON.parseArray("[{\"agentId\":\"team_create\",\"sessionId\":\"5301\",\"messageId\":\"5401\",\"content\":\"again\"}]"));
        // The raw response line is searched as text, so the check needs no parsing.
        String line = Runner.callLine("kd.tsc.recru.business.application.infra.ChatInfraApp.getHistory", JSON.parseArray("[\"team_create\"]"));
        assertTrue(line.contains("团队已组建") && !line.contains("again"));
    }

    @Test
    void currentUserAndSettings() {
        List<JSONObject> out = RequestRun.run("infra-user");
        JSONObject user = out.get(0).getJSONObject("result");
        assertEquals("张三", user.getString("name"));
        assertTrue(user.getString("img").matches("http://127\\.0\\.0\\.1:\\d+/upload/avatar/zs\\.png"));
        // One entry per node for user 1001, with makeSure true for node 5601 and false for node
        // 5602.
        assertEquals("[{\"makeSure\":true,\"userId\":1001,\"nodeId\":5601},{\"makeSure\":false,\"userId\":1001,\"nodeId\":5602}]",
                JSON.toJSONString(out.get(1).getJSONArray("result")));
        assertTrue(out.get(2).getJSONArray("result").isEmpty());
    }

    @Test
    void avatarUrlRules() {
        // The scenario's request is edited in place and handed to `Runner.prepare` again after
        // each change, so that the next call sees the new user id.
        JSONObject request = RequestRun.request("infra-user");
        request.getJSONObject("user").put("id", 1002);
        Runner.prepare(request);
        // For user 1002 the img is an absolute https address, with no local-host prefix.
        assertTrue(Runner.callLine(USER_INFO, new JSONArray()).contains("\"img\":\"https://cdn.example/ls.png\""));
        request.getJSONObject("user").put("id", 1003);
        Runner.prepare(request);
        JSONObject unknown = JSON.parseObject(Runner.callLine(USER_INFO, new JSONArray())).getJSONObject("result");
        // For the unknown user 1003 the result holds only the img key, which points at the default
        // person image.
        assertEquals(1, unknown.size());
        assertTrue(unknown.getString("img").endsWith("/images/pc/emotion/default_person_82_82.png"));
    }

    @Test
    void embeddingModels() {
        JSONArray models = RequestRun.run("infra-embedding").get(0).getJSONArray("result");
        // The first model returned has the number "word_overlap".
        assertEquals("word_overlap", models.getJSONObject(0).getString("number"));
    }
}
