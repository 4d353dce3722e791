/*
 * Runs the position requests through RequestRun and checks the replies by position: a JD file read
 * into position fields, positions added from text, counts per user, listing, closing, editing and
 * deleting, and looking up applications. The res and rows helpers here do not check for an "error"
 * key, so a failed call shows up only as a null result.
 */
package kd.tsc.recru.business.application.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import stub.RequestRun;

/** Jobs of positions: a JD file read into fields, positions from text, counts, management, applications. */
class PositionJobsTest {

    @Test
    void jdFileIsReadAndTurnedIntoPositionFields() {
        List<JSONObject> r = RequestRun.run("position-parse-file");
        JSONObject fields = res(r, 0);
        assertEquals("Java工程师", fields.getString("positionName"));
        assertEquals("15-20K", fields.getString("salary"));
        // positionDesc of the model's answer is the file's text as OCR read it
        assertEquals("负责交易系统后端开发与维护", fields.getString("posrespon"));
        // A field the model left out comes back as an empty string, not null.
        assertEquals("", fields.getString("workexperience"));
        // Reply 1 is for a file that is not a job description; it is refused with a message rather
        // than an error.
        assertFalse(res(r, 1).getBooleanValue("success"));
        assertEquals("文件内容不是岗位描述", res(r, 1).getString("errMsg"));
    }

    @Test
    void positionsAreAddedFromText() {
        List<JSONObject> r = RequestRun.run("position-add-text");
        // The positionId returned by reply 0 is the id of the first row in reply 2 and of the
        // parse row in reply 3.
        long id = res(r, 0).getLongValue("positionId");
        JSONArray positions = rows(r, 2);
        assertEquals(3, positions.size());
        JSONObject first = positions.getJSONObject(0);
        assertEquals(id, first.getLongValue("id"));
        assertEquals("10", first.getString("publishstatus"));
        assertEquals("A", first.getString("status"));
        assertEquals(1001L, first.getLongValue("creator"));
        assertEquals("运维工程师", positions.getJSONObject(2).getString("name"));
        JSONObject parse = rows(r, 3).getJSONObject(0);
        assertEquals(id, parse.getLongValue("id"));
        assertTrue(parse.getString("originmarkdown_tag").contains("**工作经验：**3-5年"));
    }

    @Test
    void positionsAreCountedForTheUser() {
        List<JSONObject> r = RequestRun.run("position-count");
        // Counts are read directly as int results, one per call.
        assertEquals(3, r.get(0).getIntValue("result"));
        assertEquals(4, r.get(1).getIntValue("result"));
        assertEquals(2, r.get(2).getIntValue("result"));
    }

    @Test
    void positionsAreListedClosedEditedAndDeleted() {
        List<JSONObject> r = RequestRun.run("position-manage");
        JSONObject java = rows(r, 0).getJSONObject(0);
        // Delivery and interview counts are added to each listed position.
        assertEquals(2, java.getIntValue("hasDelivered"));
        assertEquals(1, java.getIntValue("hasInterviewed"));
        assertEquals("下架成功", res(r, 1).getString("message"));
        assertEquals("20", res(r, 2).getString("positionStatus"));
        assertEquals("上架成功", res(r, 3).getString("message"));
        // Reply 4 fails with error code "500" and is not thrown; reply 5 then edits successfully.
        assertEquals("500", res(r, 4).getString("errorCode"));
        assertEquals("编辑成功", res(r, 5).getString("message"));
        assertEquals("Go开发工程师", res(r, 6).getString("name"));
        assertEquals("20-30K", res(r, 6).getString("salary"));
        // Reply 7 is not checked, and reply 8 is an empty object.
        assertTrue(res(r, 8).isEmpty());
        assertEquals("# Java工程师", res(r, 9).getString("markdown"));
        assertEquals(1, r.get(10).getIntValue("result"));
    }

    @Test
    void applicationIsFoundForItsApplicantOnly() {
        List<JSONObject> r = RequestRun.run("position-apply");
        assertEquals("20", res(r, 1).getString("applyStatus"));
        assertEquals("Java工程师", res(r, 1).getString("positionName"));
        assertEquals("10", res(r, 2).getString("applyStatus"));
        assertEquals("30", res(r, 3).getString("applyStatus"));
        // Another user gets no application: the result is null.
        assertNull(r.get(4).get("result"));
        assertEquals(641L, rows(r, 5).getJSONObject(0).getLongValue("position"));
    }

    private static JSONObject res(List<JSONObject> r, int i) {
        // Unlike MatchJobsTest, this does not assert that the reply has no error.
        return r.get(i).getJSONObject("result");
    }

    private static JSONArray rows(List<JSONObject> r, int i) {
        return r.get(i).getJSONArray("result");
    }
}
