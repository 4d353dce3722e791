/*
 * Sends a templated SMS through an HTTP API. buildRequestBody packs the phone, a template id, a
 * sign id and the candidate, company and position values into JSON. sendSmsCode posts that JSON,
 * signed with an app id and secret, through HttpClientUtil.postJsonWithSign. Every endpoint and
 * credential is read from PjConfigService. Success means the response JSON has errcode 0; any
 * exception is logged and reported as false.
 */
package kd.tsc.recru.business.infra.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.domain.config.PjConfigService;

public class SmsService {
    private static final Log log = LogFactory.getLog(HttpClientUtil.class);
    public SmsService() {
    }

    /**
     * 发送短信
     * @param receiver 接收短信的手机号码
     * @param candidate 候选人
     * @param company 公司
     * @param position 岗位
     */
    public boolean sendSmsCode(String receiver,String candidate,String company, String position){
        try {
            log.info("SmsService.sendSmsCode start===");
            // 构建请求体
            ObjectNode requestBody = buildRequestBody(receiver, candidate,company,position);
            // The base URL, app id and app secret come from the config keys sms_apiUrl, sms_appId
            // and sms_appSecret, and the fixed send path is appended to the URL.
            String apiUrl =  PjConfigService.getValueByConfig("sms_apiUrl");

            // 用户的AppId和AppSecret
            String apiPath = apiUrl + "/sms/service/sendSms";
            String appId = PjConfigService.getValueByConfig("sms_appId");
            String appSecret = PjConfigService.getValueByConfig("sms_appSecret");
            // 发送HTTP POST请求
            String response = HttpClientUtil.postJsonWithSign(apiPath, requestBody.toString(), appId, appSecret);
            // 将response转化为JsonObject
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode responseJson = objectMapper.readValue(response, ObjectNode.class);
            log.info("SmsService.sendSmsCode response:{}" , response);
            // A missing or non-numeric errcode reads as -1, so only an explicit 0 counts as
            // success.
            boolean success = responseJson != null && responseJson.path("errcode").asInt(-1) == 0;
            log.info("SmsService.sendSmsCode success:{}" , success);
            return success;
        } catch (Exception e) {
            log.error("SmsService.sendSmsCode error:",e);
            return false;
        }
    }

    public ObjectNode buildRequestBody(String receiver, String candidate,String company, String position) {
        // Each value is put under its own key, so "A", "B", "C" pair up as candidate=A, company=B,
        // position=C.
        ObjectMapper objectMapper = new ObjectMapper();
        ObjectNode templateParams = objectMapper.createObjectNode();
        templateParams.put("candidate", candidate);
        templateParams.put("company", company);
        templateParams.put("position", position);
        ObjectNode requestBody = objectMapper.createObjectNode();
        String templateId = PjConfigService.getValueByConfig("sms_templateId");
        String signId = PjConfigService.getValueByConfig("sms_signId");
        requestBody.put("templateId", templateId);
        requestBody.put("signId", signId);
        requestBody.put("phone", receiver);
        // The country code is fixed at 86, which matches the mainland pattern MessageContext
        // checks before calling.
        requestBody.put("countryCode", "86");
        requestBody.set("templateParams", templateParams);

        return requestBody;
    }
}
