/*
 * Exercises the resume application end to end by replaying named request scripts through
 * RequestRun and checking the output each scripted call produced, picked by its position in the
 * returned list. Some tests first rewrite a script with withFiles, so that the committed sample
 * paths point at files written into the JUnit temporary directory. Others edit a script's replies
 * or calls before running it. The helpers res and rows unwrap one output after asserting it has no
 * error key, so a failing call puts its whole output into the assertion message. The last test
 * calls ResumeDetailService directly instead of through a script.
 */
package kd.tsc.recru.business.application.resume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.tsc.recru.business.domain.resume.ResumeDetailService;
import kd.tsc.recru.common.dto.EducationDto;

import stub.RequestRun;
import stub.SampleFiles;

/** Jobs of resumes and talent profiles: upload, OCR and profiling, pasted text, counts and lists, detail, delete, label mappings. */
class ResumeJobsTest {
    /**
     * Sample path exactly as it is written inside the request scripts; withFiles replaces every
     * occurrence of this text, so it must match the script character for character.
     */
    private static final String ZHANG = "src/test/resources/requests/resume-zhang.txt";
    /**
     * Second sample path, replaced only when withFiles gets a non-null notice file.
     */
    private static final String NOTICE = "src/test/resources/requests/resume-notice.txt";

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so files made by
     * SampleFiles do not carry over between tests.
     */
    @TempDir
    Path dir;

    // ---- jobs ----

    @Test
    void uploadedFilesBecomeResumesWithAttachments() throws Exception {
        // Only the zhang sample is swapped; passing null for the notice keeps the committed notice
        // path in the script.
        List<JSONObject> r = RequestRun.run(withFiles(RequestRun.request("resume-upload"), SampleFiles.text(dir, "zhang.txt", "张伟 Java工程师"), null));
        JSONObject ok = res(r, 0);
        assertTrue(ok.getBooleanValue("success"));
        // The new resume id is known only at run time, so it is read from the single key of the
        // data map and then used to match the stored rows.
        String id = ok.getJSONObject("data").keySet().iterator().next();
        assertEquals("zhang.txt", ok.getJSONObject("data").getString(id));
        // The script's second upload is expected to fail with this message; res still requires no
        // error key, so the failure arrives as a normal result rather than an exception.
        assertEquals("上传失败，请重试。", res(r, 1).getString("msg"));
        assertTrue(r.get(2).getString("result").endsWith("/original.txt"));
        assertEquals("", r.get(3).getString("result"));
        JSONArray resumes = rows(r, 4);
        assertEquals(1, resumes.size());
        JSONObject resume = resumes.getJSONObject(0);
        assertEquals(id, resume.getString("id"));
        assertEquals("s1", resume.getString("sessionid"));
        assertEquals(1020L, resume.getLongValue("reschannel.id"));
        assertEquals(77L, resume.getLongValue("districhannel"));
        assertEquals("10", resume.getString("clientparsestatus"));
        assertEquals(1001L, resume.getLongValue("creator.id"));
        JSONArray files = rows(r, 5);
        // Each attachment row is checked as pkid/panel, so one assertion covers both the owner and
        // the panel; row 0 belongs to the new resume.
        assertEquals(id + "/attachmentpanel", files.getJSONObject(0).getString("pkid") + "/" + files.getJSONObject(0).getString("panel"));
        assertEquals("3001/sharedfilepanel", files.getJSONObject(1).getString("pkid") + "/" + files.getJSONObject(1).getString("panel"));
    }

    @Test
    void ocrKeepsRealResumesAndProfilingBuildsTheTalentProfile() throws Exception {
        // Both samples are swapped here, the resume as a PDF and the notice as plain text, so the
        // OCR step sees one resume and one file that is not a resume.
        List<JSONObject> r = RequestRun.run(withFiles(RequestRun.request("resume-profile"),
                SampleFiles.pdf(dir, "zhang.pdf", "Zhang Wei, Java engineer, 13800000001"), SampleFiles.text(dir, "notice.txt", "会议通知")));
        JSONObject ocr = res(r, 4);
        // successData and failData map each resume id to the text read for it; the notice's text
        // lands in failData.
        assertEquals("Zhang Wei, Java engineer, 13800000001", ocr.getJSONObject("successData").getString("3101"));
        assertEquals("# 韩梅梅\n产品经理", ocr.getJSONObject("successData").getString("3103"));
        assertEquals("会议通知", ocr.getJSONObject("failData").getString("3102"));
        assertEquals("[3101]", res(r, 5).getJSONArray("successIds").toString());
        assertEquals("[]", res(r, 5).getJSONArray("failIds").toString());

        JSONArray resumes = rows(r, 6);
        assertEquals(2, resumes.size()); // 3102 was no resume and is deleted
        JSONObject zhang = resumes.getJSONObject(0);
        assertEquals("张伟", zhang.getString("name"));
        assertEquals("本科", zhang.getString("topeducation"));
        assertEquals("20", zhang.getString("structstatus"));
        assertEquals("20", zhang.getString("clientparsestatus"));
        assertEquals("张伟，五年Java，本科", zhang.getString("condensedresume_tag"));
        assertEquals("订单系统后端", zhang.getString("summary"));
        assertEquals("20", resumes.getJSONObject(1).getString("parsestatus"));
        assertEquals("# 张伟\n\n- Java工程师", rows(r, 7).getJSONObject(1).getString("markdowncontent_tag"));
        assertEquals("订单系统\n五年经验", rows(r, 8).getJSONObject(0).getString("skill.skillbasis_tag"));
        JSONObject std = rows(r, 9).getJSONObject(0);
        assertEquals("1", std.getString("syncstruc"));
        JSONObject struct = rows(r, 10).getJSONObject(0);
        // The same structured resume id must appear on the resume and on the standard resume,
        // which ties the three rows together.
        assertEquals(zhang.getLongValue("structresume"), struct.getLongValue("id"));
        assertEquals(std.getLongValue("structresume"), struct.getLongValue("id"));
        assertEquals("深圳", struct.getString("city"));
        assertEquals("[Java, SQL]", labels(rows(r, 11)).toString());
        // Birth date and top education reach the structured resume, where the list reads them.
        assertEquals("1997-03-15", struct.getString("dateofbirth"));
        assertEquals("本科", struct.getString("topeducation"));
        // The list result is keyed by resume id; age is only checked to differ from the dash, so
        // the assertion does not pin an exact age.
        JSONObject listed = res(r, 12).getJSONObject("3101");
        assertNotEquals("-", listed.getString("age"));
        assertEquals("本科", listed.getString("maxEducation"));
    }

    @Test
    void pastedTextAddsOrReplacesAResumeAndMergesItsStandardResume() {
        // Runs the script by name, with its committed sample files unchanged.
        List<JSONObject> r = RequestRun.run("resume-text");
        assertEquals(200, res(r, 0).getIntValue("code"));
        // The added resume's id is generated, so later rows are matched against this value instead
        // of a literal.
        long added = res(r, 0).getJSONObject("data").getLongValue("resumeId");
        assertEquals(3301L, res(r, 1).getJSONObject("data").getLongValue("resumeId"));
        // A rejected request still comes back as a result with a code and a message; for the blank
        // name, data carries no resumeId.
        assertEquals(1001, res(r, 2).getIntValue("code"));
        assertEquals("简历渠道不存在。", res(r, 2).getString("message"));
        assertEquals("姓名不能为空。", res(r, 3).getString("message"));
        assertNull(res(r, 3).getJSONObject("data").get("resumeId"));

        JSONObject replaced = rows(r, 4).getJSONObject(0);
        assertEquals("李雷", replaced.getString("name"));
        assertEquals("P3301", replaced.getString("cellphone"));
        assertEquals("20", replaced.getString("generationtype"));
        assertEquals("20", replaced.getString("structstatus"));
        assertEquals("后端开发", replaced.getString("summary"));
        // Row 0 is the replaced 3301 and row 1 is the resume added by the first call.
        assertEquals(added, rows(r, 4).getJSONObject(1).getLongValue("id"));
        assertEquals("# 简历\n\n李雷 产品经理", rows(r, 5).getJSONObject(1).getString("markdowncontent_tag"));
        assertEquals("1990-05", rows(r, 7).getJSONObject(0).getString("dateofbirth"));

        // Merge: 张伟 by name+phone into 3402, repointed to the newer resume; 李雷 by name+email into
        // 3403, whose own resume is newer, so it only gains a history row.
        JSONArray std = rows(r, 6);
        // Indexes 0 and 3 are the two merged standard resumes. Index 0 now points at the added
        // resume with syncstruc set to 0, while index 3 keeps resume 3303 with syncstruc 1 and
        // records 3301 only as history.
        assertEquals(4, std.size());
        assertEquals(added, std.getJSONObject(0).getLongValue("resume.id"));
        assertEquals("0", std.getJSONObject(0).getString("syncstruc"));
        assertEquals(added, std.getJSONObject(1).getLongValue("stmdresumerel.resumehis"));
        assertEquals(3303L, std.getJSONObject(3).getLongValue("resume.id"));
        assertEquals("1", std.getJSONObject(3).getString("syncstruc"));
        assertEquals(3301L, std.getJSONObject(3).getLongValue("stmdresumerel.resumehis"));
    }

    @Test
    void recruiterSeesCountsAndApplicantsOfVisiblePositions() {
        List<JSONObject> r = RequestRun.run("resume-counts");
        // This output is a plain count, so it is read straight from result instead of through res.
        assertEquals(2, r.get(0).getIntValue("result"));
        JSONArray list = rows(r, 1);
        assertEquals(3, list.size()); // AR4 on the public position is neither the user's nor listed
        JSONObject zhang = list.getJSONObject(2);
        assertEquals("3601", zhang.getString("resumeId"));
        assertEquals("3", zhang.getString("matchStatus"));
        // Tags are compared as JSON text, so their order is part of the expectation as well as
        // their content.
        assertEquals("[\"高并发\",\"跳槽\"]", zhang.getJSONArray("tags").toJSONString());
        assertEquals("Java工程师", zhang.getString("position"));
        // company comes back null for this applicant, not as an empty string.
        assertNull(zhang.getString("company"));
        assertTrue(list.getJSONObject(1).getBooleanValue("interviewed"));
        assertEquals("o3", list.getJSONObject(0).getString("openId"));
        assertEquals(2, r.get(2).getIntValue("result"));
        // Compared as JSON text, so the key order of the output is part of the expectation.
        assertEquals("{\"internalNum\":1,\"totalNum\":4,\"externalNum\":1}", res(r, 3).toJSONString());
    }

    @Test
    void detailAndListsShowTheStoredResume() {
        List<JSONObject> r = RequestRun.run("resume-detail");
        JSONObject detail = res(r, 0).getJSONObject("data");
        // The stored phone comes back as an empty string, not null.
        assertEquals("", detail.getString("cellPhone"));
        assertEquals("1990-05", detail.getString("dateOfBirth"));
        assertEquals("硕士", detail.getString("topEducation"));
        assertEquals("5.5", detail.getString("workingSeniority"));
        // markdown holds this in-progress message while markdownId already names markdown row
        // 4201.
        assertEquals("文本简历解析中。", detail.getString("markdown"));
        assertEquals("4201", detail.getString("markdownId"));
        assertEquals("90", detail.getJSONObject("resumeScoreInfo").getJSONArray("skills").getJSONObject(0).getString("score"));
        assertEquals(6, detail.getJSONArray("cards").size());
        // The second detail call asks for a resume that does not exist and gets errorMsg instead
        // of an error key.
        assertEquals("简历数据不存在，请刷新", res(r, 1).getString("errorMsg"));
        // The highest degree is the latest flagged row.
        assertEquals("硕士", res(r, 2).getJSONObject("4001").getString("maxEducation"));
        // ids keeps row order, so these assertions fix the sort order of each list as well as its
        // members.
        assertEquals("[4002, 4006, 4003, 4001]", ids(rows(r, 3)).toString());
        assertEquals("[4003, 4001]", ids(rows(r, 4)).toString());
    }

    @Test
    void profilesAreDisabledUnlessPresetAndCondensedResumesRefreshed() {
        List<JSONObject> r = RequestRun.run("resume-delete");
        // The first output is not checked; the two delete results differ, false then true.
        assertEquals(false, r.get(1).getBooleanValue("result"));
        assertEquals(true, r.get(2).getBooleanValue("result"));
        JSONArray resumes = rows(r, 3);
        assertEquals("0", resumes.getJSONObject(0).getString("enable"));
        // Only the first resume's condensed text is rebuilt from its markdown; the second keeps
        // its old summary.
        assertEquals("摘要：# 张伟\nJava工程师", resumes.getJSONObject(0).getString("condensedresume_tag"));
        assertEquals("旧摘要", resumes.getJSONObject(1).getString("condensedresume_tag"));
        assertEquals("1", resumes.getJSONObject(2).getString("enable"));
    }

    @Test
    void labelMappingsAreReadAndCleared() {
        List<JSONObject> r = RequestRun.run("resume-mappings");
        // Row order of each mapping query is asserted through ids; in the second query, row 1
        // carries schema SCH_SKILL.
        assertEquals("[4801]", ids(rows(r, 0)).toString());
        assertEquals("SCH_SKILL", rows(r, 1).getJSONObject(1).getString("knowledgeconfig.schemanumber"));
        assertEquals("[4801, 4803]", ids(rows(r, 1)).toString());
        assertEquals("[4802, 4803]", ids(rows(r, 2)).toString());
        // The fourth output is not inspected; the query after it must find no mappings left once
        // they were cleared.
        assertTrue(rows(r, 4).isEmpty());
    }

    // ---- rules ----

    @Test
    void detectorRejectsAnyAnswerButExactTrueAndDeletesTheResume() throws Exception {
        JSONObject request = withFiles(RequestRun.request("resume-profile"), SampleFiles.text(dir, "zhang.txt", "张伟 Java"), SampleFiles.text(dir, "notice.txt", "通知"));
        // Replaces the detector's scripted reply with a capitalised True, which must not count as
        // a yes.
        request.getJSONObject("replies").put("p_detect", "True");
        // Drops the sixth call, so every later output shifts down by one and the resume rows are
        // read at index 5 instead of 6.
        request.getJSONArray("calls").fluentRemove(5);
        List<JSONObject> r = RequestRun.run(request);
        // With the detector's answer rejected, both files fail, and only 3103 stays in successData
        // and among the resume rows.
        assertEquals(2, res(r, 4).getJSONObject("failData").size());
        assertEquals(1, res(r, 4).getJSONObject("successData").size());
        assertEquals("[3103]", ids(rows(r, 5)).toString());
    }

    @Test
    void highestEducationIsTheLatestFlaggedDegreeWhateverTheDateForm() {
        // Four rows: two flagged Y and y with dates in different forms, one flagged with no start
        // date, and one unflagged with the latest date.
        List<EducationDto> rows = JSON.parseArray("[{\"education\": \"本科\", \"highestDegree\": \"Y\", \"startDate\": \"2012-09-01\"},"
                + "{\"education\": \"硕士\", \"highestDegree\": \"y\", \"startDate\": \"2016-09\"},"
                + "{\"education\": \"大专\", \"highestDegree\": \"Y\"},"
                + "{\"education\": \"博士\", \"highestDegree\": \"N\", \"startDate\": \"2020-09-01\"}]", EducationDto.class);
        // 硕士 wins over the earlier 本科 although one date is year-month and the other
        // year-month-day; the undated 大专 is not chosen, and the unflagged 博士 is ignored despite
        // its later date.
        assertEquals("硕士", new ResumeDetailService().getHighestEducation(rows).getEducation());
    }

    // ---- helpers ----

    /** The request with the committed sample files swapped for files made here (null keeps the sample). */
    private static JSONObject withFiles(JSONObject request, File zhang, File notice) {
        // Works on the serialized text, so every occurrence of the path is replaced wherever it
        // sits in the script.
        String text = request.toJSONString().replace(ZHANG, zhang.getPath());
        if (notice != null) {
            text = text.replace(NOTICE, notice.getPath());
        }
        // OrderedField keeps keys in their serialized order, so calls and their arguments stay as
        // the script wrote them.
        return JSON.parseObject(text, Feature.OrderedField);
    }




    /**
     * Returns the output's result as an object; a result that is not an object, such as a string
     * or number, is wrapped under the key value so callers can still use getString.
     */
    private static JSONObject res(List<JSONObject> r, int i) {
        // The whole output serves as the failure message, so a failing call shows its error text.
        assertFalse(r.get(i).containsKey("error"), String.valueOf(r.get(i)));
        Object result = r.get(i).get("result");
        return result instanceof JSONObject ? (JSONObject) result : new JSONObject().fluentPut("value", result);
    }

    /**
     * Same error check as res, for calls whose result is a list of rows; it returns null if the
     * output has no result.
     */
    private static JSONArray rows(List<JSONObject> r, int i) {
        assertFalse(r.get(i).containsKey("error"), String.valueOf(r.get(i)));
        return r.get(i).getJSONArray("result");
    }

    /**
     * Collects each row's id in row order; a missing id reads as 0 through getLongValue.
     */
    private static List<Long> ids(JSONArray rows) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ids.add(rows.getJSONObject(i).getLongValue("id"));
        }
        return ids;
    }

    /**
     * Collects each row's label in row order, with null where a row has none.
     */
    private static List<String> labels(JSONArray rows) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            labels.add(rows.getJSONObject(i).getString("label"));
        }
        return labels;
    }
}
