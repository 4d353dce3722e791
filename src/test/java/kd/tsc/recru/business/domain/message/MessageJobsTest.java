/*
 * Tests of the session-message jobs (listing, reading, read status) and of the interview
 * invitation sent by e-mail and SMS. The message tests read result lines of the interview-messages
 * request by call index. The invitation tests count MessageCenterServiceHelper.sentMessages() and
 * SmsHandler.sent() before acting and compare the counts after, so sends made by earlier tests do
 * not change the outcome. The last test prepares interview-invite, takes the first call's argument
 * map, edits it in place and passes it straight to MessageContext.sendMessage.
 */
package kd.tsc.recru.business.domain.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tsc.recru.business.infra.util.MessageContext;

import org.junit.jupiter.api.Test;

import stub.RequestRun;
import stub.Runner;
import stub.server.SmsHandler;

/** Jobs of the session messages and of the interview invitation by e-mail and SMS. */
class MessageJobsTest {

    @Test
    void sessionMessagesAreListedOnceAndMarkedRead() {
        List<JSONObject> r = RequestRun.run("interview-messages");
        // Call 0 lists unread messages, and exactly one is expected.
        JSONArray unread = rows(r, 0);
        assertEquals(1, unread.size());
        JSONObject message = unread.getJSONObject(0);
        assertEquals(8001L, message.getLongValue("id"));
        assertEquals("unread", message.getString("readStatus"));
        assertEquals("2208732348864804864", message.getString("nodeId"));
        assertEquals("2099-12-31 00:00:00", message.getString("expireDate"));
        // The content field is JSON text, so it is parsed before its id is read.
        assertNotEquals("5", JSONObject.parseObject(message.getString("content")).getString("id"));
        assertEquals("韩梅", message.getJSONObject("user").getString("name"));
        assertEquals(1001L, message.getJSONObject("user").getLongValue("id"));
        // A second listing returns nothing, which shows that a message is listed only once.
        assertEquals(0, rows(r, 1).size());
        // Call 2 lists two messages, with 8003 first, and reports its read time.
        JSONArray all = rows(r, 2);
        assertEquals(2, all.size());
        assertEquals(8003L, all.getJSONObject(0).getLongValue("id"));
        assertEquals("2025-03-01 11:00:00", all.getJSONObject(0).getString("readDate"));
        assertEquals(Boolean.TRUE, r.get(3).get("result"));
        // Maps each row of call 5 from id to readstatus; call 4's line is not checked here.
        Map<Long, String> status = new HashMap<>();
        for (Object row : rows(r, 5)) {
            status.put(((JSONObject) row).getLong("id"), ((JSONObject) row).getString("readstatus"));
        }
        assertEquals("read", status.get(8001L));
        assertEquals("read", status.get(8002L));
        assertEquals("read", status.get(8004L));
        // 8005 stays deleted and 8006 stays unread, while the other three become read.
        assertEquals("deleted", status.get(8005L));
        assertEquals("unread", status.get(8006L));
        assertEquals("候选人姓名", r.get(6).getJSONObject("result").getString("name"));
    }

    @Test
    void invitationGoesOutByEmailAndSms() {
        int mails = MessageCenterServiceHelper.sentMessages().size();
        int sms = SmsHandler.sent().size();
        List<JSONObject> r = RequestRun.run("interview-invite");
        // The whole result line is the failure message, so an error from the call shows up in the
        // report.
        assertNull(r.get(0).get("error"), String.valueOf(r.get(0)));
        List<MessageInfo> sent = MessageCenterServiceHelper.sentMessages();
        assertEquals(mails + 1, sent.size());
        MessageInfo mail = sent.get(sent.size() - 1);
        assertEquals("AI面试邀请", mail.getMessageTitle().getLocaleValue());
        String body = mail.getMessageContent().getLocaleValue();
        assertTrue(body.contains("<p>李雷，您好：</p>"), body);
        assertTrue(body.contains("2099-12-31 18:00前完成Java工程师的AI面试：https://interview.example/acc/2001"), body);
        assertTrue(body.contains("账号{account}"), body);
        // The e-mail parameter is a collection, printed as a bracketed list.
        assertEquals("[lilei@example.com]", String.valueOf(mail.getParams().get("email")));
        List<Map<String, Object>> texts = SmsHandler.sent();
        assertEquals(sms + 1, texts.size());
        Map<String, Object> text = texts.get(texts.size() - 1);
        // SMS details are checked on the newest entry only; the count check above makes sure
        // exactly one was added.
        assertEquals("13812345678", text.get("phone"));
        assertEquals("T100", text.get("templateId"));
        assertEquals("示例公司", ((JSONObject) text.get("templateParams")).getString("company"));
    }

    @Test
    void invitationNeedsAnEmailAndAMainlandMobileForTheSms() {
        JSONObject request = RequestRun.request("interview-invite");
        // Prepares the request's data without running its calls, so that sendMessage can be called
        // directly below.
        Runner.prepare(request);
        // This map belongs to the loaded request, so the puts below change the argument of the
        // first call.
        Map<String, Object> param = request.getJSONArray("calls").getJSONObject(0).getJSONArray("args").getJSONObject(0);
        int mails = MessageCenterServiceHelper.sentMessages().size();
        int sms = SmsHandler.sent().size();
        param.put("email", "");
        MessageContext.sendMessage(param);
        // With an empty e-mail, no mail goes out.
        assertEquals(mails, MessageCenterServiceHelper.sentMessages().size());
        param.put("email", "lilei@example.com");
        // "12812345678" has 11 digits but is not accepted for SMS: the mail is sent and no text
        // goes out, unlike "13812345678" in the invitation test.
        param.put("cellphone", "12812345678");
        MessageContext.sendMessage(param);
        assertEquals(mails + 1, MessageCenterServiceHelper.sentMessages().size());
        assertEquals(sms, SmsHandler.sent().size());
    }

    private static JSONArray rows(List<JSONObject> lines, int i) {
        // Fails with the whole line as the message when the call reported an error; otherwise
        // returns its result array.
        assertNull(lines.get(i).get("error"), String.valueOf(lines.get(i)));
        return lines.get(i).getJSONArray("result");
    }
}
