/*
 * Runs the scheduled-task scripts through its own loop instead of RequestRun. Each task instance
 * built for a Task.execute or V2.execute call is kept in tasks, so its progress and custom-data
 * feedback can be read afterwards. Every other scripted call goes through Runner.callLine and
 * yields one output. A task call yields an output with a null result, so output indexes still
 * match call indexes. Billing stays unpaid unless a test calls PaidBilling.pay, and backToUnpaid
 * resets it after each test.
 */
package kd.tsc.recru.business.application.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.PaidBilling;
import stub.RequestRun;
import stub.Runner;
import stub.SampleFiles;
import stub.Session;

/** Scheduled tasks: resume import (behind the talent quota), the label tool, the interview refresh. */
class TaskJobsTest {
    /**
     * Sample paths as written in the scripts; swap replaces their exact text.
     */
    private static final String ZHANG = "src/test/resources/requests/resume-zhang.txt";
    private static final String JD = "src/test/resources/requests/task-jd.txt";

    @TempDir
    Path dir;

    /** The tasks each run made, in order, to read their feedback. */
    private final List<AbstractTask> tasks = new ArrayList<>();

    /**
     * Resets the paid quota after every test, so a test that pays cannot leave a later test paid,
     * whatever order JUnit runs them in.
     */
    @AfterEach
    void backToUnpaid() {
        PaidBilling.unpaid();
    }

    // ---- jobs ----

    @Test
    void importStopsAtTheUnpaidTalentQuota() throws Exception {
        // Billing is unpaid here, so the import must stop before doing any work.
        List<JSONObject> r = run(swap(RequestRun.request("task-import"), ZHANG, SampleFiles.text(dir, "zhang.txt", "张伟 Java").getPath()));
        // Both feedback lists stay empty: the task reported neither progress nor results.
        assertTrue(tasks.get(0).getProgressFeedback().isEmpty());
        assertTrue(tasks.get(0).getCustomDataFeedback().isEmpty());
        // Each query output from index 2 to 6 must be empty, meaning no rows were written.
        for (int i = 2; i <= 6; i++) {
            assertTrue(rows(r, i).isEmpty(), "nothing is written: " + r.get(i));
        }
    }

    @Test
    void labelToolTurnsResumeAndJdFilesIntoLabelRecords() throws Exception {
        // Two swaps: the resume sample first, then the JD sample on the resulting script.
        JSONObject request = swap(RequestRun.request("task-labels"), ZHANG, SampleFiles.text(dir, "zhang.txt", "张伟 Java工程师").getPath());
        List<JSONObject> r = run(swap(request, JD, SampleFiles.text(dir, "jd.txt", "Java工程师 本科").getPath()));
        // resultList(0) is the report of the first task run and resultList(1) the report of the
        // second, in the order the script runs them.
        assertEquals("[{\"fileName\":\"zhang.txt\",\"success\":true,\"desc\":\"\"}]", resultList(0).toJSONString());
        JSONArray jdResults = resultList(1);
        assertEquals(true, jdResults.getJSONObject(0).getBoolean("success"));
        // The second JD entry fails with this message while the first succeeds.
        assertEquals("简历或JD解析失败。", jdResults.getJSONObject(1).getString("desc"));
        JSONArray records = rows(r, 4); // one row per record and label entry
        assertEquals(4, records.size());
        JSONObject resume = records.getJSONObject(0);
        assertEquals("zhang.txt", resume.getString("billno"));
        assertEquals("0", resume.getString("labeltype"));
        assertEquals("# 简历\n张伟 Java工程师", resume.getString("detailinfo_tag"));
        // parselabel_tag holds the label map as JSON text, and its two entries appear as rows 0
        // and 1.
        assertEquals("{\"技能\":\"Java\",\"学历\":\"本科\"}", resume.getString("parselabel_tag"));
        assertEquals("技能", resume.getString("entryentity1.labelname1"));
        assertEquals("学历", records.getJSONObject(1).getString("entryentity1.labelname1"));
        JSONObject jd = records.getJSONObject(2);
        // The JD record carries labeltype 1 and its file text unchanged, unlike the resume's
        // markdown detail.
        assertEquals("1", jd.getString("labeltype"));
        assertEquals("Java工程师 本科", jd.getString("detailinfo_tag"));
        assertEquals("{\"技能\":\"Java\"}", jd.getString("parselabel_tag"));
    }

    @Test
    void refreshExpiresOverdueAndInterruptsStalledInterviews() {
        List<JSONObject> r = run(RequestRun.request("task-refresh"));
        JSONArray interviews = rows(r, 1);
        // Each interview's status after the refresh is checked by position, so the query's row
        // order is part of the expectation.
        assertEquals("40", interviews.getJSONObject(0).getString("interviewstatus"));
        assertEquals("60", interviews.getJSONObject(1).getString("interviewstatus"));
        assertEquals("40", interviews.getJSONObject(2).getString("interviewstatus"));
        assertEquals("10", interviews.getJSONObject(3).getString("interviewstatus"));
        assertEquals("30", rows(r, 2).getJSONObject(1).getString("interviewstatus"));
        assertEquals("s1", rows(r, 3).getJSONObject(0).getString("session"));
    }

    // ---- rules ----

    @Test
    void paidQuotaLetsTheImportBuildAndReportTheResume() throws Exception {
        // Pays for five units so the quota check passes; backToUnpaid undoes this after the test.
        PaidBilling.pay(5);
        // The report names zhang.txt rather than the PDF's name, so the reported name is not taken
        // from the swapped path.
        List<JSONObject> r = run(swap(RequestRun.request("task-import"), ZHANG, SampleFiles.pdf(dir, "zhang.pdf", "Zhang Wei, Java engineer").getPath()));
        assertEquals("[{\"resumeFileName\":\"zhang.txt\",\"success\":true,\"desc\":\"\"}]", resultList(0).toJSONString());
        JSONObject resume = rows(r, 2).getJSONObject(0);
        assertEquals("张伟", resume.getString("name"));
        assertEquals("", resume.getString("contactemail"));
        assertEquals(1010L, resume.getLongValue("reschannel.id"));
        assertEquals("20", resume.getString("parsestatus"));
        assertEquals("20", resume.getString("structstatus"));
        assertEquals("20", resume.getString("clientparsestatus"));
        assertEquals("五年Java后端", resume.getString("condensedresume_tag"));
        assertEquals("# 张伟\n\n- Java工程师", rows(r, 3).getJSONObject(0).getString("markdowncontent_tag"));
        // The row from the third query links back to the new resume through its generated id.
        assertEquals(resume.getLongValue("id"), rows(r, 4).getJSONObject(0).getLongValue("resume.id"));
        JSONObject record = rows(r, 5).getJSONObject(0);
        assertEquals("B", record.getString("status"));
        assertEquals(1, record.getIntValue("count"));
        // One unit of the five paid is used for this SKU and module.
        assertEquals(1, PaidBilling.used("SKU_TALENT", "MOD_TALENT"));
        assertEquals("recru_resume", rows(r, 6).getJSONObject(0).getString("formid"));
    }

    @Test
    void excelRowsBecomeOneLabelRecordEach() throws Exception {
        // Builds a small workbook in the temporary directory: one header row and two data rows.
        File xlsx = dir.resolve("jobs.xlsx").toFile();
        // try-with-resources closes both the stream and the workbook once the file is written.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
            Sheet sheet = book.createSheet("jobs");
            String[][] cells = {{"编码", "岗位", "要求"}, {"P01", "Java工程师", "三年Java"}, {"P02", "测试工程师", "两年测试"}};
            for (int i = 0; i < cells.length; i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < cells[i].length; j++) {
                    row.createCell(j).setCellValue(cells[i][j]);
                }
            }
            book.write(out);
        }
        JSONObject request = swap(RequestRun.request("task-labels"), JD, xlsx.getPath());
        // Removing call 2 shifts every later output down by one, so the records are read from
        // index 3.
        request.getJSONArray("calls").remove(2);
        // The path swap above must come first; replacing jd.txt before it would also change the JD
        // path text, and JD would no longer match.
        List<JSONObject> r = run(swap(request, "jd.txt", "jobs.xlsx"));
        JSONArray records = rows(r, 3);
        assertEquals(4, records.size()); // two rows, two label entries each
        List<String> seen = new ArrayList<>();
        // Steps by two because each record takes two rows, one per label entry; only the first row
        // of each record is checked.
        for (int i = 0; i < records.size(); i += 2) {
            JSONObject rec = records.getJSONObject(i);
            seen.add(rec.getString("billno") + "/" + rec.getString("position"));
            // Each record's detail starts with the first header in bold, followed by that row's
            // own code cell.
            assertTrue(rec.getString("detailinfo_tag").startsWith("<strong>编码</strong><br>" + rec.getString("billno")));
        }
        // Sorted before comparing, so the order in which records come out of the workbook does not
        // matter.
        seen.sort(null);
        assertEquals("[P01/Java工程师, P02/测试工程师]", seen.toString());
        // One report entry per data row.
        assertEquals(2, resultList(0).size());
    }

    // ---- helpers ----

    /** Runs the request as the runner does, but runs its task calls here to keep the task for its feedback. */
    private List<JSONObject> run(JSONObject request) {
        // Sets up the runner state for this script before any of its calls run.
        Runner.prepare(request);
        List<JSONObject> lines = new ArrayList<>();
        for (Object item : request.getJSONArray("calls")) {
            JSONObject call = (JSONObject) item;
            String target = call.getString("call");
            // A target ending in Task.execute or V2.execute is run here as a task; every other
            // target goes to Runner.callLine.
            if (target.endsWith("Task.execute") || target.endsWith("V2.execute")) {
                try {
                    // The class name is the target minus its last segment; the class needs a
                    // no-argument constructor and must extend AbstractTask, or the cast fails.
                    AbstractTask task = (AbstractTask) Class.forName(target.substring(0, target.lastIndexOf('.'))).newInstance();
                    // Passes the call's second argument as the task's parameter map; the first
                    // argument is not used.
                    task.execute(RequestContext.get(), call.getJSONArray("args").getJSONObject(1));
                    tasks.add(task);
                } catch (ReflectiveOperationException e) {
                    // A class that cannot be loaded or created fails the test at once.
                    throw new IllegalStateException(e);
                }
                // Waits, with a limit of 20000, for pool work the task started, so the next calls
                // read its writes.
                Session.awaitPoolTasks(20000L);
                // Adds an output with a null result so indexes in the returned list keep matching
                // call indexes.
                lines.add(new JSONObject().fluentPut("call", target).fluentPut("result", null));
            } else {
                // Parses the runner's output text in field order, so tests can rely on key order.
                lines.add(JSON.parseObject(Runner.callLine(target, call.getJSONArray("args")), Feature.OrderedField));
            }
        }
        return lines;
    }

    /** The resultList of the i-th task run's last custom-data feedback. */
    private JSONArray resultList(int i) {
        // Only the last custom-data entry of the run is read; an empty feedback list fails with an
        // index error.
        List<Map<String, Object>> feedback = tasks.get(i).getCustomDataFeedback();
        Map<?, ?> data = (Map<?, ?>) feedback.get(feedback.size() - 1).get("customData");
        // JSON.toJSON turns whatever list the task stored into a JSONArray of JSONObjects.
        return (JSONArray) JSON.toJSON(data.get("resultList"));
    }

    private static JSONObject swap(JSONObject request, String from, String to) {
        // Replaces every occurrence of from in the serialized script, not only paths, so from must
        // not also appear where it should stay.
        return JSON.parseObject(request.toJSONString().replace(from, to), Feature.OrderedField);
    }

    private static JSONArray rows(List<JSONObject> r, int i) {
        // Shows the whole output if the call recorded an error.
        assertFalse(r.get(i).containsKey("error"), String.valueOf(r.get(i)));
        return r.get(i).getJSONArray("result");
    }


}
