/*
 * Calls a remote rights service over HTTP to deduct or query SKU usage quota. reportUsedCountToCbb
 * and getQuota both check skuCode and moduleCode with validateParam, then build a JSON body with
 * account and tenant ids from the request context and hand it to postData. postData reads an
 * encoded app token from config, exchanges it for an access token, resolves the server base URL,
 * posts the body and parses the JSON reply into a map. Every path reports failure as status "0"
 * with a message rather than throwing. Success starts as status "1" before the reply's fields are
 * merged over it.
 */
package kd.tsc.recru.business.domain.rights;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.HttpClientUtil;
import kd.tsc.recru.business.infra.util.InitConfigUtils;

public class SkuRightService {

    private static final Log LOG = LogFactory.getLog(SkuRightService.class);

    private final static String APP_ID = "YOUR_APP_ID";

    /**
     * 上报给CBB - 上报skuCode和请求数，进行扣减
     *
     * @param param 上报参数
     * @param count 上报数
     */
    public Map<String, Object> reportUsedCountToCbb(Map<String, String> param, int count) {
        // The traceId only ties together the log lines for this call; it is not sent in the
        // request, but it is returned in the result map.
        String traceId = String.valueOf(ID.genLongId());
        LOG.info("SkuRightService.reportToCbb start  by count {} ,traceId {}", count, traceId);
        String sn = param.get("sn");
        String skuCode = param.get("skuCode");
        String moduleCode = param.get("moduleCode");
        String sourceCode = param.get("sourceCode");
        Map<String, Object> validateMap = validateParam(skuCode, moduleCode);
        // A failed check returns the validation map itself, with status "0" and a localized
        // message.
        if ("0".equals(validateMap.get("status"))) {
            return validateMap;
        }
        String rollbackId = param.get("rollbackId");
        String requestId = param.get("requestId");
        // The result starts as status "1" with requestId and traceId; the later putAll from
        // postData overwrites any of these keys the reply also carries, including status.
        Map<String, Object> reportResultMap = new HashMap<>();
        reportResultMap.put("status", "1");
        reportResultMap.put("requestId", requestId);
        reportResultMap.put("traceId", traceId);
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("skuCode", skuCode);
        requestParam.put("moduleCode", moduleCode);
        requestParam.put("count", count);
        requestParam.put("requestId", requestId);
        requestParam.put("sn", sn);
        // A supplied bizTime must parse as a long, and a non-numeric value throws
        // NumberFormatException here, outside the try block; without bizTime, the current time in
        // milliseconds is used.
        if (null != param.get("bizTime")) {
            requestParam.put("bizTime", Long.parseLong(param.get("bizTime")));
        } else {
            requestParam.put("bizTime", System.currentTimeMillis());
        }
        // 设置回滚ID
        if (count < 0 && HRStringUtils.isNotBlank(rollbackId)) {
            requestParam.put("rollbackId", rollbackId);
        }
        requestParam.put("accountId", RequestContext.get().getAccountId());
        requestParam.put("tenantId", RequestContext.get().getTenantId());
        requestParam.put("sourceCode", sourceCode);
        LOG.info("SkuRightService.reportToCbb start  traceId {}", traceId);
        String errorMessage = ResManager.loadKDString("扣减额度失败。", "SkuRightService_3", "tsc-recru-business");
        try {
            reportResultMap.putAll(
                postData(JSON.toJSONString(requestParam), "/api/v1/right/report", 10, errorMessage));
        } catch (Exception e) {
            LOG.warn("SkuRightService.reportToCbb error  traceId {} ,", traceId, e);
            reportResultMap.put("status", "0");
            reportResultMap.put("message", e.getMessage());
            return reportResultMap;
        }
        LOG.info("SkuRightService.reportToCbb end  traceId {},response {}", traceId, reportResultMap);
        return reportResultMap;
    }

    /**
     * 查询用户对应资格中的剩余使用额度
     *
     * @param sn 企业标识
     * @param skuCode 资格标识
     * @param moduleCode 对应资格下的某一功能标识
     * @param sourceCode 请求来源
     * @return Map 剩余额度信息
     */
    public Map<String, Object> getQuota(String sn, String skuCode, String moduleCode, String sourceCode) {
        String traceId = String.valueOf(ID.genLongId());
        LOG.info("SkuRightService.getQuota start  traceId {}, sn {} ,sku {} ,module {},source {}", traceId, sn,
            skuCode, moduleCode, sourceCode);
        Map<String, Object> validateMap = validateParam(skuCode, moduleCode);
        if ("0".equals(validateMap.get("status"))) {
            LOG.warn("SkuRightService.getQuota end  traceId {},validate param fail", traceId);
            return validateMap;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("status", "1");
        Map<String, Object> param = new HashMap<>();
        param.put("sn", sn);
        param.put("skuCode", skuCode);
        param.put("moduleCode", moduleCode);
        param.put("accountId", RequestContext.get().getAccountId());
        param.put("tenantId", RequestContext.get().getTenantId());
        param.put("sourceCode", sourceCode);
        String errorMessage = ResManager.loadKDString("获取额度失败。", "SkuRightService_2", "tsc-recru-business");
        try {
            // Unlike the report path, no requestId or traceId is added, so the result holds only
            // status plus whatever the reply or failure map contains.
            result.putAll(
                postData(JSON.toJSONString(param), "/api/v1/right/queryDetail", 10, errorMessage));
            LOG.info("SkuRightService.getQuota end  traceId {},response {}", traceId, result);
            return result;
        } catch (Exception e) {
            LOG.warn("SkuRightService.getQuota error,traceId {} ", traceId, e);
            result.put("status", "0");
            result.put("message", e.getMessage());
            return result;
        }
    }

    /**
     * 权益接口入参校验
     */
    private Map<String, Object> validateParam(String skuCode, String moduleCode) {
        // Status stays "1" unless either code is blank, so callers test for "0" rather than for
        // "1".
        Map<String, Object> result = new HashMap<>();
        result.put("status", "1");
        if (HRStringUtils.isBlank(skuCode) || HRStringUtils.isBlank(moduleCode)) {
            result.put("status", "0");
            result.put("message", ResManager
                .loadKDString("参数检验失败，请检查权益参数。", "SkuRightService_4", "tsc-recru-business"));
        }
        return result;
    }

    /**
     * 请求公共服务器 - 查询额度、上报
     */
    public Map<String, Object> postData(String data, String uri, int timeoutSeconds, String commonErrorMessage) {

        Map<String, Object> resultMap = new HashMap<>(16);
        // The config value holds Base64 text; a blank value stops before any token request or
        // network call.
        String appTokenEncrypt = CommonUtils.getValueByConfigNum("public_app_token_key");
        if (HRStringUtils.isBlank(appTokenEncrypt)) {
            resultMap.put("status", "0");
            String errorMessage = ResManager.loadKDString("获取APP_TOKEN config 失败！",
                "SkuRightService_5", "tsc-recru-business");
            resultMap.put("message", errorMessage);
            return resultMap;
        }
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String accessToken;

        try {
            // Decoding and token retrieval share one try block, so an invalid Base64 value and a
            // token failure produce the same message.
            String appSecret = new String(Base64.getDecoder().decode(appTokenEncrypt),
                StandardCharsets.UTF_8);
            accessToken = InitConfigUtils.getAccessToken(APP_ID, appSecret, tenantId, accountId);
            // Only the token's length, or "null", is logged.
            LOG.info("accessToken: {}", accessToken == null ? "null" : accessToken.length());
        } catch (Exception e) {
            String errorMessage = ResManager.loadKDString("获取accessToken失败！",
                "InitConfigService_3", "tsc-recru-business");
            LOG.warn("获取accessToken失败！", e);
            resultMap.put("status", "0");
            resultMap.put("message", errorMessage);
            return resultMap;
        }
        List<String> failMessageList = new ArrayList<>();
        // failMessageList is handed to the helper but not read here; only a blank URL is treated
        // as failure.
        String publicServerDomainUrl = InitConfigUtils.getPublicServerDomainUrl(failMessageList);
        if (HRStringUtils.isBlank(publicServerDomainUrl)) {
            String errorMessage =
                ResManager.loadKDString("获取publicServerDomainUrl config 失败！", "SkuRightService_6", "tsc-recru-business");
            resultMap.put("status", "0");
            resultMap.put("message", errorMessage);
            return resultMap;
        }
        // The remote call carries this tenant's domain context URL and the access token as
        // headers.
        Map<String, String> headers = new HashMap<>(8);
        headers.put("tenantDomainName", UrlService.getDomainContextUrl());
        headers.put("accessToken", accessToken);
        String response;
        try {
            // Any exception from the HTTP call becomes status "0" with the caller-supplied message
            // instead of the exception text.
            response = HttpClientUtil.postData(data, publicServerDomainUrl + uri, headers, timeoutSeconds);
            LOG.info("Request public server return result {}", response);
        } catch (Exception e) {
            LOG.warn("SkuRightService post data error ", e);
            resultMap.put("status", "0");
            resultMap.put("message", commonErrorMessage);
            return resultMap;
        }
        if (HRStringUtils.isBlank(response)) {
            resultMap.put("status", "0");
            resultMap.put("message", commonErrorMessage);
            return resultMap;
        }
        try {
            // On success, the parsed JSON object replaces the map entirely, so the reply's own
            // fields, including any status, are what callers see.
            resultMap = JSON.parseObject(response);
        } catch (Exception e) {
            LOG.warn("SkuRightService.setRequestResult error  ", e);
            resultMap.put("status", "0");
            resultMap.put("message", commonErrorMessage);
        }
        return resultMap;
    }
}
