/*
 * Runs the matching jobs through RequestRun and checks the replies by position. RequestRun.run
 * takes a stored request name and returns one JSON reply per call, each holding a "result" or an
 * "error". The first group checks whole scenarios: candidate matching and grading, the
 * invitation-quota refusal, smart matching with reports, the skill actions, workflow callbacks,
 * the knowledge base, relation import and experience bands. The second group loads a request with
 * RequestRun.request, edits its data, stub replies or call list, and runs it again to check a
 * single rule. The helpers at the end assert that a reply has no error before returning it, and
 * pull column values out of row arrays.
 */
package kd.tsc.recru.business.application.pjmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tsc.recru.business.domain.pjmatch.Knowledge.KnowledgeService;
import kd.tsc.recru.business.domain.pjmatch.PJMatchResultService;

import org.junit.jupiter.api.Test;

import stub.RequestRun;

/** Jobs of candidate matching, smart match, the skill actions and the knowledge base. */
class MatchJobsTest {
    /**
     * Prefix that call() puts before an action name; the trailing dot lets action +
     * ".invokeAction" form the full method path.
     */
    private static final String ACTIONS = "kd.tsc.recru.business.application.pjmatch.";
    private static final String KNOWLEDGE = "kd.tsc.recru.business.domain.pjmatch.Knowledge.KnowledgeService.";

    // ---- jobs ----

    @Test
    void candidatesAreScoredGradedAndSaved() {
        // In this request, reply 3 is the match answer and reply 4 holds the rows saved for it.
        List<JSONObject> r = RequestRun.run("match-pjmatch");
        JSONObject match = res(r, 3);
        // The think text reports the four dimension weights, which add up to 100, followed by the
        // labels used for the search.
        assertEquals("知识40% 技能30% 能力20% 经验10%；标签：Java、backend", match.getString("think"));
        JSONArray pools = match.getJSONArray("pjResult").getJSONObject(1).getJSONArray("content");
        assertEquals(1, pools.size(), "the employee pool is dropped: no type-A channel asked for matching");
        assertEquals("1010", pools.getJSONObject(0).getString("talentPoolID"));
        JSONArray shown = pools.getJSONObject(0).getJSONArray("talentList");
        // assertCandidate compares scores with compareTo, so 1.0000 also passes if the reply
        // carries 1 or 1.0.
        assertCandidate(shown.getJSONObject(0), "张三", "A", "perfect", "1.0000");
        assertCandidate(shown.getJSONObject(1), "李四", "B", "relative", "0.4000");
        JSONArray saved = rows(r, 4);
        assertEquals(2, saved.size());
        // The id handed out for a shown candidate is the matchid of its saved row, which links
        // what is displayed to what is stored; theIdsHandedOutSelectTheSavedRows depends on this.
        assertEquals(shown.getJSONObject(0).getString("id"), saved.getJSONObject(0).getString("matchid"));
        assertEquals(9310L, saved.getJSONObject(0).getLongValue("externalresumeid"));
        // The saved rows record the pool shown above, 1010, as their activity, and
        // updateMatchResultStatus later changes it to 1020.
        assertEquals(1010L, saved.getJSONObject(1).getLongValue("activity"));
    }

    @Test
    void repeatMatchIsRefusedWithoutInvitationQuota() {
        List<JSONObject> r = RequestRun.run("match-repeat");
        // Here success comes back as the string "0", not as a Boolean.
        assertEquals("0", res(r, 0).getString("success"));
        assertEquals("暂无剩余邀约权益，不支持推荐候选人功能。", res(r, 0).getString("msg"));
        // Reply 1 lists the rows read for the check; the first is at the RECRU_INVITE node.
        assertEquals("RECRU_INVITE", rows(r, 1).getJSONObject(0).getString("currentnode.number"));
    }

    @Test
    void smartMatchScoresResumesAndStoresReports() {
        List<JSONObject> r = RequestRun.run("match-smartmatch");
        JSONObject result = res(r, 1);
        // This job reports success as a Boolean, unlike the "0" string of the repeat-match
        // refusal.
        assertEquals(Boolean.TRUE, result.getBoolean("success"));
        JSONArray data = result.getJSONArray("data");
        assertEquals("张三", data.getJSONObject(0).getJSONObject("resume").getString("name"));
        // The levels are listed in the same order as the result data, not sorted.
        assertEquals(Arrays.asList("3", "1", "2"), values(data, "matchingLevel"));
        JSONObject ocred = data.getJSONObject(2).getJSONObject("resume");
        assertEquals("丙公司", ocred.getString("recentCompany"), "the uploaded resume was read and profiled");
        assertEquals("Java", ocred.getJSONArray("keypoints").getJSONObject(0).getJSONArray("label").getString(0));
        // The positionId of the first result selects the parsed position row, whose Markdown text
        // was stored by the job.
        DynamicObject parsed = QueryServiceHelper.queryOne("recru_positionparse", "id,originmarkdown_tag",
                new QFilter[]{new QFilter("id", "=", data.getJSONObject(0).getLong("positionId"))});
        assertEquals("**工作职责：** 开发后端服务\n**任职要求：** 3年Java", parsed.getString("originmarkdown_tag"));
        JSONArray reports = rows(r, 3);
        // There are four reports, and assertReport also requires status "20" on each one checked;
        // failedSmartMatchMarksTheReportsFailed expects "30" instead.
        assertEquals(4, reports.size());
        assertReport(reports.getJSONObject(0), "张三", "Java工程师", "86.5");
        assertReport(reports.getJSONObject(1), "张三", "高级Java工程师", "72");
        assertReport(reports.getJSONObject(2), "王五", "Java工程师", "65");
        // Reply 4 holds the resume rows; the third one has parse status "20".
        assertEquals("20", rows(r, 4).getJSONObject(2).getString("parsestatus"));
    }

    @Test
    void reportsAreListedShownAndDeleted() {
        List<JSONObject> r = RequestRun.run("match-reports");
        // Rows of reply 0 are ordered 9601, 9602, 9600, which is the order the message describes.
        assertEquals(Arrays.asList("9601", "9602", "9600"), ids(rows(r, 0)), "mine and presets, newest first");
        assertEquals("20", rows(r, 0).getJSONObject(0).getString("reportstatus"));
        assertEquals(Arrays.asList("9600", "9602"), ids(rows(r, 1)), "by position name, best score first");
        JSONObject detail = res(r, 2);
        assertEquals("86.5", detail.getString("matchingScore"));
        assertEquals("Java工程师", detail.getString("positionName"));
        assertEquals("张三", detail.getJSONObject("resume").getString("name"));
        assertEquals("Java", detail.getJSONArray("matchList").getJSONObject(0).getString("name"));
        // Replies 3 and 4 are read without the error check: the first delete reports true, the
        // second false.
        assertEquals(Boolean.TRUE, r.get(3).get("result"));
        assertEquals(Boolean.FALSE, r.get(4).get("result"));
        // Reply 5 must be an empty object, not a null one.
        assertTrue(res(r, 5).isEmpty());
    }

    @Test
    void skillActionsAnswerFromOccupationAndSkillTables() {
        List<JSONObject> r = RequestRun.run("match-actions");
        // These actions return their lists as JSON text inside a string field, which list()
        // parses.
        assertEquals("Java开发工程师", list(r, 0, "occupation_info_list").getJSONObject(0).getString("occupation_name"));
        assertEquals(1, list(r, 0, "occupation_info_list").size());
        assertEquals("sk/sql", list(r, 1, "skill_info_list").getJSONObject(1).getString("skill_source_uri"));
        assertEquals("C-OCC-1", list(r, 2, "occupation_info_list").getJSONObject(0).getString("occupation_concept_id"));
        assertEquals("C-SK-3", list(r, 3, "skill_info_list").getJSONObject(1).getString("skill_concept_id"));
        // Ids and names are joined with commas and no spaces, in the same order, so the n-th id
        // belongs to the n-th name.
        assertEquals("sk/java,sk/spring,sk/sql,sk/jvm", res(r, 4).getString("skill_id_list"));
        assertEquals("Java,Spring,SQL,JVM原理", res(r, 4).getString("skill_name_list"));
        assertEquals("C-SK-1,C-SK-2,C-SK-3,C-SK-4", res(r, 5).getString("skill_id_list"));
        assertEquals(Arrays.asList("Java", "SQL"), names(list(r, 6, "skill_info_list")), "sk/test is not a skill of occ/java-dev");
        assertEquals(Arrays.asList("Java", "测试用例设计"), names(list(r, 7, "skill_info_list")));
        // Reply 8 holds the matched skills, each carrying its concept id.
        assertEquals("C-SK-4", list(r, 8, "matched_skills").getJSONObject(2).getString("skill_concept_id"));
    }

    @Test
    void skillWorkflowCallbacksStoreProfilesAndOrigins() {
        List<JSONObject> r = RequestRun.run("match-workflow");
        // The first four callbacks are checked only for finishing without an error; their effects
        // are read from replies 4 to 6.
        for (int i = 0; i < 4; i++) {
            assertNull(r.get(i).get("error"), String.valueOf(r.get(i)));
        }
        assertEquals("C", rows(r, 4).getJSONObject(0).getString("child_task_status"));
        JSONArray profiles = rows(r, 5);
        assertEquals(2, profiles.size());
        assertEquals("Java", profiles.getJSONObject(0).getString("skill.preferred_label_zh"));
        // Each profile row is tied to its requirement (9830) and its occupation (9806).
        assertEquals(9830L, profiles.getJSONObject(0).getLongValue("occ_requirement"));
        assertEquals(9806L, profiles.getJSONObject(1).getLongValue("occupation"));
        assertEquals("C", profiles.getJSONObject(1).getString("status"));
        JSONArray origins = rows(r, 6);
        assertEquals(1, origins.size(), "an unknown concept id is skipped");
        assertEquals("SQL", origins.getJSONObject(0).getString("skill.preferred_label_zh"));
        assertEquals(9850L, origins.getJSONObject(0).getLongValue("talent"));
    }

    @Test
    void labelsAreLoadedIntoTheKnowledgeBase() {
        List<JSONObject> r = RequestRun.run("match-knowledge");
        // Reply 0 reports the schema number that the other knowledge checks search under.
        assertEquals("SK000001", res(r, 0).getString("schemanumber"));
        assertNull(r.get(1).get("result"), "a config without entry fields");
        // Labels keep their case, so "Java" and "java" are stored as separate entries, after the
        // old entry "旧SQL".
        assertEquals(Arrays.asList("旧SQL", "Java", "Spring", "java", "SQL"), labels(rows(r, 3)));
        JSONArray hits = rows(r, 4);
        assertEquals(2, hits.size());
        // Each hit carries its source data, and the source URI sits under "data".
        assertEquals("sk/java", hits.getJSONObject(0).getJSONObject("data").getString("source_uri"));
        // Reply 6 no longer lists "旧SQL" but keeps the other four labels in their order.
        assertEquals(Arrays.asList("Java", "Spring", "java", "SQL"), labels(rows(r, 6)));
    }

    @Test
    void selectedMatchResultsAreFoundByMatchId() {
        List<JSONObject> r = RequestRun.run("match-selected");
        // The map of match id to name is compared as JSON text, so both the keys and their order
        // must match.
        assertEquals("{\"9960\":\"张三\",\"9961\":\"李四\"}", res(r, 1).toJSONString());
        assertNull(r.get(2).get("result"));
        JSONArray rows = rows(r, 3);
        // Rows 0 and 2 now carry activity 1020 and row 1 still carries 1010, so only the selected
        // match results change.
        assertEquals(1020L, rows.getJSONObject(0).getLongValue("activity"));
        assertEquals(1010L, rows.getJSONObject(1).getLongValue("activity"));
        assertEquals(1020L, rows.getJSONObject(2).getLongValue("activity"));
    }

    @Test
    void importedRelationsAreLinkedBySourceUri() {
        List<JSONObject> r = RequestRun.run("match-relation");
        // Worked count: 2 positions plus 2 skills give 4 expected updates; one batch saves 2, row
        // R4 is reported for its empty URI, and the last batch saves 1, so 3 of the 4 rows are
        // linked.
        assertEquals(Arrays.asList("标准职位数量：2", "标准技能数量：2", "预计更新总条数：4", "批量更新成功2条数据!",
                "映射表中编码为【R4】的职位或技能的URI为空！", "最后一次批量更新成功，更新数量为：1"), rows(r, 0).toJavaList(String.class));
        JSONArray rows = rows(r, 1);
        assertEquals("测试工程师", rows.getJSONObject(2).getString("occupation.preferred_label_zh"));
        assertEquals("SQL", rows.getJSONObject(2).getString("skill.preferred_label_zh"));
        assertNull(rows.getJSONObject(3).getString("occupation.preferred_label_zh"));
        // A second run expects just 1 update, the R4 row that still has no URI.
        assertEquals("预计更新总条数：1", rows(r, 2).getString(2), "only the row without a URI is left");
    }

    @Test
    void scoresGetTheirExperienceBand() {
        JSONObject bands = res(RequestRun.run("match-expbands"), 0);
        // A TreeMap sorts the band keys as strings, giving "2", "3", "3.5", "8", so the JSON text
        // is stable; the expected text also fixes the two-decimal scale of each value.
        assertEquals("{\"2\":0.50,\"3\":0.50,\"3.5\":0.80,\"8\":1.00}", JSON.toJSONString(new java.util.TreeMap<>(bands)));
    }

    // ---- rules ----

    @Test
    void theIdsHandedOutSelectTheSavedRows() {
        List<JSONObject> r = RequestRun.run("match-pjmatch");
        JSONArray shown = res(r, 3).getJSONArray("pjResult").getJSONObject(1).getJSONArray("content")
                .getJSONObject(0).getJSONArray("talentList");
        Map<String, Object> param = new HashMap<>();
        // selectIdList is a JSON array in string form; here it holds only the id shown for 李四.
        param.put("selectIdList", JSON.toJSONString(Arrays.asList(shown.getJSONObject(1).getString("id"))));
        // The name lookup returns a map from id to name; its values must be just 李四.
        assertEquals(Arrays.asList("李四"), new ArrayList<>(PJMatchResultService.getMatchCandidateNameList(param).values()));
        PJMatchResultService.updateMatchResultStatus(param);
        DynamicObject row = QueryServiceHelper.queryOne("recru_ai_mapcandidate", "activity",
                new QFilter[]{new QFilter("candidatename", "=", "李四")});
        // After the status update, the saved row for 李四 moves from activity 1010 to 1020.
        assertEquals(1020L, row.getLong("activity"));
    }

    @Test
    void unsearchedDimensionWeightsAreLeftOutOfTheScore() {
        JSONObject request = RequestRun.request("match-pjmatch");
        // The configured weights are replaced with skill 30, experience 10 and language 60; the
        // language weight of 60 is left out of the score, so the top candidate still reaches
        // 1.0000 on the other two dimensions.
        config(request).put("entryentity", JSON.parseArray("[{\"dimensionkey\":\"skill\",\"weight\":30},"
                + "{\"dimensionkey\":\"experience\",\"weight\":10},{\"dimensionkey\":\"language\",\"weight\":60}]"));
        JSONArray shown = talents(RequestRun.run(request));
        assertEquals(0, new BigDecimal("1.0000").compareTo(shown.getJSONObject(0).getBigDecimal("score")));
        assertEquals(0, new BigDecimal("0.2500").compareTo(shown.getJSONObject(1).getBigDecimal("score")));
    }

    @Test
    void gradesAreSortedAndHiddenGradesDropped() {
        JSONObject request = RequestRun.request("match-pjmatch");
        // Resume 9310 (张三) is graded B and 9311 (李四) A, while an unknown id 9999 and a duplicate
        // 9310 without a result are also sent; sorting puts A before B, and the extra entries add
        // no one.
        request.getJSONObject("replies").put("EXP_RANK", "[{\"id\":\"9310\",\"result\":\"B\",\"resultre\":\"r1\"},"
                + "{\"id\":\"9311\",\"result\":\"A\",\"resultre\":\"r2\"},{\"id\":\"9999\",\"result\":\"A\",\"resultre\":\"r3\"},{\"id\":\"9310\"}]");
        JSONArray shown = talents(RequestRun.run(request));
        assertEquals(Arrays.asList("李四", "张三"), names(shown));
        // With 张三 graded A and 李四 graded C, the C grade is hidden, so only 张三 is shown.
        request.getJSONObject("replies").put("EXP_RANK", "[{\"id\":\"9310\",\"result\":\"A\",\"resultre\":\"r1\"},"
                + "{\"id\":\"9311\",\"result\":\"C\",\"resultre\":\"r2\"}]");
        assertEquals(Arrays.asList("张三"), names(talents(RequestRun.run(request))));
    }

    @Test
    void failedGradingShowsNoCandidates() {
        JSONObject request = RequestRun.request("match-pjmatch");
        // Without an EXP_RANK reply the grading fails: the answer has a single text block and no
        // rows are saved.
        request.getJSONObject("replies").remove("EXP_RANK");
        List<JSONObject> r = RequestRun.run(request);
        JSONArray blocks = res(r, 3).getJSONArray("pjResult");
        assertEquals(1, blocks.size());
        assertTrue(blocks.getJSONObject(0).getString("content").startsWith("未匹配到合适候选人"));
        assertEquals(0, rows(r, 4).size());
    }

    @Test
    void relabelingReplacesTheOldLabelsAndVectors() {
        JSONObject request = RequestRun.request("match-pjmatch");
        // The two AI_CV replies label the resume first with Java and Spring, then with Go.
        request.getJSONObject("replies").put("AI_CV", JSON.parseArray("[\"{\\\"skill\\\":[\\\"Java\\\",\\\"Spring\\\"]}\","
                + "\"{\\\"skill\\\":[\\\"Go\\\"]}\"]"));
        JSONArray calls = request.getJSONArray("calls");
        // Removing index 4 before index 3 keeps the lower index pointing at the same call; after
        // copying call 0 into slot 1 and dropping slot 2, the first call runs twice in a row, once
        // for each AI_CV reply.
        calls.remove(4);
        calls.remove(3);
        calls.set(1, calls.get(0));
        calls.remove(2);
        RequestRun.run(request);
        List<String> left = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("recru_ai_stdrsm", "label",
                new QFilter[]{new QFilter("stdrsm", "=", 9310L)})) {
            left.add(row.getString("label"));
        }
        // Only the second labeling remains for resume 9310, so the first run's labels were
        // deleted, not added to.
        assertEquals(Arrays.asList("Go"), left);
        String schema = QueryServiceHelper.queryOne("recru_ai_knowledge", "schemanumber",
                new QFilter[]{new QFilter("id", "=", 9210L)}).getString("schemanumber");
        // The knowledge base follows the labels: Spring no longer matches and Go matches once.
        assertTrue(KnowledgeService.getInstance().search(schema, Arrays.asList("Spring")).isEmpty());
        assertEquals(1, KnowledgeService.getInstance().search(schema, Arrays.asList("Go")).size());
    }

    @Test
    void clearedLabelMappingsLeaveTheKnowledgeBase() {
        // Loads the labels, so skill 9930 has three label rows in the knowledge base.
        RequestRun.run("match-knowledge");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("recru_skill_label", "id",
                new QFilter[]{new QFilter("skill", "=", 9930L)})) {
            ids.add(row.getLong("id"));
        }
        assertEquals(3, ids.size());
        // Clearing those three mappings also removes them from the knowledge search; one unrelated
        // label row stays in the table.
        KnowledgeService.getInstance().clearOldLabelMappings("recru_skill_label", ids);
        assertTrue(KnowledgeService.getInstance().search("SK000001", Arrays.asList("Java")).isEmpty());
        assertEquals(1, QueryServiceHelper.query("recru_skill_label", "id", null).size());
    }

    @Test
    void quotaQueryFailureIsARefusalToo() {
        JSONObject request = RequestRun.request("match-repeat");
        // Dropping the third recru_param entry makes the quota lookup fail, and that failure is
        // also reported as a refusal ("0").
        request.getJSONObject("data").getJSONArray("recru_param").remove(2);
        JSONObject result = res(RequestRun.run(request), 0);
        assertEquals("0", result.getString("success"));
        assertEquals("获取APP_TOKEN config 失败！", result.getString("msg"));
    }

    @Test
    void failedSmartMatchMarksTheReportsFailed() {
        JSONObject request = RequestRun.request("match-smartmatch");
        // Without a SMART_MATCH reply the match fails, the error names the missing reply, and
        // every report is set to "30".
        request.getJSONObject("replies").remove("SMART_MATCH");
        List<JSONObject> r = RequestRun.run(request);
        assertEquals(Boolean.FALSE, res(r, 1).getBoolean("success"));
        assertTrue(res(r, 1).getString("errMsg").contains("SMART_MATCH"));
        JSONArray reports = rows(r, 3);
        assertEquals(4, reports.size());
        for (int i = 0; i < reports.size(); i++) {
            assertEquals("30", reports.getJSONObject(i).getString("reportstatus"));
        }
    }

    @Test
    void skillActionInputsAreParsedStrictly() {
        JSONObject request = RequestRun.request("match-actions");
        JSONObject data = request.getJSONObject("data");
        // Adds seven skills, sk/x0 to sk/x6, each related to occupation occ/x, with ids starting
        // at 9790 and 9780.
        for (int i = 0; i < 7; i++) {
            data.getJSONArray("recru_skill").add(JSON.parseObject("{\"id\":" + (9790 + i) + ",\"source_uri\":\"sk/x" + i
                    + "\",\"preferred_label_zh\":\"X" + i + "\",\"type\":\"A\"}"));
            data.getJSONArray("recru_occ_skill_relation").add(JSON.parseObject("{\"id\":" + (9780 + i)
                    + ",\"occupation_source_uri\":\"occ/x\",\"skill_source_uri\":\"sk/x" + i + "\",\"relation_type\":\"A\"}"));
        }
        JSONArray calls = new JSONArray();
        calls.add(call("SkillExtractAction", "{\"occupation_source_uri\":\"occ/x\"}"));
        // A URI that is only a space is treated as missing.
        calls.add(call("SkillExtractAction", "{\"occupation_source_uri\":\" \"}"));
        calls.add(call("SkillExtractActionV2", "{\"occupation_concept_id\":\"C-OCC-9\"}"));
        calls.add(call("SearchInfoAction", "{\"source_uri\":\"occ/java-dev\"}"));
        // Reuses call 6 of the stored request, changing only its occupation_source_id to occ/none.
        JSONObject parser = request.getJSONArray("calls").getJSONObject(6);
        parser.getJSONArray("args").getJSONObject(1).put("occupation_source_id", "occ/none");
        calls.add(parser);
        request.put("calls", calls);
        List<JSONObject> r = RequestRun.run(request);
        // Five of the seven skills are picked: X0, X1, X3, X5 and X6.
        assertEquals("X0,X1,X3,X5,X6", res(r, 0).getString("skill_name_list"), "five spread over seven");
        // Replies 1 to 4 must come back as empty objects, not as errors.
        for (int i = 1; i < 5; i++) {
            assertTrue(res(r, i).isEmpty(), String.valueOf(r.get(i)));
        }
    }

    @Test
    void callbackBelowTheThresholdOnlyClosesTheTask() {
        JSONObject request = RequestRun.request("match-workflow");
        // The third recru_param value is set to "2"; only calls 2, 4 and 5 are kept, so the
        // callback closes the task ("C") but stores no profile.
        request.getJSONObject("data").getJSONArray("recru_param").getJSONObject(2).put("value", "2");
        JSONArray calls = request.getJSONArray("calls");
        request.put("calls", new JSONArray(Arrays.asList(calls.get(2), calls.get(4), calls.get(5))));
        List<JSONObject> r = RequestRun.run(request);
        assertEquals("C", rows(r, 1).getJSONObject(0).getString("child_task_status"));
        assertEquals(0, rows(r, 2).size());
    }

    // ---- helpers ----


    private static JSONObject res(List<JSONObject> r, int i) {
        // Fails with the whole reply as the message, so the error text shows up in the test
        // report.
        assertNull(r.get(i).get("error"), String.valueOf(r.get(i)));
        return r.get(i).getJSONObject("result");
    }

    private static JSONArray rows(List<JSONObject> r, int i) {
        assertNull(r.get(i).get("error"), String.valueOf(r.get(i)));
        return r.get(i).getJSONArray("result");
    }

    private static JSONArray list(List<JSONObject> r, int i, String key) {
        // The field holds JSON text, not an array.
        return JSON.parseArray(res(r, i).getString(key));
    }

    private static JSONObject config(JSONObject request) {
        // The first matching configuration row, which tests edit before running the request.
        return request.getJSONObject("data").getJSONArray("recru_pjconfig").getJSONObject(0);
    }

    private static JSONArray talents(List<JSONObject> r) {
        // The talents of the first pool in the second pjResult block, in the layout of
        // candidatesAreScoredGradedAndSaved.
        return res(r, 3).getJSONArray("pjResult").getJSONObject(1).getJSONArray("content")
                .getJSONObject(0).getJSONArray("talentList");
    }

    private static JSONObject call(String action, String params) {
        // The first argument is a fixed "a", and params is put in as raw JSON, so it must be a
        // valid object literal.
        return JSON.parseObject("{\"call\":\"" + ACTIONS + action + ".invokeAction\",\"args\":[\"a\"," + params + "]}");
    }

    private static List<String> ids(JSONArray rows) {
        return values(rows, "id");
    }

    private static List<String> labels(JSONArray rows) {
        return values(rows, "label");
    }

    private static List<String> names(JSONArray rows) {
        List<String> names = values(rows, "name");
        // Falls back to skill_name when any row has no name, so candidate lists and skill lists
        // both work here.
        return names.contains(null) ? values(rows, "skill_name") : names;
    }

    private static List<String> values(JSONArray rows, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // A missing key adds null, which names() relies on to choose the column.
            out.add(rows.getJSONObject(i).getString(key));
        }
        return out;
    }

    private static void assertCandidate(JSONObject c, String name, String grade, String level, String score) {
        assertEquals(name, c.getString("name"));
        assertEquals(grade, c.getString("matchResult"));
        assertEquals(level, c.getJSONObject("matchName").getString("level"));
        // compareTo ignores scale, so 0.4 and 0.4000 are equal; the row's JSON is the failure
        // message.
        assertEquals(0, new BigDecimal(score).compareTo(c.getBigDecimal("score")), c.toJSONString());
    }

    private static void assertReport(JSONObject report, String resume, String position, String score) {
        assertEquals(resume, report.getString("resume.name"));
        assertEquals(position, report.getString("position.name"));
        assertEquals(0, new BigDecimal(score).compareTo(report.getBigDecimal("matchingscore")));
        // Every report passed in must be finished, status "20".
        assertEquals("20", report.getString("reportstatus"));
    }
}
