/*
 * Plain HTTP(S) POSTs of JSON text through java.net. postData sends the body with the given
 * headers and timeout; postJsonWithSign signs the body for the SMS gateway. Both return the
 * response body as text for a 2xx status and throw IOException otherwise (the message carries
 * the status and the error body), so callers treat any failure alike.
 *
 * Signature of postJsonWithSign (the gateway recomputes it):
 *   headers  appId     = the app id
 *            timestamp = System.currentTimeMillis() as decimal text
 *            sign      = lower-case hex of HMAC-SHA256(key = appSecret, data = appId + timestamp + body),
 *                        all UTF-8, plain concatenation without separators
 */
package kd.tsc.recru.business.infra.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * HTTP 请求工具类
 */
public final class HttpClientUtil {

    private static final Log LOG = LogFactory.getLog(HttpClientUtil.class);

    private static final String CONTENT_TYPE_JSON = "application/json;charset=UTF-8";
    private static final String HMAC_SHA256 = "HmacSHA256";
    private static final int DEFAULT_TIMEOUT_SECONDS = 10;

    private HttpClientUtil() {
    }

    /**
     * POST JSON 数据
     *
     * @param jsonBody       请求体
     * @param url            地址
     * @param headers        请求头，可为 null
     * @param timeoutSeconds 连接与读取超时（秒）
     * @return 响应体
     * @throws IOException 网络错误或非 2xx 响应
     */
    public static String postData(String jsonBody, String url, Map<String, String> headers, int timeoutSeconds)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int timeoutMillis = (timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS) * 1000;
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE_JSON);
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            byte[] body = (jsonBody == null ? "" : jsonBody).getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                return readAll(connection.getInputStream());
            }
            String errorBody = readAll(connection.getErrorStream());
            LOG.warn("HttpClientUtil.postData url:{} status:{}", url, status);
            throw new IOException("HTTP " + status + " from " + url + ": " + errorBody);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 带签名 POST JSON 数据（短信网关）
     *
     * @param url       地址
     * @param jsonBody  请求体
     * @param appId     应用ID
     * @param appSecret 应用密钥（签名密钥，不随请求发送）
     * @return 响应体
     * @throws IOException 网络错误、非 2xx 响应或签名失败
     */
    public static String postJsonWithSign(String url, String jsonBody, String appId, String appSecret)
            throws IOException {
        String body = jsonBody == null ? "" : jsonBody;
        String id = appId == null ? "" : appId;
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> headers = new HashMap<>(8);
        headers.put("appId", id);
        headers.put("timestamp", timestamp);
        headers.put("sign", sign(appSecret, id + timestamp + body));
        return postData(body, url, headers, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * HMAC-SHA256 签名，返回小写十六进制
     */
    private static String sign(String secret, String data) throws IOException {
        try {
            Mac mac = Mac.getInstance(HMAC_SHA256);
            byte[] key = (secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8);
            // An empty key is not accepted by SecretKeySpec; a missing secret cannot sign.
            if (key.length == 0) {
                throw new IOException("appSecret is empty, cannot sign the request");
            }
            mac.init(new SecretKeySpec(key, HMAC_SHA256));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16));
                hex.append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException("sign request failed", e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
