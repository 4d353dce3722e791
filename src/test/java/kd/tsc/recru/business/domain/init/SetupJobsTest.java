/*
 * Tests of the recruiting setup jobs, driven by JSON request files loaded and run through
 * RequestRun, where each result line answers one call of the request and is read by its index.
 * firstTimeSetup and updateConfigItems check the results of whole runs, and schemeMarks checks the
 * results of calls against its request's data. setupFailureMessages loads a request, edits its
 * data tables or user, and checks the error text that comes back. For status checks it first calls
 * Runner.prepare on the edited request, then calls updateInitStatus by name through status().
 */
package kd.tsc.recru.business.domain.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;

class SetupJobsTest {
    /**
     * Fully qualified class name with a trailing dot, so that appending a method name gives a call
     * target such as the one status() builds.
     */
    private static final String SERVICE = "kd.tsc.recru.business.domain.init.InitConfigService.";

    @Test
    void firstTimeSetup() {
        List<JSONObject> out = RequestRun.run("setup-init");
        assertEquals("[]", out.get(1).getString("result"));
        assertEquals("", out.get(2).getString("result"));
        // The dotted key is read as one literal key of each row, not as a path; the three keys
        // must come back in this order.
        assertEquals("[\"k1\",\"k2\",\"keep\"]", JSON.toJSONString(column(out.get(3), "entryentity.secretkey")));
        JSONArray params = out.get(4).getJSONArray("result");
        assertEquals("sign1", params.getJSONObject(0).getString("value"));
        assertEquals(5, params.size());
        // The second parameter's value is Base64 text and is decoded as UTF-8 before it is
        // checked.
        String secret = new String(Base64.getDecoder().decode(params.getJSONObject(1).getString("value")), StandardCharsets.UTF_8);
        // The prefix "Recru!@#" is 8 characters, so a 22-character secret leaves 14 characters
        // after it.
        assertTrue(secret.startsWith("Recru!@#") && secret.length() == 22);
        DynamicObject app = QueryServiceHelper.queryOne("third_app", "syspwd", null);
        // The stored third-party app password must be set and must not contain the decoded secret
        // as plain text.
        assertTrue(!app.getString("syspwd").isEmpty() && !app.getString("syspwd").contains(secret));
        // The comparison is on exact JSON text, which works because RequestRun parses result lines
        // with Feature.OrderedField and keeps the field order.
        assertEquals("{\"number\":\"recru_hrai_agent\",\"email\":\"recru_hrai_agent@company.example\",\"usertype\":\"6\"}",
                out.get(5).getJSONArray("result").getJSONObject(1).toJSONString());
    }

    @Test
    void schemeMarks() {
        List<JSONObject> out = RequestRun.run("setup-marks");
        // The first two calls of setup-marks must answer with no result at all.
        assertNull(out.get(0).get("result"));
        assertNull(out.get(1).get("result"));
        assertEquals("[{\"initialscheme.number\":\"scheme1\",\"initialschemeentryid\":12,\"completeduser\":1001}]",
                JSON.toJSONString(out.get(2).getJSONArray("result")));
        // The fourth and fifth calls must both get the same empty-input message.
        assertEquals("输入参数不能为空！", out.get(3).getString("result"));
        assertEquals("输入参数不能为空！", out.get(4).getString("result"));
    }

    @Test
    void updateConfigItems() {
        List<JSONObject> out = RequestRun.run("setup-config");
        assertEquals("[]", out.get(0).getString("result"));
        assertEquals("[\"k9\"]", JSON.toJSONString(column(out.get(1), "entryentity.secretkey")));
        assertEquals("[\"https://video2.example\",\"tpl2\"]", JSON.toJSONString(column(out.get(2), "value")));
        // Neither the one-part "m1" nor the three-part "m2::k2::x" is accepted, and each gets its
        // own message.
        assertEquals("[\"公共服务配置项【modelConfig】中的【m1】配置格式错误！\",\"公共服务配置项【modelConfig】中的【m2::k2::x】配置格式错误！\"]",
                out.get(3).getString("result"));
        assertEquals("[\"模型服务中编码为【[m1, m3]】的配置信息与公共服务配置的数量不一致！\"]", out.get(4).getString("result"));
    }

    @Test
    void setupFailureMessages() {
        JSONObject request = RequestRun.request("setup-init");
        // Without the third_app table, call 1 reports that the app named in the message cannot be
        // found.
        request.getJSONObject("data").remove("third_app");
        assertEquals("[\"第三方应用中找不到名称为【AI招聘智能体】的配置信息！\"]",
                JSON.parseObject(Runner.run(request).get(1)).getString("result"));

        request = RequestRun.request("setup-init");
        // Dropping the second aicc_service row changes the codes listed in the count mismatch to
        // m1 and m2.
        request.getJSONObject("data").getJSONArray("aicc_service").remove(1);
        assertEquals("[\"模型服务中编码为【[m1, m2]】的配置信息与公共服务配置的数量不一致！\"]",
                JSON.parseObject(Runner.run(request).get(1)).getString("result"));

        Runner.prepare(RequestRun.request("setup-marks"));
        // As loaded, setup-marks has no public_app_token_key in recru_param, and status() names
        // that key.
        assertEquals("智能招聘配置字典中找不到编码为public_app_token_key的配置信息！", status());
        // a tenant that was never registered with the public server
        request = RequestRun.request("setup-marks");
        request.getJSONObject("user").put("accountId", "acc-unregistered");
        // The token key is present here, as Base64 of "s3cret", so the check moves past it and the
        // update for the unregistered account fails.
        request.getJSONObject("data").put("recru_param", JSON.parseArray(
                "[{\"number\":\"public_app_token_key\",\"value\":\"" + Base64.getEncoder().encodeToString("s3cret".getBytes()) + "\"}]"));
        Runner.prepare(request);
        assertEquals("更新公共服务初始化状态失败,详情请看日志！", status());
        // After this, recru_param holds only serverDomain with an empty value, and the message
        // names serverDomain.
        request.getJSONObject("data").put("recru_param", JSON.parseArray("[{\"number\":\"serverDomain\",\"value\":\"\"}]"));
        Runner.prepare(request);
        assertEquals("智能招聘配置字典中找不到编码为serverDomain的配置信息！", status());
    }

    private static String status() {
        // Calls updateInitStatus with the single argument "2" and returns only the result field of
        // the answer line.
        return JSON.parseObject(Runner.callLine(SERVICE + "updateInitStatus", JSON.parseArray("[\"2\"]"))).getString("result");
    }

    /**
     * Gathers one key from each row of the line's result array, with null for rows that lack it;
     * every row must be a JSONObject, or the cast throws.
     */
    private static JSONArray column(JSONObject line, String key) {
        JSONArray out = new JSONArray();
        for (Object row : line.getJSONArray("result")) {
            out.add(((JSONObject) row).get(key));
        }
        return out;
    }
}
