/*
 * Sends document bytes to the remote pdf_to_markdown HTTP service and parses its JSON reply into
 * PdfToMarkdownResponse. buildUrl turns the non-null PdfToMarkdownParams fields into a query
 * string. convertPdfToMarkdown posts the body with an app id and secret read from configuration.
 * getOcrParseResumeMdResultAsync fans resume attachments out to a shared cached pool and collects
 * markdown per resume id, while parseData downloads one file by path first. Both reach the service
 * through ocrFileToMarkdown, and failures are logged and surface as null or a missing map entry.
 */
package kd.tsc.recru.business.infra.textin;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.infra.util.AttachUtils;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.DesensitizeDataUtils;

import org.apache.commons.io.IOUtils;

/**
 * <b>TextinOcrUtil</b>
 */
@SuppressWarnings("deprecation")
public class TextinOcrUtil {

    /**
     * http请求连接
     */
    private static final String API_URL = "https://api.textin.com/ai/service/v1/pdf_to_markdown";

    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(TextinOcrUtil.class);

    /**
     * ExecutorService
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService(
            "RecruTextinOcrUtilServicePool", 5,10);

    /**
     * convertPdfToMarkdown
     *
     * @param content  The content to convert: a URL when isUrl is true, otherwise the file bytes.
     * @param params   The parameters for the conversion process.
     * @param isUrl    Whether the content is a URL.
     * @return pdf convert markdown data           convert data result.
     */
    private static PdfToMarkdownResponse convertPdfToMarkdown(Object content, PdfToMarkdownParams params, boolean isUrl) {
        // Every failure from here on, including URL building, I/O and parsing, is logged and
        // returned as null. Callers cannot tell a transport error from a bad status or bad JSON.
        try {
            // Construct the API URL
            String url = buildUrl(params);
            URL apiUrl = new URL(url);
            // Both credentials are looked up by config number on every call rather than held in a
            // field.
            String txtinOcrId = CommonUtils.getValueByConfigNum("txtinappid");
            String txtinOcrCode = CommonUtils.getValueByConfigNum("txtinappcode");

            // Open connection
            HttpURLConnection connection = (HttpURLConnection) apiUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("x-ti-app-id", txtinOcrId);
            connection.setRequestProperty("x-ti-secret-code", txtinOcrCode);
            // The body is either the document URL as UTF-8 text or the raw file bytes, and the
            // content type tells the service which. Every caller in this class passes false and so
            // sends bytes.
            connection.setRequestProperty("Content-Type", isUrl ? "text/plain" : "application/octet-stream");
            // Must be set before getOutputStream, which otherwise throws a ProtocolException.
            connection.setDoOutput(true); // Enable writing to the output stream

            // Write the content to the output stream
            try(OutputStream os = connection.getOutputStream()){
                if(isUrl){
                    os.write(content.toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    // When isUrl is false, content must be a byte array; anything else raises
                    // ClassCastException, which the outer catch turns into null.
                    os.write((byte[])content);
                }
            }

            // Get response
            int responseCode = connection.getResponseCode();
            LOG.info("convertPdfToMarkdown responseCode: " + responseCode);
            // Only status 200 counts as success; any other code, including other 2xx codes, goes
            // to the warning branch and returns null.
            if (responseCode == HttpURLConnection.HTTP_OK) { // Check for success
                // Read the response
                try(BufferedReader br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))){
                    // Line breaks between lines are dropped when joining. JSON escapes newlines
                    // inside strings, so parsing is unaffected.
                    String responseData = br.lines().collect(Collectors.joining());
                    LOG.info("convertPdfToMarkdown responseData: " + DesensitizeDataUtils.maskLog(responseData));
                    // 解析数据并返回PdfToMarkdownResponse
                    return JSON.parseObject(responseData, PdfToMarkdownResponse.class);
                }
            } else {
                LOG.warn("convertPdfToMarkdown connection has error, responseCode: "+responseCode);
                return null;
            }
        } catch (Exception e) {
            LOG.warn("convertPdfToMarkdown has error: ", e);
            return null;
        }
    }

    /**
     * ocrFileToMarkdown
     *
     * @param content  pdf  data
     * @param params   params
     * @return pdf convert markdown data           convert data result.
     */
    public static PdfToMarkdownResponse ocrFileToMarkdown(byte[] content, PdfToMarkdownParams params) {
        // Always uses the raw-bytes form of the request.
        return convertPdfToMarkdown(content, params, false);
    }

    /**
     * URL-encode a query parameter as key=value
     *
     * @param k parameter name
     * @param v parameter value
     * @return encoded key=value pair
     */
    private static String encodeParam(String k, String v) {
        try {
            // UTF-8 is a standard charset every Java runtime supports, so the fallback below that
            // returns the unencoded pair is not reached in practice.
            return URLEncoder.encode(k, StandardCharsets.UTF_8.name()) + "=" + URLEncoder.encode(v,
                    StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return k + "=" + v;
        }
    }

    /**
     * buildUrl
     *
     * @param params conversion parameters, null values are skipped
     * @return API url with query string
     */
    private static String buildUrl(PdfToMarkdownParams params) {
        // params must not be null. A null params raises NullPointerException here, which is not
        // caught locally but by the handler in convertPdfToMarkdown.
        String configuredUrl = CommonUtils.getValueByConfigNum("txtinapiurl");
        String apiUrl = configuredUrl == null || configuredUrl.trim().isEmpty() ? API_URL : configuredUrl;
        try {
            // HashMap has no fixed iteration order, so the order of parameters in the query string
            // is unspecified.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("pdf_pwd", params.getPdfPwd());
            paramMap.put("dpi", params.getDpi());
            paramMap.put("page_start", params.getPageStart());
            paramMap.put("page_count", params.getPageCount());
            paramMap.put("apply_document_tree", params.getApplyDocumentTree());
            paramMap.put("markdown_details", params.getMarkdownDetails());
            paramMap.put("table_flavor", params.getTableFlavor());
            paramMap.put("get_image", params.getGetImage());
            paramMap.put("parse_mode", params.getParseMode());
            paramMap.put("page_details", params.getPageDetail());

            // Null values are dropped, so params with every field null yields the bare API_URL.
            // With only pageDetail set to 0, the URL ends in ?page_details=0.
            String query = paramMap.entrySet().stream()
                    .filter(entry -> entry.getValue() != null)
                    .map(entry -> encodeParam(entry.getKey(), entry.getValue().toString()))
                    .collect(Collectors.joining("&"));
            String fullUrlString = apiUrl + (query.isEmpty() ? "" : "?" + query);
            // Passing the string through URI only checks its syntax. On a syntax error the bare
            // URL is used instead, and all options are lost.
            return new URI(fullUrlString).toString();
        } catch (URISyntaxException e) {
            LOG.warn("TextinOcrUtil buildUrl error", e);
            return apiUrl;
        }
    }

    /**
     * 异步OCR解析简历附件为markdown
     */
    public static Map<Long, String> getOcrParseResumeMdResultAsync(List<Long> resumeIds, String formId) {
        LOG.info("getOcrParseResumeMdResultAsync resumeIds:{}", resumeIds);
        // 存储异步解析结果
        Map<Long, String> resultMap = new ConcurrentHashMap<>();
        // A null or empty id list returns the empty map without looking up any attachments.
        if (resumeIds == null || resumeIds.isEmpty()) {return resultMap;}
        // 查询附件
        Map<Object, InputStream> attachmentMap = AttachUtils.getAttachmentsInputStream(formId, resumeIds.toArray(),
                "attachmentpanel");
        // No attachments also gives an empty map. Callers therefore see only a missing key, never
        // an error, for resumes without markdown.
        if (attachmentMap == null || attachmentMap.isEmpty()) {
            LOG.info("attachment is null");
            return resultMap;
        }
        // One params object is shared by all tasks and is only read after this point.
        final PdfToMarkdownParams params = new PdfToMarkdownParams();
        params.setPageDetail(0);
        // 生成CompletableFuture列表
        List<CompletableFuture<Void>> futures = attachmentMap.entrySet().stream()
                .map(entry -> CompletableFuture.runAsync(() -> {
                    // Keys are converted through toString, so they must print as a decimal long,
                    // such as the Long 1001 or the string "1001". This line sits outside the try,
                    // so a non-numeric key fails its task and makes the join below throw
                    // CompletionException.
                    long resumeId = Long.parseLong(entry.getKey().toString());
                    InputStream inputStream = entry.getValue();
                    if (inputStream == null) {
                        LOG.info("attachment is null, resumeId:{}", resumeId);
                        return;
                    }
                    try (InputStream attachmentStream = inputStream) {
                        // Reads the whole attachment into memory before sending it.
                        byte[] fileBytes = IOUtils.toByteArray(attachmentStream);
                        PdfToMarkdownResponse pdfToMarkdownResponse = ocrFileToMarkdown(fileBytes, params);
                        // A null response or a null result makes this line throw. The catch logs
                        // it, and that resume is left out of the map.
                        String markdown = pdfToMarkdownResponse.getResult().getMarkdown();
                        LOG.info("getOcrParseResumeMdResultAsync get markdown success, resumeId={}, markdown={}", resumeId,
                                DesensitizeDataUtils.maskLog(markdown));
                        // ConcurrentHashMap lets tasks on different pool threads write at once. It
                        // rejects null values, so a null markdown throws here and is logged like
                        // any other failure.
                        resultMap.put(resumeId, markdown);
                    } catch (Exception e) {
                        LOG.warn("getOcrParseResumeMdResultAsync fail, pkId:{}", resumeId, e);
                    }
                }, EXECUTOR_SERVICE))
                .collect(Collectors.toList());
        // 等待所有异步任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Reached only after join, once every task has completed, so the map is fully populated
        // when returned.
        LOG.info("getOcrParseResumeMdResultAsync resumeIds:{} finish", resumeIds);
        return resultMap;
    }

    /**
     * parseData
     *
     * @param urlPath urlPath
     * @return PdfToMarkdownResponse
     *
     */
    public static PdfToMarkdownResponse parseData(String urlPath) {
        // Download and conversion errors are logged and return null. A non-null return can still
        // carry a null result, which callers must check.
        try {
            LOG.info("urlPath:"+urlPath);
            byte[] bytes = AttachUtils.downloadFile(urlPath);
            PdfToMarkdownParams pdfToMarkdownParams = new PdfToMarkdownParams();
            // pageDetail 0 is the only option set, the same as in the batch resume path.
            pdfToMarkdownParams.setPageDetail(0);
            PdfToMarkdownResponse pdfToMarkdownResponse = ocrFileToMarkdown(bytes, pdfToMarkdownParams);
            if (pdfToMarkdownResponse == null || pdfToMarkdownResponse.getResult() == null) {
                LOG.info("urlPath:{} pdfToMarkdownResponse is null", urlPath);
            } else {
                // The response is serialized back to JSON only for logging, and passes through
                // maskLog first.
                LOG.info("urlPath:{} pdfToMarkdownResponse {}", urlPath, DesensitizeDataUtils.maskLog(JSON.toJSONString(pdfToMarkdownResponse)));
            }
            return pdfToMarkdownResponse;
        } catch (Exception exception) {
            LOG.warn("ocrFileToMarkdown fail:", exception);
            return null;
        }
    }
}
