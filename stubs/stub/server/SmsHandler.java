/**
 * Stand-in for the SMS gateway that SmsService reaches through HttpClientUtil.postJsonWithSign
 * (POST {sms_apiUrl}/sms/service/sendSms, body {templateId, signId, phone, countryCode, templateParams}).
 * Signature scheme (also in /tmp/sms-sign.txt for the HttpClientUtil side): headers
 *   appId = the app id, timestamp = epoch milliseconds, sign = lowercase hex of
 *   HMAC-SHA256(key = appSecret, data = appId + timestamp + raw body), all UTF-8.
 * The gateway checks appId and sign against the recru_param values sms_appId / sms_appSecret and the
 * timestamp against a 5-minute window, then keeps the message, prints it (event "sms") and answers
 * {errcode:0, errmsg:"ok", data:{messageId}}; anything wrong answers errcode != 0 with errmsg.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import stub.Events;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SmsHandler implements HttpHandler {
    private static final long WINDOW_MILLIS = 5L * 60 * 1000;
    private static final List<Map<String, Object>> SENT = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    /** The messages accepted so far. */
    public static List<Map<String, Object>> sent() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    /** hex(HMAC-SHA256(appSecret, appId + timestamp + body)). */
    public static String sign(String appId, String timestamp, String body, String appSecret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((appId + timestamp + body).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String body = Http.text(ex);
        String appId = Http.header(ex, "appId");
        String timestamp = Http.header(ex, "timestamp");
        String wantId = Http.setting("sms_appId");
        String secret = Http.setting("sms_appSecret");
        long ts;
        try {
            ts = Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            ts = 0;
        }
        if (wantId.isEmpty() || secret.isEmpty() || !wantId.equals(appId)) {
            reply(ex, 40001, "unknown appId", null);
        } else if (Math.abs(System.currentTimeMillis() - ts) > WINDOW_MILLIS) {
            reply(ex, 40002, "timestamp missing or outside the 5-minute window", null);
        } else if (!MessageDigest.isEqual(sign(appId, timestamp, body, secret).getBytes(StandardCharsets.UTF_8),
                Http.header(ex, "sign").toLowerCase().getBytes(StandardCharsets.UTF_8))) {
            reply(ex, 40003, "invalid signature", null);
        } else {
            JSONObject msg;
            try {
                msg = JSON.parseObject(body);
            } catch (RuntimeException e) {
                msg = null;
            }
            if (msg == null || isEmpty(msg.getString("phone")) || isEmpty(msg.getString("templateId"))
                    || !(msg.get("templateParams") instanceof JSONObject)) {
                reply(ex, 40004, "phone, templateId and templateParams are required", null);
                return;
            }
            String messageId = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> kept = Http.map("messageId", messageId, "appId", appId, "countryCode", msg.getString("countryCode"),
                    "phone", msg.getString("phone"), "signId", msg.getString("signId"), "templateId", msg.getString("templateId"),
                    "templateParams", msg.getJSONObject("templateParams"));
            SENT.add(kept);
            Events.emit("sms", kept);
            reply(ex, 0, "ok", Http.map("messageId", messageId));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static void reply(HttpExchange ex, int errcode, String errmsg, Object data) throws IOException {
        Http.json(ex, 200, Http.map("errcode", errcode, "errmsg", errmsg, "data", data));
    }
}
