/*
 * Sends a system and user prompt, along with the default search tool, to a remote responses
 * endpoint in one blocking HTTPS POST. It then pulls the model's answer text out of the JSON
 * reply. getPromptDefineResult builds on getAllSearchResult, which returns the raw body that the
 * former then parses.
 */
package kd.tsc.recru.business.infra.websearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.infra.util.CommonUtils;

import org.apache.commons.lang.StringUtils;

public class WebSearchUtils {

    private static final Log LOG = LogFactory.getLog(WebSearchUtils.class);
    private static final String API_URL = "https://ark.cn-beijing.volces.com/api/v3/responses";

    /**
     * @desc 获取联网搜索结果
     */
    public static String getAllSearchResult(String apiKey, String model, String systemPrompt, String userInput) {
        LOG.info("start getWebSearchResult.");
        // If any argument is empty, the method returns null before any request is sent.
        if (StringUtils.isEmpty(apiKey)
                || StringUtils.isEmpty(model)
                || StringUtils.isEmpty(systemPrompt)
                || StringUtils.isEmpty(userInput)) {
            LOG.info("参数为空");
            return null;
        }

        // Only the first 255 characters are logged, so a long prompt does not fill the log.
        LOG.info("partial system prompt is {}", systemPrompt.substring(0, Math.min(systemPrompt.length(), 255)));

        StringBuilder response = new StringBuilder();
        HttpsURLConnection conn = null;
        // A request body is built with streaming turned off, so the whole reply comes back as a
        // single JSON document rather than as chunks.
        try {
            // 构建请求体
            WsRequestBody requestBody = WsRequestBody.builder()
                    .model(model)
                    .stream(false)
                    .addInput(WebSearchInput.system(systemPrompt))
                    .addInput(WebSearchInput.user(userInput))
                    .addTool(WebSearchTool.defaultSearch())
                    .putThinking(WebSearchTool.defaultThinking())

                    .build();

            String configuredUrl = CommonUtils.getValueByConfigNum("arkapiurl");
            URL url = new URL(StringUtils.isBlank(configuredUrl) ? API_URL : configuredUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // The connect timeout is 100 seconds and the read timeout is 300 seconds, which leaves
            // room for a slow search-backed answer.
            conn.setConnectTimeout(100_000);
            conn.setReadTimeout(300_000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            conn.setDoOutput(true);

            // The body must be fully written and the stream closed before getInputStream is
            // called, because that call is what sends the request and waits for the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBody.toJson().getBytes(StandardCharsets.UTF_8));
            }

            // Lines are joined back together with "\n". A non-success HTTP status makes
            // getInputStream throw an IOException, which the catch below handles.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line).append("\n");
                }
            }
        } catch (IOException e) {
            // Errors are logged and any text read so far is discarded, so the caller receives an
            // empty string.
            LOG.warn("getWebSearchResult error:{}", e.getMessage());
            response.setLength(0);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        LOG.info("getWebSearchResult response:{}", response);
        return response.toString();
    }

    /**
     * @desc 获取根据系统提示词动态定义的结果
     */
    public static Object getPromptDefineResult(String apiKey, String model, String systemPrompt, String userInput) {
        // The empty check covers both the null returned for missing arguments and the empty text
        // left after a failed request.
        String allSearchResult = getAllSearchResult(apiKey, model, systemPrompt, userInput);
        if (StringUtils.isEmpty(allSearchResult))
            return null;
        JSONObject jsonObject = JSON.parseObject(allSearchResult);
        JSONArray arrayOutput = (JSONArray) jsonObject.get("output");
        Object promptDefineOutput = null;

        // For each "message" item, only the first "output_text" part is taken; because the outer
        // loop keeps going, a later message overwrites an earlier one, so the last message's text
        // is returned.
        for (int i = 0; i < arrayOutput.size(); i++) {
            JSONObject output = arrayOutput.getJSONObject(i);
            String type = output.getString("type");
            if ("message".equals(type)) {
                JSONArray arrayContent = (JSONArray) output.get("content");
                for (int j = 0; j < arrayContent.size(); j++) {
                    JSONObject content = arrayContent.getJSONObject(j);
                    if ("output_text".equals(content.getString("type"))) {
                        promptDefineOutput = content.get("text");
                        break;
                    }
                }
            }
        }
        return promptDefineOutput;
    }

}
