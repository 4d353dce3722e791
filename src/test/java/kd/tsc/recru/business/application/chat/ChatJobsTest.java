/*
 * Exercises the recruiting chat flow by running named requests through RequestRun and inspecting
 * each call's output by its index. Indexes follow the order of calls inside each named request, so
 * reordering that request breaks these tests. Several tests share the "chat-make-sure" and
 * "chat-node-dispatch" outputs through the RUNS cache, which means those requests run once and
 * every later test reads the same list. The helpers res, rows, row and node pick, in turn, a
 * call's result object, its result array, one session's row in that array, and that session's
 * currentnode. Most tests check node movement through currentnode.
 */
package kd.tsc.recru.business.application.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.apps.AdvertPublishService;

/** Jobs of the recruiting chat: next step, confirming a step, outside-channel publishes, sessions, download counts. */
class ChatJobsTest {
    /**
     * Named outputs cached for the whole class. Because the map is static, a cached run outlives
     * the test that first triggered it.
     */
    private static final Map<String, List<JSONObject>> RUNS = new HashMap<>();

    // ---- jobs ----

    @Test
    void nextStepStartsAtTheFirstNodeWithItsAiParams() {
        // Calls RequestRun.run directly instead of run(), so this request is executed afresh every
        // time.
        List<JSONObject> r = RequestRun.run("chat-next-node");
        JSONObject first = res(r, 0);
        assertEquals(101L, first.getLongValue("nodeId"));
        assertEquals("201", first.getString("assistantId"));
        assertEquals("202", first.getString("skillId"));
        assertEquals("请描述招聘需求", first.getString("content"));
        JSONObject params = first.getJSONObject("params");
        // currentdate is compared with today in yyyyMMdd form, so the flow must stamp it when the
        // call is made.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), params.getString("currentdate"));
        assertEquals("广东省-深圳市-科技园1号", params.getString("defWorkLoc"));
        // The employment types are compared as sets, because their order in the comma-separated
        // text is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("内部招聘", "社会招聘")),
                new HashSet<>(Arrays.asList(params.getString("optEmpType").split(","))));
        assertEquals("招2名Java工程师，深圳", res(r, 1).getJSONObject("params").getString("recruitrequire"));
        // the user had no channels: the defaults of user 1 were copied for him
        assertEquals(2, rows(r, 2).stream().filter(c -> ((JSONObject) c).getLongValue("creator") == 1001L).count());
        assertEquals(1, rows(r, 3).getJSONObject(0).getIntValue("portrait"));
    }

    @Test
    void confirmingAPortraitSavesItAndMovesOn() {
        // Goes through the cache, so the same output also feeds the refusal, pool-channel and
        // position tests below.
        List<JSONObject> r = run("chat-make-sure");
        assertEquals("1", res(r, 0).getString("success"));
        // Index 9 holds the session rows after all confirmations have run.
        assertEquals(103L, node(r, 9, "5301"));
        JSONObject portrait = rows(r, 10).getJSONObject(0);
        assertEquals("5301", portrait.getString("session"));
        assertEquals("Java工程师", portrait.getString("name"));
        assertEquals("5年以上Java经验，熟悉分布式", portrait.getString("portrait_tag"));
    }

    @Test
    void confirmedInnerChannelIsPublishedAndTheSummaryClosesItsAdvert() {
        List<JSONObject> r = RequestRun.run("chat-flow");
        // containPubOrDown is "0" here and "1" in the make-sure pool-channel case.
        assertEquals("0", res(r, 0).getString("containPubOrDown"));
        JSONObject posting = rows(r, 1).getJSONObject(0);
        assertEquals(303L, posting.getLongValue("channelid"));
        assertEquals(606L, posting.getLongValue("positionid"));
        // A non-zero channeljobid shows the advert service returned an id. The last assertion
        // tries to close that id again.
        assertNotEquals("0", posting.getString("channeljobid"));
        assertEquals("1", res(r, 2).getString("success"));
        JSONObject summary = res(r, 3);
        assertEquals(110L, summary.getLongValue("nodeId"));
        assertEquals("1", summary.getString("end"));
        // The summary's content is a JSON array inside a string. Element 0 is the lead text and
        // element 1 is the card.
        JSONArray content = JSON.parseArray(summary.getString("content"));
        assertEquals("招聘智能体以协助您完成Java工程师岗位的以下招聘任务：", content.getJSONObject(0).getString("content"));
        JSONObject card = content.getJSONObject(1).getJSONObject("content");
        assertEquals("[\"内部招聘平台\"]", card.getJSONArray("publishchannel").toJSONString());
        assertEquals("1", card.getString("jd"));
        // node M already closed the advert that publishing opened
        assertFalse(AdvertPublishService.closeAdvert(posting.getLong("channeljobid")));
    }

    @Test
    void outsideChannelPublishIsRecorded() {
        List<JSONObject> r = RequestRun.run("chat-publish-channel");
        JSONArray postings = rows(r, 3);
        // Exactly one posting row is expected. It keeps the outside channel's own job id text as
        // channeljobid.
        assertEquals(1, postings.size());
        assertEquals(607L, postings.getJSONObject(0).getLongValue("positionid"));
        assertEquals(306L, postings.getJSONObject(0).getLongValue("channelid"));
        assertEquals("ZL-778899", postings.getJSONObject(0).getString("channeljobid"));
    }

    @Test
    void sessionsAreSavedListedRenamedDeletedAndClosed() {
        List<JSONObject> r = RequestRun.run("chat-sessions");
        // Call 3 lists four open sessions. The first two must be 6001 and 6002, in either order.
        JSONArray open = res(r, 3).getJSONArray("notClosed");
        assertEquals(4, open.size());
        assertEquals(new HashSet<>(Arrays.asList("6001", "6002")),
                new HashSet<>(Arrays.asList(open.getJSONObject(0).getString("historyId"), open.getJSONObject(1).getString("historyId"))));
        assertEquals("前端开发工程师", res(r, 4).getJSONArray("notClosed").getJSONObject(0).getString("name"));
        assertEquals(1, res(r, 4).getJSONArray("notClosed").size());
        assertEquals("1", res(r, 5).getString("success"));
        // Refusal messages are compared word for word, so any change to their wording breaks this
        // test.
        assertEquals("已确认JD的招聘任务不允许删除。", res(r, 6).getString("msg"));
        assertEquals("当前会话不存在。", res(r, 7).getString("msg"));
        assertEquals("1", res(r, 8).getString("success"));
        assertEquals("当前存在1位未完成面试的候选人，无法结束招聘任务。", res(r, 9).getString("msg"));
        // Call 10's result is a bare boolean, read straight from the output.
        assertTrue(r.get(10).getBooleanValue("result"));
        assertEquals("6002", rows(r, 11).getJSONObject(0).getString("session"));
        assertEquals(2, res(r, 12).getJSONArray("notClosed").size());
        assertEquals("6002", res(r, 12).getJSONArray("closed").getJSONObject(0).getString("historyId"));
        JSONObject saved = row(rows(r, 13), "6001");
        // Only the length of session 6001's stored name is fixed (33 characters), not its text.
        assertEquals(33, saved.getString("name").length());
        assertEquals(101L, saved.getLongValue("currentnode"));
        // Session 6001 ends with enable "0" at node 101, and 6002 ends at node 110.
        assertEquals("0", saved.getString("enable"));
        assertEquals(110L, row(rows(r, 13), "6002").getLongValue("currentnode"));
    }

    @Test
    void downloadCountsAddUpPerChannelInTheSummary() {
        List<JSONObject> r = RequestRun.run("chat-download-channel");
        // Call 3's result is an array of cards, and element 1 is the summary card. Its download
        // total of 6 is the sum of the per-channel values 5 and 1 in downloadMap, whose order is
        // also fixed.
        JSONObject card = r.get(3).getJSONArray("result").getJSONObject(1).getJSONObject("content");
        assertEquals("6", card.getString("download"));
        assertEquals("[{\"name\":\"智联招聘\",\"value\":\"5\"},{\"name\":\"猎聘\",\"value\":\"1\"}]",
                card.getJSONArray("downloadMap").toJSONString());
    }

    // ---- node dispatch by type and nodetype ----

    @Test
    void scriptNodeGivesChannelCardsOnAppAndIsSkippedOnWeb() {
        // Results 0 and 1 are the app and web answers of the same script node.
        List<JSONObject> r = run("chat-node-dispatch");
        JSONObject app = res(r, 0);
        assertEquals("Java工程师 本科 15-20K", app.getString("positionName"));
        JSONArray cards = app.getJSONArray("channelList");
        assertEquals(302L, cards.getJSONObject(0).getLongValue("id"));
        assertEquals("2", cards.getJSONObject(0).getString("type"));
        assertEquals(5, cards.getJSONObject(0).getIntValue("downLoadCount"));
        JSONObject mapping = cards.getJSONObject(1).getJSONObject("mapping");
        // The second card's mapping carries the job description text and the tags as a JSON array.
        assertEquals("岗位：Java工程师；薪资15-20K", mapping.getString("jobDescription"));
        assertEquals("[\"Java\",\"Spring\",\"MySQL\"]", mapping.getJSONArray("jobTags").toJSONString());
        JSONObject web = res(r, 1);
        assertEquals(106L, web.getLongValue("nodeId"));
        // On web the script node is passed over, so the answer has node 106 and no params, and
        // session 5102 is stored at 106.
        assertNull(web.get("params"));
        assertEquals(106L, node(r, 10, "5102"));
    }

    @Test
    void fixedNodesActByNodetype() throws Exception {
        List<JSONObject> r = run("chat-node-dispatch");
        // Call 2's content is a JSON string, and element 1 of the parsed array holds three
        // channels.
        JSONArray channels = JSON.parseArray(res(r, 2).getString("content")).getJSONObject(1).getJSONArray("content");
        assertEquals(3, channels.size());
        // The second channel's first option is disabled. The third channel is offered unselected
        // and carries a tips entry.
        assertTrue(channels.getJSONObject(1).getJSONArray("checkItem").getJSONObject(0).getBooleanValue("disable"));
        JSONObject boss = channels.getJSONObject(2);
        assertFalse(boss.getJSONArray("checkItem").getJSONObject(0).getBooleanValue("selected"));
        assertTrue(boss.containsKey("tips"));
        JSONObject invitation = JSON.parseArray(res(r, 3).getString("content")).getJSONObject(1).getJSONObject("content");
        JSONArray candidates = invitation.getJSONObject("candidate").getJSONArray("candidateList");
        assertEquals("内部人才", candidates.getJSONObject(0).getJSONObject("channelTypeName").getString("name"));
        assertEquals("2", candidates.getJSONObject(1).getJSONObject("channelTypeName").getString("id"));
        long deadline = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(invitation.getJSONObject("deadline").getString("dateValue")).getTime();
        // The deadline must lie about 48 hours ahead of now, within ten minutes either way. For
        // example, a run at 10:00 needs a dateValue between 9:50 and 10:10 two days later.
        // dateValue has only minute precision, which keeps well inside that window.
        assertTrue(Math.abs(deadline - System.currentTimeMillis() - 48 * 3600_000L) < 600_000L);
        assertTrue(res(r, 4).getString("content").contains("已向1位候选人发出AI面试邀请"));
        assertEquals(1, rows(r, 11).getJSONObject(0).getIntValue("interviewinvitation"));
        // Row 12 holds mapcandidateid 803 for the invited candidate.
        assertEquals(803L, rows(r, 12).getJSONObject(0).getLongValue("mapcandidateid"));
        assertEquals("请稍候", res(r, 5).getString("content"));
        assertEquals("end", res(r, 6).getString("content"));
        // The end node answers "end" with think absent or null.
        assertNull(res(r, 6).get("think"));
    }

    @Test
    void otherNodeTypesGiveNullAndNoEnabledNodeEndsTheFlow() {
        List<JSONObject> r = run("chat-node-dispatch");
        // Calls 7 and 9 give a null result. Call 8 gives an object whose nodeId is null.
        assertNull(r.get(7).get("result"));
        assertNull(res(r, 8).get("nodeId"));
        assertNull(r.get(9).get("result"));
    }

    // ---- makeSure refusals and skips ----

    @Test
    void refusedConfirmationsKeepTheNode() {
        List<JSONObject> r = run("chat-make-sure");
        assertEquals("0", res(r, 1).getString("success"));
        // The licence refusal is compared in full, including the user id and group number it
        // quotes.
        assertEquals("用户[1001]未分配许可分组[2289462384491804672]的许可，请联系管理员分配许可。", res(r, 1).getString("msg"));
        assertEquals(103L, node(r, 9, "5302"));
        assertEquals("当前会话无法找到对应职位。", res(r, 2).getString("msg"));
        assertEquals(104L, node(r, 9, "5303"));
        assertEquals("面试截止时间不允许为空。", res(r, 4).getString("msg"));
        assertEquals("候选人不允许为空。", res(r, 5).getString("msg"));
        assertEquals("0", res(r, 7).getString("success"));
        // Same refusal text as the REFUSED constant of the edu tests.
        assertEquals("no quota left: the right has not been purchased, deduction refused", res(r, 7).getString("msg"));
        assertEquals(107L, node(r, 9, "5306"));
        assertEquals("0", res(r, 8).getString("success"));
        // Exactly one row is expected at index 11 after the refusals.
        assertEquals(1, rows(r, 11).size());
    }

    @Test
    void aCertSettingIsRefusedBeforeAnyCallSoItCannotPassTheLicenceCheck() {
        JSONObject request = RequestRun.request("chat-make-sure");
        // A cert row added to the seed data makes the run stop at once: a single output that
        // carries an error naming the parameter.
        request.getJSONObject("data").getJSONArray("recru_param").add(JSON.parseObject("{\"id\":14,\"number\":\"cert\",\"value\":\"1\"}"));
        List<JSONObject> r = RequestRun.run(request);
        assertEquals(1, r.size());
        assertTrue(r.get(0).getString("error").contains("recru_param numbered cert"));

        // This second request writes cert through updateParamConfig and then runs the licence
        // check. The check's output is the error, so the setting is refused both when seeded and
        // when written at run time.
        JSONObject written = JSON.parseObject("{\"user\":{\"id\":4401},\"calls\":["
                + "{\"call\":\"kd.tsc.recru.business.infra.util.CommonUtils.updateParamConfig\",\"args\":[\"cert\",\"x\"]},"
                + "{\"call\":\"kd.tsc.recru.business.application.cert.UserCertApp.checkUserAiRecruitCert\",\"args\":[]}]}");
        r = RequestRun.run(written);
        assertEquals(2, r.size());
        assertTrue(r.get(1).getString("error").contains("recru_param numbered cert"));
    }

    @Test
    void onlyPoolChannelsSkipTheScriptNodeAndAValidInvitationMovesOn() {
        List<JSONObject> r = run("chat-make-sure");
        // Call 3 reports containPubOrDown "1", and session 5304 moves straight to node 106.
        assertEquals("1", res(r, 3).getString("containPubOrDown"));
        assertEquals(106L, node(r, 9, "5304"));
        assertEquals("1", res(r, 6).getString("success"));
        // A valid invitation moves session 5305 on to node 109.
        assertEquals(109L, node(r, 9, "5305"));
    }

    @Test
    void jobDescriptionOfNodeDBecomesAPosition() {
        List<JSONObject> r = run("chat-make-sure");
        JSONObject position = row(rows(r, 13), "5301");
        // Call 12 returns the new position's id, which must match the position row stored for
        // session 5301.
        assertEquals(r.get(12).getLongValue("result"), position.getLongValue("id"));
        // The stored name is 40 characters long. recruitnum is 3, status is C, and portrait points
        // at the portrait row saved at index 10.
        assertEquals(40, position.getString("name").length());
        assertEquals(3, position.getIntValue("recruitnum"));
        assertEquals(rows(r, 10).getJSONObject(0).getLongValue("id"), position.getLongValue("portrait"));
        assertEquals("C", position.getString("status"));
    }

    /**
     * computeIfAbsent runs a named request only the first time it is asked for. Later callers get
     * the same list object.
     */
    private static List<JSONObject> run(String name) {
        return RUNS.computeIfAbsent(name, RequestRun::run);
    }

    private static JSONObject res(List<JSONObject> r, int i) {
        return r.get(i).getJSONObject("result");
    }

    private static JSONArray rows(List<JSONObject> r, int i) {
        return r.get(i).getJSONArray("result");
    }

    /**
     * Linear search on the session field. A missing session fails the test with the session in the
     * message instead of returning null.
     */
    private static JSONObject row(JSONArray rows, String session) {
        for (Object row : rows) {
            if (session.equals(((JSONObject) row).getString("session"))) {
                return (JSONObject) row;
            }
        }
        throw new AssertionError("no row of session " + session);
    }

    /**
     * Reads the currentnode of one session from the rows at index i.
     */
    private static long node(List<JSONObject> r, int i, String session) {
        return row(rows(r, i), session).getLongValue("currentnode");
    }
}
