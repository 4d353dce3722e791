/*
 * Tests the AI-interview jobs in two ways. One way plays named scenarios through `RequestRun`; the
 * other edits a scenario's request and replaces its calls with the `call`/`chat` helpers. The
 * timeout watch is tested by reflecting into `InterviewTimeoutCheckService` steps instead of
 * waiting for its sleeping tasks. The watch keeps a reconnect count in the shared distributed
 * cache under "interview2001", and the tests read and seed that count. `@AfterEach` interrupts any
 * watch threads, waits for pool tasks and clears that key, so no count or task leaks into the next
 * test.
 */
package kd.tsc.recru.business.application.interview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tsc.recru.business.domain.interview.InterviewManageService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;

/** Jobs of the AI interview: the candidate's chat, its report, report view and count, timeout watch, lookups, flow. */
class InterviewJobsTest {
    /**
     * Target of every candidate chat call; its args are interview id, seq and message.
     */
    private static final String CHAT = "kd.tsc.recru.business.application.interview.InterviewControlApp.interviewChat";
    /**
     * Prefix to which a method name is appended to call `InterviewManageService` directly.
     */
    private static final String MANAGE = "kd.tsc.recru.business.domain.interview.InterviewManageService.";
    private static final String QUERY = "kd.bos.servicehelper.QueryServiceHelper.query";
    private static final String GENERATE = "kd.tsc.recru.business.application.interview.InterviewReportApp.generateInterviewReport";
    /**
     * Closing question the interview sends with seq "end" once the regular questions and
     * follow-ups are used up.
     */
    private static final String LAST = "你还有什么想补充的吗？";
    /**
     * The same cache region the timeout checks write to, as the assertions reading "interview2001"
     * show.
     */
    private static final DistributeSessionlessCache CACHE =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("recru_region");

    @AfterEach
    void stopTimeoutChecks() {
        // The watch's tasks sleep a minute or ten; interrupting them ends them without a check.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Picks out only the watch's own threads by name prefix; other threads are left
            // running.
            if (t.getName().startsWith("interview.InterviewTimeoutDetectService")) {
                t.interrupt();
            }
        }
        // Waits up to 5000 ms for the stub's pooled tasks to finish after the interrupts.
        stub.Session.awaitPoolTasks(5000L);
        // Clears the reconnect count so that it cannot carry over to the next test.
        CACHE.remove("interview2001");
    }

    // ---- jobs ----

    @Test
    void candidateInterviewRunsFromStartToReport() {
        List<JSONObject> r = RequestRun.run("interview-chat");
        assertTrue(res(r, 0).isEmpty());
        assertEquals("start", res(r, 1).getString("seq"));
        assertEquals("请先介绍一下你自己。", res(r, 1).getString("question"));
        assertEquals("1", res(r, 2).getString("seq"));
        assertEquals("1-1", res(r, 3).getString("seq"));
        assertEquals("能举一个具体的例子吗？", res(r, 3).getString("question"));
        // A follow-up question is returned without an interviewId key.
        assertFalse(res(r, 3).containsKey("interviewId"));
        assertEquals("end", res(r, 4).getString("seq"));
        assertEquals("confirmEnd", res(r, 5).getString("seq"));
        // After confirmEnd, a further chat call gets an "expired" message with no seq.
        assertEquals("面试已过期。", res(r, 6).getString("msg"));
        assertFalse(res(r, 6).containsKey("seq"));
        // Outputs 7 to 11 are queries of the stored state after the run: the interview, its
        // prequestions, its question records, its control row and its report.
        JSONObject interview = rows(r, 7).getJSONObject(0);
        assertEquals("30", interview.getString("interviewstatus"));
        assertEquals("00", interview.getString("interviewresult"));
        assertEquals("20", interview.getString("reportstatus"));
        for (Object q : rows(r, 8)) {
            assertEquals("20", ((JSONObject) q).getString("questionstatus"));
        }
        JSONArray records = rows(r, 9);
        assertEquals(4, records.size());
        // The third of the four question records has type "20"; it is the follow-up asked at seq
        // "1-1".
        assertEquals("20", records.getJSONObject(2).getString("type"));
        JSONObject control = rows(r, 10).getJSONObject(0);
        assertEquals("20", control.getString("interviewstatus"));
        // Three questions used: the self-introduction, question 1 and follow-up 1-1.
        assertEquals(3, control.getIntValue("usedquescount"));
        assertEquals(75.0, rows(r, 11).getJSONObject(0).getDoubleValue("matchdegree"), 1e-9);
    }

    @Test
    void reportIsBuiltFromFivePromptsAndAnnounced() {
        // Output 0 is the report generation; outputs 1 to 6 read back the report, its entries, its
        // rows, the interview and the message.
        List<JSONObject> r = RequestRun.run("interview-report");
        JSONObject report = rows(r, 1).getJSONObject(0);
        assertEquals("候选人表达清晰，项目经验扎实。", report.getString("summary"));
        assertEquals(56.7, report.getDoubleValue("matchdegree"), 1e-9);
        assertEquals("项目经验", cell(r, 2, "strengthentry.strengthtitle"));
        assertEquals("深度不足", cell(r, 3, "weaknessentry.weaknesstitle"));
        assertEquals(2, rows(r, 4).size());
        assertEquals("20", cell(r, 5, "reportstatus"));
        assertEquals("unread", cell(r, 6, "readstatus"));
    }

    @Test
    void reportViewCollectsCandidateJobSummaryReplayAndScores() {
        List<JSONObject> r = RequestRun.run("interview-view");
        JSONObject view = res(r, 0);
        JSONObject user = view.getJSONObject("userInfo");
        assertEquals("男", user.getString("gender"));
        assertEquals("29", user.getString("age"));
        assertEquals("Java工程师", user.getString("post"));
        JSONObject replay = view.getJSONObject("interviewReplay");
        assertEquals("https://video.example/acc/2001.mp4", replay.getString("videoUrl"));
        assertEquals(Arrays.asList("Java", "高并发"), replay.getJSONArray("capabilityLabel").toJavaList(String.class));
        assertEquals(5, replay.getJSONArray("sessionRecord").size());
        JSONArray matching = view.getJSONArray("jobMatching");
        JSONObject skill = matching.getJSONObject(0);
        assertEquals("2", skill.getString("matchType"));
        // Scores come back as one-decimal strings, each paired with a verbal tag: 77.8 is "比较匹配"
        // and 85.0 is "非常匹配".
        assertEquals("77.8", skill.getString("matchingScore"));
        assertEquals("比较匹配", skill.getString("matchingTag"));
        assertEquals("85.0", skill.getJSONArray("matchList").getJSONObject(0).getString("subMatchingScore"));
        assertEquals("非常匹配", skill.getJSONArray("matchList").getJSONObject(0).getString("subMatchingTag"));
        // A group with matchType "0" has no score at all; it is null, not "0.0".
        assertEquals("0", matching.getJSONObject(1).getString("matchType"));
        assertNull(matching.getJSONObject(1).getString("matchingScore"));
        assertEquals("85.3", view.getString("overallMatchingScore"));
        // Outputs 1 and 2 are boolean results, true then false; output 3 shows the video URL
        // stored after them.
        assertEquals(Boolean.TRUE, r.get(1).get("result"));
        assertEquals(Boolean.FALSE, r.get(2).get("result"));
        assertEquals("https://video.example/acc/2001-final.mp4", cell(r, 3, "videourl"));
    }

    @Test
    void reportCountKeepsInterviewsPastTheFlowDecision() {
        List<JSONObject> r = RequestRun.run("interview-reportcount");
        assertEquals(2, r.get(0).getIntValue("result"));
    }

    @Test
    void silentInterviewIsInterruptedAfterAMinuteAndRecentOneIsLeftAlone() throws Exception {
        Runner.prepare(RequestRun.request("interview-timeout"));
        // Runs the step at once via reflection, as the watch's task would after its wait.
        check("checkForTimeout", 2001L);
        assertEquals("60", field("recru_ai_interview", "interviewstatus"));
        assertEquals("10", field("recru_interviewcontrol", "interviewstatus"));
        assertEquals("interview interrupt", field("recru_interviewcontrol", "exception"));
        // The interruption records a first reconnect count of "1" in the cache.
        assertEquals("1", CACHE.get("interview2001"));

        JSONObject request = RequestRun.request("interview-timeout");
        // A modifytime of now, in the yyyy-MM-dd HH:mm:ss form the data uses, makes the interview
        // recent.
        control(request).put("modifytime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        Runner.prepare(request);
        // Clears the count left by the first half, so that the null check below shows the recent
        // interview added none.
        CACHE.remove("interview2001");
        check("checkForTimeout", 2001L);
        // The end check also leaves a recent, running interview at status "20".
        check("checkForEnd", 2001L);
        assertEquals("20", field("recru_ai_interview", "interviewstatus"));
        assertEquals("10", field("recru_interviewcontrol", "interviewstatus"));
        assertNull(CACHE.get("interview2001"));
    }

    @Test
    void threeReconnectsOrTenSilentMinutesExpireTheInterview() throws Exception {
        Runner.prepare(RequestRun.request("interview-timeout"));
        // A preloaded count of "3" makes the next timeout check treat the reconnects as exhausted.
        CACHE.put("interview2001", "3");
        check("checkForTimeout", 2001L);
        assertEquals("40", field("recru_ai_interview", "interviewstatus"));
        assertEquals("30", field("recru_interviewcontrol", "interviewstatus"));
        assertEquals("More than 3 failed reconnect attempts", field("recru_interviewcontrol", "exception"));
        // Expiring the interview removes its reconnect count.
        assertNull(CACHE.get("interview2001"));

        JSONObject request = RequestRun.request("interview-timeout");
        // The interview is put in the interrupted status "60" before the end check, which then
        // expires it as a reconnect timeout.
        request.getJSONObject("data").getJSONArray("recru_ai_interview").getJSONObject(0).put("interviewstatus", "60");
        Runner.prepare(request);
        check("checkForEnd", 2001L);
        assertEquals("40", field("recru_ai_interview", "interviewstatus"));
        assertEquals("reconnect interview has timeout", field("recru_interviewcontrol", "exception"));
    }

    @Test
    void interviewLookupsAndStatistics() {
        List<JSONObject> r = RequestRun.run("interview-lookup");
        assertEquals(4, res(r, 0).getIntValue("totalNum"));
        assertEquals(1, res(r, 0).getIntValue("reportNum"));
        assertEquals(2, rows(r, 1).size());
        assertEquals(2, rows(r, 2).size());
        assertEquals(1, rows(r, 3).size());
        assertEquals("王五", cell(r, 3, "name"));
        assertEquals("lilei@example.com", cell(r, 4, "email"));
        assertEquals(3002L, rows(r, 5).getJSONObject(0).getLongValue("id"));
        assertEquals(2, rows(r, 5).size());

        // Called directly on the data the run above prepared; the five interviews of positions
        // 5101 and 5102 must still be there.
        InterviewManageService service = new InterviewManageService();
        // The returned array is copied into a mutable list before it is handed to the statistic.
        List<DynamicObject> all = new ArrayList<>(Arrays.asList(service.getInterviewByPositionId(Arrays.asList(5101L, 5102L))));
        Map<String, Long> stat = service.getInterviewStatusStatistic(all);
        // Of those five interviews, one counts as expired and two as interrupted.
        assertEquals(5L, (long) stat.get("size"));
        assertEquals(1L, (long) stat.get("expiredSize"));
        assertEquals(2L, (long) stat.get("interruptionSize"));
    }

    @Test
    void flowDecisionsAndTimesAreStored() {
        List<JSONObject> r = RequestRun.run("interview-flow");
        assertTrue(res(r, 0).isEmpty());
        assertTrue(res(r, 1).isEmpty());
        // Outputs 2 to 5 each return true.
        for (int i = 2; i <= 5; i++) {
            assertEquals(Boolean.TRUE, r.get(i).get("result"));
        }
        JSONArray interviews = rows(r, 6);
        assertEquals("10", interviews.getJSONObject(0).getString("flowstatus"));
        assertEquals("10", interviews.getJSONObject(0).getString("interviewresult"));
        assertEquals("00", interviews.getJSONObject(1).getString("interviewresult"));
        assertEquals("20", interviews.getJSONObject(2).getString("flowstatus"));
        assertEquals("项目经验不足", interviews.getJSONObject(2).getString("rejectreason"));
        JSONObject record = rows(r, 7).getJSONObject(0);
        // analysistime is stored as a number of milliseconds, here 1500.
        assertEquals(1500L, record.getLongValue("analysistime"));
        assertTrue(record.get("answerendtime") != null && record.get("querystarttime") != null);
    }

    // ---- rules ----

    @Test
    void chatRefusesBadIdsStaleLoginsExpiredAndEmptyInterviews() {
        // Changes the candidate's acctoken to a value of another login, and adds candidate 3002
        // with interview 2002 already at status "40".
        JSONObject request = RequestRun.request("interview-chat");
        JSONObject data = request.getJSONObject("data");
        data.getJSONArray("recru_candidate").getJSONObject(0).put("acctoken", "token-of-another-login");
        data.getJSONArray("recru_candidate").add(JSON.parseObject("{\"id\": 3002, \"name\": \"韩梅\"}"));
        data.getJSONArray("recru_ai_interview").add(JSON.parseObject("{\"id\": 2002, \"candidate\": 3002, \"interviewstatus\": \"40\"}"));
        // Calls, in order: blank id, non-numeric id, unknown id, interview 2001 with the stale
        // token, and interview 2002 (status check, then beforeStart); the last call reads the
        // control rows.
        List<JSONObject> r = run(request, call(CHAT, " ", "checkStatus", ""), call(CHAT, "20a1", "checkStatus", ""),
                call(CHAT, "9999", "checkStatus", ""), chat("checkStatus", ""),
                call(CHAT, "2002", "checkStatus", ""), call(CHAT, "2002", "beforeStart", ""),
                call(QUERY, "recru_interviewcontrol", "interview,exception", null));
        assertEquals("interviewId or seq is empty", res(r, 0).getString("msg"));
        assertEquals("interviewId error", res(r, 1).getString("msg"));
        assertEquals("interviewId not found", res(r, 2).getString("msg"));
        // Codes rise by case: 301 is an unknown id, 302 the stale login, 303 the status-"40"
        // interview, and 304 beforeStart on interview 2002, which leaves "get question fail" on
        // its control row.
        assertEquals("301", res(r, 2).getString("code"));
        assertEquals("302", res(r, 3).getString("code"));
        assertEquals("303", res(r, 4).getString("code"));
        assertEquals("304", res(r, 5).getString("code"));
        assertEquals("get question fail", cell(r, 6, "exception"));
    }

    @Test
    void answersOutOfTurnAreRefusedAndABreakClosesTheInterview() {
        JSONObject request = RequestRun.request("interview-chat");
        // A deadline in the past is set on interview 2001 for this run.
        request.getJSONObject("data").getJSONArray("recru_ai_interview").getJSONObject(0)
                .put("interviewdeadline", "2020-01-01 00:00:00");
        List<JSONObject> r = run(request, chat("start", "a"), chat("beforeStart", ""),
                chat("3", "b"), chat("break", ""), chat("start", "c"),
                chat("break", ""),
                call(QUERY, "recru_ai_interview", "interviewstatus,interviewresult", null),
                call(QUERY, "recru_message_center", "session,biztype", null));
        // "start" before any beforeStart finds no control row.
        assertEquals("interviewControl not found", res(r, 0).getString("error"));
        // Answering seq "3" when it is not the current question is refused.
        assertEquals("questionSeq not match", res(r, 2).getString("error"));
        assertEquals("break", res(r, 3).getString("seq"));
        // Once the interview is broken off, a later answer is refused as not started.
        assertEquals("interview not start", res(r, 4).getString("error"));
        assertEquals("303", res(r, 5).getString("code"));
        // The break leaves interview status "50" and result "30" and writes a message with biztype
        // "interviewresult".
        assertEquals("50", cell(r, 6, "interviewstatus"));
        assertEquals("30", cell(r, 6, "interviewresult"));
        assertEquals("interviewresult", cell(r, 7, "biztype"));
    }

    @Test
    void anInterviewOfOneQuestionEndsWithItsAnswer() {
        JSONObject request = RequestRun.request("interview-chat");
        // Removing index 2 before index 1 keeps index 1 pointing at the original second entry,
        // leaving only the first prequestion.
        request.getJSONObject("data").getJSONArray("recru_prequestion").fluentRemove(2).fluentRemove(1);
        // With one question, beforeStart already hands out seq "end", and answering it gives
        // confirmEnd.
        List<JSONObject> r = run(request, chat("beforeStart", ""), chat("end", "我叫李雷。"));
        assertEquals("end", res(r, 0).getString("seq"));
        assertEquals("confirmEnd", res(r, 1).getString("seq"));
    }

    @Test
    void interruptThenReconnectResumesAndDropsAnOpenFollowUp() {
        JSONObject request = RequestRun.request("interview-chat");
        // Sequence: interrupt, then reconnect to the first question, then answer it and question
        // 1, which opens follow-up 1-1; then interrupt again, read the status, reconnect and read
        // the status once more.
        List<JSONObject> r = run(request, chat("beforeStart", ""), chat("interrupt", ""),
                chat("beforeStart", ""), chat("start", "me"),
                chat("1", "orders"), chat("interrupt", ""),
                call(QUERY, "recru_ai_interview", "interviewstatus", null), chat("beforeStart", ""),
                call(QUERY, "recru_ai_interview", "interviewstatus", null));
        assertEquals("interrupt", res(r, 1).getString("seq"));
        assertEquals("start", res(r, 2).getString("seq"));
        assertEquals("请先介绍一下你自己。", res(r, 2).getString("question"));
        assertEquals("1-1", res(r, 4).getString("seq"));
        assertEquals("60", cell(r, 6, "interviewstatus"));
        // The second reconnect skips the open follow-up 1-1 and goes straight to the closing
        // question, and the status returns from "60" to "20".
        assertEquals("end", res(r, 7).getString("seq"));
        assertEquals(LAST, res(r, 7).getString("question"));
        assertEquals("20", cell(r, 8, "interviewstatus"));
    }

    @Test
    void followUpsStopAfterThreeAndPingQueuesATimeoutCheck() throws Exception {
        JSONObject request = RequestRun.request("interview-chat");
        JSONObject data = request.getJSONObject("data");
        // State just before the third follow-up: question 2102 is done, control sits at "1-3" with
        // 2 of 3 used, and current record 2202 is a follow-up of type "20".
        data.getJSONArray("recru_prequestion").getJSONObject(0).put("questionstatus", "20");
        data.put("recru_questionrecord", JSON.parseArray("[{\"id\": 2202, \"interview\": 2001, \"prequestion\": 2102, \"type\": \"20\"}]"));
        data.put("recru_interviewcontrol", JSON.parseArray("[{\"id\": 2401, \"interview\": 2001, \"interviewstatus\": \"10\","
                + " \"questionseq\": \"1-3\", \"usedquescount\": 2, \"questotal\": 3, \"prequestion\": 2102, \"currentques\": 2202}]"));
        List<JSONObject> r = run(request, chat("1-3", "third"));
        assertEquals("end", res(r, 0).getString("seq"));
        assertEquals(LAST, res(r, 0).getString("question"));

        // A ping answers with status "1" and starts a watch thread; `@AfterEach` interrupts that
        // thread again.
        Object ping = Runner.call(CHAT, JSON.parseArray("[\"2001\", \"ping\", \"\"]"));
        assertEquals("1", ((Map<?, ?>) ping).get("status"));
        boolean queued = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            queued |= t.getName().startsWith("interview.InterviewTimeoutDetectService");
        }
        assertTrue(queued);
    }

    @Test
    void reportFallsBackWhenRepliesDoNotFitAndIsMadeOnce() {
        JSONObject request = RequestRun.request("interview-report");
        JSONObject replies = request.getJSONObject("replies");
        // Each reply is replaced with a form the report cannot use as expected: a summary without
        // titles, plain text, and a KSAE array with an empty matchList.
        replies.put("rp_strength", "{\"summary\": \"无\"}");
        replies.put("rp_weakness", "不是JSON");
        replies.put("rp_labels", "无标签");
        replies.put("rp_ksae", "[{\"matchingNumber\": \"Skill\", \"matchList\": []}]");
        // Generating twice still leaves one report row.
        List<JSONObject> r = run(request, call(GENERATE, 2001), call(GENERATE, 2001),
                call(QUERY, "recru_interviewreport", "matchdegree", null),
                call(QUERY, "recru_interviewreport", "strengthentry.strengthtitle,strengthentry.strengthcontent", null),
                call(QUERY, "recru_interviewreport", "weaknessentry.weaknesstitle", null));
        assertEquals(1, rows(r, 2).size());
        assertEquals(0, rows(r, 2).getJSONObject(0).getIntValue("matchdegree"));
        // With no usable strength, the title falls back to "未体现优势" and the raw reply is kept as
        // the content.
        assertEquals("未体现优势", cell(r, 3, "strengthentry.strengthtitle"));
        assertEquals("{\"summary\": \"无\"}", cell(r, 3, "strengthentry.strengthcontent"));
        assertNull(rows(r, 4).getJSONObject(0).get("weaknessentry.weaknesstitle"));
        // a KSAE reply that is no JSON array still gives a report, scored 0
        replies.put("rp_ksae", "不是JSON");
        r = run(request, call(GENERATE, 2001), call(QUERY, "recru_interviewreport", "matchdegree", null));
        assertEquals(0, rows(r, 1).getJSONObject(0).getIntValue("matchdegree"));
    }

    @Test
    void reportIsNotSavedWhenAScoreIsNotANumber() {
        JSONObject request = RequestRun.request("interview-report");
        // The sub-score "高" is not a number, so no report row is saved, reportstatus stays "10"
        // and no message is written.
        request.getJSONObject("replies").put("rp_ksae", "[{\"matchingNumber\": \"Skill\", \"matchList\": [{\"subMatchDescList\":"
                + " [{\"subMatchTitle\": \"JVM\", \"subMatchscore\": \"高\"}]}]}]");
        List<JSONObject> r = run(request,
                call(GENERATE, 2001),
                call(QUERY, "recru_interviewreport", "id", null), call(QUERY, "recru_ai_interview", "reportstatus", null),
                call(QUERY, "recru_message_center", "id", null));
        assertEquals(0, rows(r, 1).size());
        assertEquals("10", cell(r, 2, "reportstatus"));
        assertEquals(0, rows(r, 3).size());
    }

    @Test
    void missingReportGivesAnEmptyViewAndFlowRefusesUnknownInterviews() {
        // Calls, in order: the report view of an interview without a report, a push and a reject
        // for unknown ids, an empty and an unknown result map, and a question time for id 9999.
        List<JSONObject> r = run(RequestRun.request("interview-flow"),
                call("kd.tsc.recru.business.domain.interview.InterviewReportService.getInterviewReportCtrlData", 2001),
                call(MANAGE + "pushInterviewNextFlow", JSON.parseArray("[9998, 9999]")),
                call(MANAGE + "rejectInterviewNextFlow", 9999, "无"),
                call(MANAGE + "batchUpdateInterviewResult", new JSONObject()),
                call(MANAGE + "batchUpdateInterviewResult", JSON.parseObject("{\"9999\": \"10\"}")),
                call(MANAGE + "updateQuestionTime", 9999, "question", null, null));
        // Every part of the view is null, not missing.
        for (Object part : res(r, 0).values()) {
            assertNull(part);
        }
        assertEquals("interview not found", res(r, 1).getString("errMsg"));
        assertEquals("interview not found", res(r, 2).getString("errMsg"));
        assertEquals(Boolean.FALSE, r.get(3).get("result"));
        assertEquals(Boolean.FALSE, r.get(4).get("result"));
        assertEquals(Boolean.FALSE, r.get(5).get("result"));
    }

    // ---- helpers ----

    private static List<JSONObject> run(JSONObject request, JSONObject... calls) {
        // Replaces any "calls" the scenario held with the given ones.
        request.put("calls", new JSONArray(new ArrayList<Object>(Arrays.asList(calls))));
        return RequestRun.run(request);
    }

    private static JSONObject call(String target, Object... args) {
        // `new JSONObject(true)` keeps insertion order, so "call" precedes "args".
        JSONObject call = new JSONObject(true);
        call.put("call", target);
        call.put("args", new JSONArray(new ArrayList<Object>(Arrays.asList(args))));
        return call;
    }

    /**
     * Every chat call targets interview 2001.
     */
    private static JSONObject chat(String seq, String message) {
        return call(CHAT, "2001", seq, message);
    }

    private static String cell(List<JSONObject> lines, int i, String name) {
        return rows(lines, i).getJSONObject(0).getString(name);
    }

    private static JSONObject res(List<JSONObject> lines, int i) {
        // Fails with the whole line as the message when the call returned an error, so that the
        // cause shows in the test report.
        assertNull(lines.get(i).get("error"), String.valueOf(lines.get(i)));
        return lines.get(i).getJSONObject("result");
    }

    private static JSONArray rows(List<JSONObject> lines, int i) {
        assertNull(lines.get(i).get("error"), String.valueOf(lines.get(i)));
        return lines.get(i).getJSONArray("result");
    }

    private static JSONObject control(JSONObject request) {
        return request.getJSONObject("data").getJSONArray("recru_interviewcontrol").getJSONObject(0);
    }

    /** Runs a step of the timeout watch as its task does once its wait is over. */
    private static void check(String step, long interviewId) throws Exception {
        // `getDeclaredMethod` also finds non-public steps, and `setAccessible` lets them be
        // invoked; the `long` argument is boxed to match the `Long` parameter.
        Method method = InterviewTimeoutCheckService.class.getDeclaredMethod(step, Long.class);
        method.setAccessible(true);
        method.invoke(new InterviewTimeoutCheckService(), interviewId);
    }

    private static String field(String entity, String name) {
        // Queries the whole entity with no filter and reads only the first row, which suits
        // scenarios holding a single row.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, name, null);
        return rows.get(0).getString(name);
    }
}
