/*
 * Runs the career coach applications through the RequestRun and Runner helpers. Most tests replay
 * named requests and check each call's result by index. The seq tests instead load one request
 * with Runner.prepare and then call interviewChat step by step, with state carried between calls.
 * Billing refuses deductions by default; the paid tests call PaidBilling.pay and restore unpaid()
 * in finally, so the next test starts unpaid again. Stored rows are read back through
 * QueryServiceHelper via query. After every test, stopBackgroundWork interrupts timeout-check
 * threads and waits for pool tasks, so that background work does not run into the next test.
 */
package kd.tsc.recru.business.application.edu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tsc.recru.business.application.edu.interview.InterviewTimeoutCheckService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.PaidBilling;
import stub.RequestRun;
import stub.SampleFiles;
import stub.Runner;

/** Jobs of the career coach: resume optimisation and scoring, resume upload, mock interviews and their reports. */
class EduJobsTest {
    /**
     * Prefix for the optimisation app's methods. Call targets are built by appending a method name
     * to it.
     */
    private static final String OPT = "kd.tsc.recru.business.application.edu.optimization.ResumeOptApp.";
    private static final String CHAT = "kd.tsc.recru.business.application.edu.interview.InterviewSessionApp.interviewChat";
    /**
     * Refusal text of the unpaid billing path, compared literally by several tests.
     */
    private static final String REFUSED = "no quota left: the right has not been purchased, deduction refused";

    /**
     * Fresh directory for each test, holding the sample PDF, the empty file and the voice file.
     */
    @TempDir
    Path dir;

    @AfterEach
    void stopBackgroundWork() {
        // A ping's timeout check sleeps two minutes; interrupting it ends it without a check.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // These threads are found only by their name prefix.
            if (t.getName().startsWith("interview.edu.InterviewTimeoutDetectService")) {
                t.interrupt();
            }
        }
        // Then waits for pool tasks, with 10000 as the bound, so work queued by this test does not
        // run into the next one.
        stub.Session.awaitPoolTasks(10000L);
    }

    // ---- jobs ----

    @Test
    void optimisingAgainstAPastedJdStopsAtTheUnpaidDeduction() {
        List<JSONObject> r = RequestRun.run("edu-optimize");
        // The refused deduction leaves success false and data empty. Row 1 shows status C, and the
        // empty row 2 and the empty origjobs table show nothing was stored for the pasted JD.
        assertFalse(res(r, 0).getBooleanValue("success"));
        assertEquals(REFUSED, res(r, 0).getString("errMsg"));
        assertTrue(res(r, 0).getJSONObject("data").isEmpty());
        assertEquals("C", rows(r, 1).getJSONObject(0).getString("status"));
        assertTrue(rows(r, 2).isEmpty());
        assertEquals(0, query("recru_edu_origjobs", "id").size());
    }

    @Test
    void optimisingAgainstAStoredJobIsChargedUnlessItWasOptimisedBefore() {
        List<JSONObject> r = RequestRun.run("edu-opt-stored");
        // Call 1 is refused. Call 2 targets a job that was optimised before, and it returns stored
        // result 8202 with before and after scores per dimension.
        assertEquals(REFUSED, res(r, 1).getString("errMsg"));
        JSONObject stored = res(r, 2).getJSONObject("data");
        assertEquals("8202", stored.getString("opt_resume_id"));
        assertEquals("[{\"before\":\"68\",\"dimension_name\":\"技能\",\"score\":\"84\"},"
                + "{\"before\":\"72\",\"dimension_name\":\"经验\",\"score\":\"86\"}]", stored.getString("dimensions"));
        // only the refused attempt reached the billing service
        assertEquals(1, query("recru_right_record", "id").size());
    }

    @Test
    void optimisationRecordsListOnlyTheUsersOwn() {
        List<JSONObject> r = RequestRun.run("edu-opt-stored");
        // Call 4 lists only record 8501 for the request's user.
        assertEquals("[{\"name\":\"Java后端工程师-张三简历\",\"createtime\":\"2025-03-02\",\"id\":\"8501\"}]", rows(r, 4).toJSONString());
        JSONObject request = RequestRun.request("edu-opt-stored");
        // Record 8503 is rewritten in the seed data to belong to user 1001 and to be created now.
        // Then the list is called with two sets of arguments.
        optRecord(request, 8503).put("creator", 1001);
        optRecord(request, 8503).put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        request.put("calls", calls("[\"" + OPT + "getOptRecordList\", [true, 1, 5]], [\"" + OPT + "getOptRecordList\", [false, 2, 1]]"));
        r = RequestRun.run(request);
        // With arguments [true, 1, 5] the list holds only 8503; with [false, 2, 1] its first entry
        // is 8501.
        assertEquals("8503", rows(r, 0).getJSONObject(0).getString("id"));
        assertEquals(1, rows(r, 0).size());
        assertEquals("8501", rows(r, 1).getJSONObject(0).getString("id"));
    }

    @Test
    void aRecommendedJobIsScoredOnceAndTheScoreKept() {
        JSONObject request = RequestRun.request("edu-opt-stored");
        // Scores job 8302 for resume 8201 twice, then tries the unknown job 9999.
        request.put("calls", calls("[\"" + OPT + "resumeEvaluateByExternalJd\", [8302, 8201]], [\"" + OPT
                + "resumeEvaluateByExternalJd\", [8302, 8201]], [\"" + OPT + "resumeEvaluateByExternalJd\", [9999, 8201]]"));
        List<JSONObject> r = RequestRun.run(request);
        JSONObject data = res(r, 0).getJSONObject("data");
        assertEquals("https://jobs.example.com/2", data.getString("job_url"));
        // before holds the recommended job's score for each dimension, and score is an empty
        // string.
        assertEquals("[{\"dimension_name\":\"技能\",\"before\":\"64\",\"score\":\"\"},"
                + "{\"dimension_name\":\"经验\",\"before\":\"68\",\"score\":\"\"}]", data.getString("dimensions"));
        // The repeat call returns equal data, and only one resumematch row exists for 8302.
        // keypoints_tag is kept as JSON text.
        assertEquals(data, res(r, 1).getJSONObject("data"));
        assertEquals(1, query("recru_edu_resumematch", "id", new QFilter("job", "=", 8302L)).size());
        assertEquals("{\"skills\":[\"Java\",\"SQL\"]}", query("recru_edu_origjobs", "keypoints_tag", new QFilter("id", "=", 8302L))
                .get(0).getString("keypoints_tag"));
        assertEquals("未查询到推荐岗位信息！", res(r, 2).getString("errMsg"));
    }

    @Test
    void optimisationDetailIsRebuiltFromTheStoredRecord() {
        List<JSONObject> r = RequestRun.run("edu-opt-stored");
        JSONObject data = res(r, 3).getJSONObject("data");
        assertEquals(8301L, data.getLongValue("job_id"));
        assertEquals("负责交易系统后端开发，要求Java与Spring。", data.getString("job_text"));
        assertEquals("[{\"original\":\"做过商城后端\",\"optimized\":\"主导商城后端，QPS提升3倍\",\"interview_tips\":\"讲清并发方案\"}]",
                data.getString("key_changes"));
        assertEquals("数据工程师", data.getJSONArray("recom_positions").getJSONObject(0).getString("position_name"));
        // An id without a record returns a map carrying errMsg instead of throwing.
        Object missing = call(OPT + "getOptimizeDetail", "[1]");
        assertEquals("未查询到优化记录！", ((Map<?, ?>) missing).get("errMsg"));
        // a search that found nothing is stored as a blank, and the detail still opens
        JSONObject request = RequestRun.request("edu-opt-stored");
        // With extjobs set to a single space, the rebuilt detail has no recom_positions value.
        request.getJSONObject("data").getJSONArray("recru_edu_optrecord").getJSONObject(0).put("extjobs", " ");
        assertNull(res(RequestRun.run(request), 3).getJSONObject("data").get("recom_positions"));
    }

    @Test
    void anUploadedPdfResumeIsReadByOcrAndStored() throws Exception {
        // A PDF whose only text is this line, which the upload must store unchanged as rawtext.
        File pdf = SampleFiles.pdf(dir, "lisi.pdf", "Li Si, 5 years of Python");
        JSONObject request = RequestRun.request("edu-upload");
        JSONArray args = request.getJSONArray("calls").getJSONObject(0).getJSONArray("args");
        // Argument 0 is the attachment map with fileName and the real file's path. Argument 1 is
        // the display name.
        args.set(0, JSON.parseObject("{\"fileName\": \"李四简历.pdf\"}").fluentPut("path", pdf.getPath()));
        args.set(1, "李四简历.pdf");
        List<JSONObject> r = RequestRun.run(request);
        assertTrue(res(r, 0).getBooleanValue("success"));
        long id = res(r, 0).getJSONObject("data").getLongValue("resumeId");
        Map<?, ?> read = (Map<?, ?>) call("kd.tsc.recru.business.application.edu.resume.ResumeApp.findResumeById", "[" + id + "]");
        // The stored name loses its extension: 李四简历.pdf becomes 李四简历.
        assertEquals("李四简历", read.get("name"));
        assertEquals("Li Si, 5 years of Python", read.get("rawtext"));
        // Call 2 of the same request reads back an existing resume named 张三简历.
        assertEquals("张三简历", res(r, 2).getString("name"));

        File empty = dir.resolve("empty.txt").toFile();
        assertTrue(empty.createNewFile());
        args.set(0, JSON.parseObject("{\"fileName\": \"空简历.txt\"}").fluentPut("path", empty.getPath()));
        // A zero-byte file gives an error whose text ends with the file name after the semicolon.
        assertEquals("文件内容为空，请检查；空简历.txt", res(RequestRun.run(request), 0).getString("errMsg"));
    }

    @Test
    void preparingAMockInterviewStopsAtTheUnpaidDeduction() {
        List<JSONObject> r = RequestRun.run("edu-interview-prepare");
        // Mock-interview preparation reports the refusal as status "0" and message, and writes no
        // rows at index 1.
        assertEquals("0", res(r, 0).getString("status"));
        assertEquals(REFUSED, res(r, 0).getString("message"));
        assertTrue(rows(r, 1).isEmpty());
    }

    @Test
    void aMockInterviewRunsFromWelcomeToEnd() {
        List<JSONObject> r = RequestRun.run("edu-interview-chat");
        // The seq of each call walks the state machine: start, question 1, its follow-up 1-1,
        // question 2, end, confirmEnd.
        String[] seqs = {"start", "1", "1-1", "2", "end", "confirmEnd"};
        for (int i = 0; i < seqs.length; i++) {
            assertEquals(seqs[i], res(r, i).getString("seq"));
        }
        assertEquals("讲讲商城后端的架构。", res(r, 1).getString("question"));
        // the follow-up prompt gets the job's text through the standard job's origin job
        assertEquals("岗位要求：负责交易系统后端开发，要求Java与Spring。 你如何保证缓存一致性？", res(r, 2).getString("question"));
        assertEquals("面试结束，感谢参与。", res(r, 4).getString("question"));
        // A call after confirmEnd gets code 303, the same code seen after a break.
        assertEquals("303", res(r, 6).getString("code"));
        // completed; the report was started (its prompts are not set here, so it is marked failed)
        assertEquals("{\"interviewstatus\":\"30\",\"interviewresult\":\"00\",\"reportstatus\":\"40\"}", rows(r, 7).getString(0));
        for (Object q : rows(r, 8)) {
            // Every question row ends with questionstatus 20.
            assertEquals("20", ((JSONObject) q).getString("questionstatus"));
        }
        // The third answer record keeps the candidate's answer text in answer_tag.
        assertEquals("先更新库再删缓存。", rows(r, 9).getJSONObject(2).getString("answer_tag"));
        // The session closes with status 20 at seq end.
        assertEquals("{\"sessionstatus\":\"20\",\"sessionseq\":\"end\"}", rows(r, 10).getString(0));
    }

    @Test
    void aMockInterviewReportIsGeneratedAndShown() {
        List<JSONObject> r = RequestRun.run("edu-interview-report");
        // Call 0 has a null result.
        assertNull(res(r, 0));
        JSONObject report = res(r, 2);
        assertEquals("B+", report.getString("overallRating"));
        // 61 answer characters in 3 minutes; 6 filler words of 61 characters
        assertEquals(20, report.getIntValue("speechRate"));
        assertEquals("0.098", report.getString("redundantWordsRate"));
        // Fillers are counted per word, and 嗯 makes up 3 of the 6.
        assertEquals(3, report.getJSONObject("redundStatistics").getIntValue("嗯"));
        JSONArray analysis = report.getJSONArray("interviewAnalysis");
        // One analysis entry per question, three here, and the second one is checked in detail.
        assertEquals(3, analysis.size());
        JSONObject second = analysis.getJSONObject(1);
        assertEquals("A", second.getString("starTotalRating"));
        assertEquals("[\"缓存击穿怎么办？\",\"如何限流？\"]", second.getString("predictQuestion"));
        assertEquals("先更新库，然后删缓存。", second.getJSONArray("folQuestions").getJSONObject(0).getString("folAnswer"));
        // voiceUrl is a download link for the recording that carries an access token.
        assertTrue(second.getString("voiceUrl").contains("a1.mp3&access_token="));
        JSONObject opt = report.getJSONObject("optsummary");
        assertEquals("[\"补充缓存一致性方案\",\"写明架构职责\"]", opt.getString("keychangescontent"));
        // Row 4 records the optimised resume made from the report, with optorigin 20.
        assertEquals(opt.getLongValue("optResumeId"), rows(r, 4).getJSONObject(0).getLongValue("optresume"));
        assertEquals("20", rows(r, 4).getJSONObject(0).getString("optorigin"));
        // my interviews: the one still pending its report is left out
        assertEquals("[{\"jobName\":\"Java后端工程师\",\"difficulty\":\"中等\",\"interviewId\":\"8801\",\"overallRating\":\"B+\",\"round\":\"技术面\","
                + "\"startTime\":\"2025-03-05\",\"overallRatingIcon\":\"good\",\"reportstatus\":\"20\"}]", rows(r, 3).toJSONString());
    }

    @Test
    void interviewOptionsPresetJobsAndJobDescriptions() {
        List<JSONObject> r = RequestRun.run("edu-options");
        // The option groups are compared as one literal string, so the group order and the order
        // inside each group are both fixed.
        assertEquals("[{\"des\":\"面试难度\",\"items\":[{\"number\":\"1021_01\",\"name\":\"中等\"}]},{\"des\":\"面试轮次\",\"items\":"
                + "[{\"number\":\"1041_01\",\"name\":\"技术面\"}]},{\"des\":\"面试风格\",\"items\":[{\"number\":\"1072_01\",\"name\":"
                + "\"产品导向\"},{\"number\":\"1071_01\",\"name\":\"数据导向\"}]}]", rows(r, 0).toJSONString());
        JSONArray groups = rows(r, 1);
        // Two preset job groups. The first job's labels are a JSON array string.
        assertEquals(2, groups.size());
        assertEquals("[\"Java\",\"Spring\"]", groups.getJSONObject(0).getJSONArray("jobs").getJSONObject(0).getString("labels"));
        // Call 2 returns the name, id and description of job 8601 as one object, and call 3
        // returns another job's description.
        assertEquals("{\"jobName\":\"Java后端工程师\",\"jobId\":\"8601\",\"description\":\"负责交易系统后端开发。\"}", res(r, 2).toJSONString());
        assertEquals("负责需求分析。", res(r, 3).getString("description"));
    }

    @Test
    void optimisedResumesListOnlyTheUsersOwn() {
        List<JSONObject> r = RequestRun.run("edu-opt-stored");
        // Call 5 lists only optimised resume 8202 for this user.
        assertEquals("[{\"name\":\"Java后端工程师\",\"createtime\":\"2025-03-02\",\"id\":\"8202\"}]", rows(r, 5).toJSONString());
    }

    // ---- past the deduction, with billing set to paid ----

    @Test
    void aPaidOptimisationSavesTheResultAndShowsScoresBeforeAndAfter() {
        // pay(5) makes billing accept deductions. unpaid() in finally restores refusal even when
        // an assertion fails.
        PaidBilling.pay(5);
        try {
            List<JSONObject> r = RequestRun.run("edu-optimize");
            JSONObject data = res(r, 0).getJSONObject("data");
            assertTrue(res(r, 0).getBooleanValue("success"));
            // The first key change is titled 项目经历.
            assertEquals("项目经历", data.getJSONArray("key_changes").getJSONObject(0).getString("title"));
            // per dimension of the optimised resume: the original's score, or "" where it had none
            assertEquals("[{\"before\":\"68\",\"dimension_name\":\"技能\",\"score\":\"84\"},{\"before\":\"72\",\"dimension_name\":\"经验\","
                    + "\"score\":\"86\"},{\"before\":\"\",\"dimension_name\":\"沟通\",\"score\":\"80\"}]", data.getString("dimensions"));
            JSONObject position = data.getJSONArray("recom_positions").getJSONObject(0);
            // The recommended position is stored as an origin job, and its sourceurl is kept.
            assertEquals("https://jobs.example.com/1", query("recru_edu_origjobs", "sourceurl",
                    new QFilter("id", "=", position.getLongValue("position_id"))).get(0).getString("sourceurl"));
            DynamicObject optimised = query("recru_edu_origresumes", "name,rawtext_tag,original",
                    new QFilter("id", "=", data.getLongValue("opt_resume_id"))).get(0);
            assertEquals("Java开发", optimised.getString("name"));
            // The optimised resume is stored with original false and name Java开发. Its record is
            // listed as that name joined to 张三简历 with a hyphen.
            assertFalse(optimised.getBoolean("original"));
            assertEquals("Java开发-张三简历", rows(r, 2).getJSONObject(0).getString("name"));
            // One of the five paid units is used.
            assertEquals(1, PaidBilling.used("SKU_RESUME_OPT", "MOD_RESUME_OPT"));

            // no score for the optimised resume: the unit is given back, the call still succeeds
            JSONObject request = RequestRun.request("edu-optimize");
            // Removing the recorded edu_resume_eval reply is what makes the scoring return
            // nothing.
            request.getJSONObject("replies").remove("edu_resume_eval");
            r = RequestRun.run(request);
            assertTrue(res(r, 0).getBooleanValue("success"));
            assertTrue(res(r, 0).getJSONObject("data").getJSONArray("dimensions").isEmpty());
            // used stays at 1 rather than 2 after the second run.
            assertEquals(1, PaidBilling.used("SKU_RESUME_OPT", "MOD_RESUME_OPT"));
        } finally {
            PaidBilling.unpaid();
        }
    }

    @Test
    void aPaidOptimisationAgainstAStoredJobComparesWithItsStoredScore() {
        PaidBilling.pay(5);
        try {
            List<JSONObject> r = RequestRun.run("edu-opt-stored");
            JSONObject data = res(r, 1).getJSONObject("data");
            // The before values 64 and 68 come from the stored match of job 8302, the same values
            // the scoring test keeps.
            assertEquals("[{\"before\":\"64\",\"dimension_name\":\"技能\",\"score\":\"78\"},"
                    + "{\"before\":\"68\",\"dimension_name\":\"经验\",\"score\":\"70\"}]", data.getString("dimensions"));
            // Exactly one optrecord row is stored for job 8302.
            assertEquals(1, query("recru_edu_optrecord", "id", new QFilter("job", "=", 8302L)).size());
            // the job optimised before costs nothing
            assertEquals("8202", res(r, 2).getJSONObject("data").getString("opt_resume_id"));
            // Two optimisations ran, but only one unit was used.
            assertEquals(1, PaidBilling.used("SKU_RESUME_OPT", "MOD_RESUME_OPT"));
        } finally {
            PaidBilling.unpaid();
        }
    }

    @Test
    void aPaidMockInterviewIsPreparedWithItsQuestionBank() {
        PaidBilling.pay(5);
        try {
            JSONObject request = RequestRun.request("edu-interview-prepare");
            // An extra prepare call is inserted at index 1 for job 9999, which has no standard
            // job.
            request.getJSONArray("calls").add(1, JSON.parseObject("{\"call\": \"kd.tsc.recru.business.application.edu.interview."
                    + "InterviewManageApp.interviewPrepare\", \"args\": [8201, {\"jobId\": 9999}, [\"1021_01\"]]}"));
            List<JSONObject> r = RequestRun.run(request);
            JSONObject data = res(r, 0).getJSONObject("data");
            // questionnum reports 2, while the bank below holds four rows.
            assertEquals(2, data.getIntValue("questionnum"));
            DynamicObjectCollection interviews = query("recru_edu_interview", "id,job,resume,interviewstatus,reportstatus");
            assertEquals(1, interviews.size());
            assertEquals(data.getLongValue("interviewId"), interviews.get(0).getLong("id"));
            assertEquals(8601L, interviews.get(0).getLong("job"));
            assertEquals("10", interviews.get(0).getString("reportstatus"));
            StringBuilder bank = new StringBuilder();
            for (DynamicObject q : query("recru_edu_question", "questionindex,type")) {
                bank.append(q.getString("questionindex")).append(':').append(q.getString("type")).append(' ');
            }
            // Rows are listed as questionindex:type in returned order: index 0 of type 00, index 3
            // of type 30, and indexes 1 and 2 of type 10.
            assertEquals("0:00 3:30 1:10 2:10 ", bank.toString());
            // no standard job: the unit is given back
            assertEquals("未查询到标准岗位!", res(r, 1).getString("errMsg"));
            // Two prepare calls ran, but only one unit was used.
            assertEquals(1, PaidBilling.used("SKU_MOCK_INTERVIEW", "MOD_MOCK_INTERVIEW"));
        } finally {
            PaidBilling.unpaid();
        }
    }

    // ---- the mock interview's seq state machine ----

    @Test
    void anInterviewStartsOnceAndAnswersMustCarryTheCurrentSeq() {
        // prepare loads the seed data once, so the chat calls that follow share one interview's
        // state.
        Runner.prepare(RequestRun.request("edu-interview-chat"));
        assertEquals("start", chat("beforeStart", null).get("seq"));
        // A second beforeStart is refused with this msg.
        assertEquals("interview has been started, seq not match", chat("beforeStart", null).get("msg"));
        // a repeat within 2 seconds of the last turn is refused without a code
        Map<?, ?> early = chat("1", "答案");
        assertEquals("seq not match", early.get("msg"));
        assertFalse(early.containsKey("code"));
        // start with the candidate's introduction moves the interview to question 1.
        assertEquals("1", chat("start", "我是张三").get("seq"));
        // Here the bad values are passed as the interview id with seq start. An empty id, a
        // non-numeric id and the unknown 9999 each get code 301.
        for (String bad : new String[]{"", "88x", "9999"}) {
            assertEquals("301", ((Map<?, ?>) call(CHAT, "[\"" + bad + "\", \"start\", {}, null]")).get("code"));
        }
        // The refusals are written to the session log, which log() joins for a substring check.
        assertTrue(log().contains("error request:seq not match"));
    }

    @Test
    void aStaleSeqGetsCode301AndAnAnswerKeepsItsTimesAndVoice() throws Exception {
        Runner.prepare(atQuestionOneSinceLongAgo());
        // The seeded session is at seq 1, so an answer sent with seq 2 gets code 301.
        assertEquals("301", chat("2", "答案").get("code"));

        File voice = dir.resolve("a1.wav").toFile();
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        JSONObject params = new JSONObject();
        params.put("message", "分层架构");
        // Start and end are 45 seconds apart (1000000 and 1045000 ms), which is stored as
        // responsetime 45.
        params.put("start", new Date(1000000L));
        params.put("end", new Date(1045000L));
        JSONArray args = new JSONArray();
        args.add("8801");
        args.add("1");
        args.add(params);
        // The fourth argument is the voice file as an attachment map, and it must exist in the
        // attachment file service afterwards.
        args.add(JSON.parseObject("{\"fileName\": \"a1.wav\"}").fluentPut("path", voice.getPath()));
        assertEquals("1-1", ((Map<?, ?>) Runner.call(CHAT, args)).get("seq"));
        // 8952 is the answer record seeded for question 1.
        DynamicObject record = query("recru_edu_qarecord", "responsetime,voiceurl", new QFilter("id", "=", 8952L)).get(0);
        assertEquals(45L, record.getLong("responsetime"));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(record.getString("voiceurl")));
    }

    @Test
    void anInterruptedInterviewReconnectsToItsMainQuestionAndABreakEndsIt() throws Exception {
        Runner.prepare(RequestRun.request("edu-interview-chat"));
        chat("beforeStart", null);
        chat("start", "我是张三");
        assertEquals("1-1", chat("1", "分层架构").get("seq"));
        assertEquals("interrupt", chat("interrupt", null).get("seq"));
        // interrupt sets interviewstatus 60.
        assertEquals("60", query("recru_edu_interview", "interviewstatus").get(0).getString("interviewstatus"));
        Map<?, ?> back = chat("beforeStart", null);
        // beforeStart after an interrupt returns main question 1 and repeats its text.
        assertEquals("1", back.get("seq"));
        assertEquals("讲讲商城后端的架构。", back.get("question"));
        // the follow-up and its answer record are gone; the interview runs again
        assertEquals(0, query("recru_edu_question", "id", new QFilter("type", "=", "20")).size());
        // Two answer records remain once the follow-up's record is removed.
        assertEquals(2, query("recru_edu_qarecord", "id").size());
        assertEquals("20", query("recru_edu_interview", "interviewstatus").get(0).getString("interviewstatus"));
        // the answer to the resumed question carries the seq the reconnect gave and moves on
        assertEquals("2", chat("1", "分层架构").get("seq"));

        // break sets interviewstatus 50 and result 30. Any later answer or interrupt gets code
        // 303.
        assertEquals("break", chat("break", null).get("seq"));
        assertEquals("{\"interviewstatus\":\"50\",\"interviewresult\":\"30\"}",
                JSON.toJSONString(query("recru_edu_interview", "interviewstatus,interviewresult").get(0).toMap()));
        assertEquals("303", chat("1", "还没说完").get("code"));
        assertEquals("303", chat("interrupt", null).get("code"));
    }

    @Test
    void anIdleInterviewIsInterruptedByItsTimeoutCheckThatAPingQueues() throws Exception {
        Runner.prepare(atQuestionOneSinceLongAgo());
        // checkForTimeout is private, so it is called through reflection with the seeded interview
        // 8801.
        Method check = InterviewTimeoutCheckService.class.getDeclaredMethod("checkForTimeout", Long.class);
        check.setAccessible(true);
        check.invoke(new InterviewTimeoutCheckService(), 8801L);
        // The seeded session's modifytime is long past, so the check interrupts the interview:
        // status 60.
        assertEquals("60", query("recru_edu_interview", "interviewstatus").get(0).getString("interviewstatus"));
        // A ping returns status 1 and queues a timeout-check thread, which is found by its name
        // prefix.
        assertEquals("1", chat("ping", null).get("status"));
        boolean queued = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            queued |= t.getName().startsWith("interview.edu.InterviewTimeoutDetectService");
        }
        assertTrue(queued);
        // The ping also refreshes the session's modifytime to within the last minute.
        assertTrue(query("recru_edu_intvsession", "modifytime").get(0).getDate("modifytime").getTime() > System.currentTimeMillis() - 60000L);
    }

    // ---- helpers ----

    /** The chat request with a running session at question 1, last touched long ago. */
    private static JSONObject atQuestionOneSinceLongAgo() {
        // Adds answer record 8952 and a running session with status 10 at seq 1, pointing at
        // question 8902, whose modifytime lies in the past.
        JSONObject request = RequestRun.request("edu-interview-chat");
        request.getJSONObject("data").put("recru_edu_qarecord", JSON.parseArray("[{\"id\": 8952, \"interview\": 8801, \"question\": 8902}]"));
        request.getJSONObject("data").put("recru_edu_intvsession", JSON.parseArray("[{\"id\": 8851, \"interview\": 8801, \"sessionstatus\": \"10\","
                + " \"sessionseq\": \"1\", \"curquestion\": 8902, \"qarecord\": 8952, \"questionindex\": 1, \"modifytime\": \"2025-03-05 10:00:00\"}]"));
        return request;
    }

    /**
     * Calls interviewChat for interview 8801 with the given seq, an optional message and no voice
     * file. Checked exceptions are wrapped in IllegalStateException, so tests need no throws
     * clause.
     */
    private static Map<?, ?> chat(String seq, String message) {
        JSONObject params = new JSONObject();
        if (message != null) {
            params.put("message", message);
        }
        JSONArray args = new JSONArray();
        args.add("8801");
        args.add(seq);
        args.add(params);
        args.add(null);
        try {
            return (Map<?, ?>) Runner.call(CHAT, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs any target with arguments given as a JSON array literal, wrapping failures the same way
     * as chat.
     */
    private static Object call(String target, String args) {
        try {
            return Runner.call(target, JSON.parseArray(args));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins every logdesc of the session log entries, one per line, for substring checks.
     */
    private static String log() {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : query("recru_edu_intvsession", "logentry.logdesc")) {
            sb.append(row.getString("logentry.logdesc")).append('\n');
        }
        return sb.toString();
    }

    /**
     * Finds a seed optrecord row by id. An unknown id throws with the id as its message.
     */
    private static JSONObject optRecord(JSONObject request, long id) {
        for (Object o : request.getJSONObject("data").getJSONArray("recru_edu_optrecord")) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        throw new IllegalArgumentException(String.valueOf(id));
    }

    /** Calls given as [target, args] pairs. */
    private static JSONArray calls(String pairs) {
        JSONArray out = new JSONArray();
        // The pairs are parsed inside one outer array: '["a", [1]], ["b", [2]]' becomes two
        // objects {call: a, args: [1]} and {call: b, args: [2]}.
        for (Object pair : JSON.parseArray("[" + pairs + "]")) {
            out.add(new JSONObject().fluentPut("call", ((JSONArray) pair).get(0)).fluentPut("args", ((JSONArray) pair).get(1)));
        }
        return out;
    }


    private static DynamicObjectCollection query(String entity, String select, QFilter... filters) {
        // With no filters, null is passed instead of an empty array.
        return QueryServiceHelper.query(entity, select, filters.length == 0 ? null : filters);
    }

    /**
     * Result of call i as an object, and in the next helper as an array.
     */
    private static JSONObject res(List<JSONObject> r, int i) {
        return r.get(i).getJSONObject("result");
    }

    private static JSONArray rows(List<JSONObject> r, int i) {
        return r.get(i).getJSONArray("result");
    }
}
