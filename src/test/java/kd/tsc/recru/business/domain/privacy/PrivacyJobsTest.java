/*
 * Tests of the privacy-statement jobs: signing, withdrawing, the tenant and user agreement checks,
 * and the operation log. The first test reads the interview-privacy request's result lines by call
 * index. The second keeps that request's data but replaces its calls with a list built here, then
 * checks that the interview scene records the candidate and that writes to the operation log are
 * refused for an unknown subject type, an unknown operation and an unsupported terminal. res and
 * rows fail on any call that reported an error before they return its result.
 */
package kd.tsc.recru.business.domain.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;

/** Jobs of the privacy statement: sign, withdraw, operation log. */
class PrivacyJobsTest {
    /**
     * Call targets are a class name plus a method name; SERVICE ends in a dot so that a method
     * name can be appended to it.
     */
    private static final String SERVICE = "kd.tsc.recru.business.domain.privacy.PrivacyStatementService.";
    private static final String AGREE = "kd.bos.servicehelper.DispatchServiceHelper.invokeBizService";
    private static final String QUERY = "kd.bos.servicehelper.QueryServiceHelper.query";

    @Test
    void statementIsSignedOnceWithdrawnAndLogged() {
        List<JSONObject> r = RequestRun.run("interview-privacy");
        assertEquals("signed success", res(r, 0).getString("msg"));
        // Signing a second time is answered with "already signed" and not with success.
        assertEquals("privacy statement has been signed", res(r, 1).getString("msg"));
        assertEquals(Boolean.TRUE, r.get(2).get("result"));
        assertEquals("unsigned success", res(r, 3).getString("msg"));
        assertEquals(Boolean.FALSE, r.get(4).get("result"));
        JSONArray statements = rows(r, 5);
        assertEquals(2, statements.size());
        // After the withdrawal, the first statement row is disabled and the second row, with
        // signop "0", is the enabled one.
        assertEquals("0", statements.getJSONObject(0).getString("enable"));
        assertEquals("0", statements.getJSONObject(1).getString("signop"));
        assertEquals("1", statements.getJSONObject(1).getString("enable"));
        assertEquals("1", res(r, 6).getString("status"));
        JSONObject log = rows(r, 7).getJSONObject(0);
        assertEquals(7201L, log.getLongValue("subjecttype"));
        assertEquals(7301L, log.getLongValue("privacyop"));
        assertEquals("127.0.0.1", log.getString("ipaddress"));
    }

    @Test
    void interviewSceneKeysTheCandidateAndLeavesTheAgreementsOfOthers() {
        JSONObject request = RequestRun.request("interview-privacy");
        // Template for one log call, filled with subject type, operation and terminal; the other
        // arguments stay fixed.
        String log = "{'call': '" + SERVICE + "writePrivacyOpData', 'args': ['%s', 3001, 's1', 1001, null, '%s', '%s', '']},";
        // The calls are written with single quotes and turned into JSON by replace, which works
        // only while no argument contains an apostrophe.
        request.put("calls", JSON.parseArray(("["
                + "{'call': '" + SERVICE + "signPrivacyStatement', 'args': [1002, '2']},"
                + "{'call': '" + AGREE + "', 'args': ['ai', 'gai', 'GaiPrivacyService', 'isTenantAgree', []]},"
                + "{'call': '" + SERVICE + "unSignPrivacyStatement', 'args': [1002, '2']},"
                + "{'call': '" + AGREE + "', 'args': ['ai', 'gai', 'GaiPrivacyService', 'isUserAgree', []]},"
                + "{'call': '" + QUERY + "', 'args': ['recru_privacystmt', 'candidate,operator', null]},"
                + String.format(log, "nobody", "view", "1") + String.format(log, "candidate", "delete", "1")
                + String.format(log, "candidate", "view", "3")
                + "{'call': '" + QUERY + "', 'args': ['recru_privacyoplog', 'id', null]}]").replace('\'', '"')));
        // Runs the edited request directly, so the result lines are parsed without OrderedField.
        List<JSONObject> r = Runner.run(request).stream().map(JSON::parseObject).collect(Collectors.toList());
        assertEquals("signed success", res(r, 0).getString("msg"));
        // The candidate's signature does not make the tenant agreement true.
        assertEquals(Boolean.FALSE, r.get(1).get("result"));
        // After the withdrawal the user agreement is still true, so withdrawing touches only the
        // candidate's statement.
        assertEquals(Boolean.TRUE, r.get(3).get("result"));
        JSONObject withdrawal = rows(r, 4).getJSONObject(1);
        assertEquals(1002L, withdrawal.getLongValue("candidate"));
        // The withdrawal row keys candidate 1002 and leaves operator at 0.
        assertEquals(0L, withdrawal.getLongValue("operator"));
        assertEquals("subject type not found", res(r, 5).getString("msg"));
        assertEquals("privacy op not found", res(r, 6).getString("msg"));
        assertEquals("terminal not support", res(r, 7).getString("msg"));
        assertEquals("0", res(r, 7).getString("status"));
        // None of the three refused log writes left a row behind.
        assertEquals(0, rows(r, 8).size());
    }

    private static JSONObject res(List<JSONObject> lines, int i) {
        assertNull(lines.get(i).get("error"), String.valueOf(lines.get(i)));
        return lines.get(i).getJSONObject("result");
    }

    private static JSONArray rows(List<JSONObject> lines, int i) {
        assertNull(lines.get(i).get("error"), String.valueOf(lines.get(i)));
        return lines.get(i).getJSONArray("result");
    }
}
