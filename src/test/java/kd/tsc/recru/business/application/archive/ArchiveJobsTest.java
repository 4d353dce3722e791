/*
 * Drives the archive query plugin's invokeAction through the RequestRun and Runner helpers and
 * checks the JSON text each call returns. archiveQueries runs the named request "archive-query"
 * and reads every call's result.data by position, so its assertions depend on the order of calls
 * inside that request. The second test removes the first recru_param entry from the same request
 * and loads it with Runner.prepare. It then makes single calls through the local run helper, which
 * passes an action name and a parameter object as the two arguments of invokeAction.
 */
package kd.tsc.recru.business.application.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;

class ArchiveJobsTest {
    private static final String ACTION = "kd.tsc.recru.business.application.archive.ArchiveQueryPlugin.invokeAction";

    /**
     * Outputs come back one per call, in request order. Index i picks that call's result.data
     * string, which callers parse further when it holds JSON.
     */
    private static String data(List<JSONObject> out, int i) {
        return out.get(i).getJSONObject("result").getString("data");
    }

    @Test
    void archiveQueries() {
        List<JSONObject> out = RequestRun.run("archive-query");
        JSONObject list = JSON.parseObject(data(out, 0));
        assertEquals("2", list.getString("total"));
        assertEquals("1", list.getString("havePermissionCount"));
        JSONObject person = list.getJSONArray("havePermissionPersonList").getJSONObject(0);
        assertEquals("3001", person.getString("personId"));
        assertEquals("https://shr.example/archive?view=card&openId=oid-zw", person.getString("archiveLink"));

        JSONObject card = JSON.parseObject(data(out, 1));
        assertEquals("研发部", card.getJSONObject("baseInfo").getString("department"));
        assertEquals("[\"Java\",\"带团队\"]", card.getString("talentLabel"));
        assertEquals("https://shr.example/archive?view=card&openId=oid-zw", card.getString("havePermission"));
        // Calls 2 and 3 return bare booleans as text, not JSON objects.
        assertEquals("true", data(out, 2));
        assertEquals("false", data(out, 3));
        // The whole card is compared as one literal string, so both the key order and the label
        // array order are fixed here.
        assertEquals("{\"education\":{\"degree\":\"硕士\"},\"talentLabel\":[\"Java\",\"带团队\"]}", data(out, 4));
        assertEquals("李雷", JSON.parseObject(data(out, 5)).getString("name"));
        assertEquals("https://shr.example/archive?view=card&openId=oid-ll", data(out, 6));
        JSONObject byName = JSON.parseObject(data(out, 7));
        assertEquals(1, byName.getIntValue("total"));
        assertEquals("oid-ll", byName.getJSONArray("personlist").getJSONObject(0).getString("openId"));
        // a person the user may not see: no base info, no labels
        assertEquals("{\"havePermission\":\"https://shr.example/archive?view=card&openId=oid-zm\"}", data(out, 8));
    }

    @Test
    void archiveWithoutConnectionOrUnknownAction() {
        JSONObject request = RequestRun.request("archive-query");
        JSONArray params = request.getJSONObject("data").getJSONArray("recru_param");
        params.remove(0);
        Runner.prepare(request);
        // the integration call fails without a connection number: an empty list, no permission
        assertEquals("{\"total\":\"0\",\"havePermissionCount\":0}", run("personCardInfoList", "{\"personName\":\"张\"}"));
        assertEquals("false", run("personPermission", "{\"personId\":\"3001\"}"));
        assertEquals("null", run("unknownAction", "{}"));
    }

    /**
     * Builds the [action, params] argument array and returns result.data as text. An unhandled
     * action gives the text "null", not an empty string.
     */
    private static String run(String action, String params) {
        JSONArray args = new JSONArray();
        args.add(action);
        args.add(JSON.parseObject(params));
        return JSON.parseObject(Runner.callLine(ACTION, args)).getJSONObject("result").getString("data");
    }
}
