/*
 * Defines the per-channel step that turns a chat session's job description into a target field
 * mapping. The default getFieldMappingByPrompt loads the session's stored "jd", sends it as
 * "jobDesc" to the prompt found by the map's "modelNumber", and returns the raw model reply.
 * setMap turns a parsed JSON reply into a map keyed by target field names. Implementations chain
 * the two and store the result under "mapping".
 */
package kd.tsc.recru.business.domain.channel;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.domain.chat.SessionHistoryService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * @Desc 根据tab页签或招聘平台处理返回的血缘
 */
public interface ChannelPromptMappingService {

    /**
     * Interface fields are implicitly public static final, so every implementation's default
     * methods share this logger.
     */
    Log log = LogFactory.getLog(ChannelPromptMappingService.class);

    void setFieldMapping(String sessionId, Map<String, Object> channelMap);

    /**
     * Returns null when the session history has no "jd" or when "modelNumber" is null or blank;
     * otherwise it returns the model reply. The history is looked up for the current request's
     * user, and the job description is the only model parameter.
     */
    default String getFieldMappingByPrompt(String sessionId,Map<String, Object> channelMap){
        Map<String, Object> historyDetail = SessionHistoryService.getHistoryDetail(RequestContext.get().getCurrUserId(), sessionId);
        Object jd = historyDetail.get("jd");
        if (null == jd){
            log.warn("getPrompt by sessionId {},jd is empty",sessionId);
            return null;
        }

        Map<String, String> modelParam = new HashMap<>();
        modelParam.put("jobDesc", jd.toString());
        Object modelNumber = channelMap.get("modelNumber");
        if (null == modelNumber || HRStringUtils.isBlank(modelNumber.toString())){
            log.warn("getPrompt by sessionId {},modelNumber is empty",sessionId);
            return null;
        }
        long promptId = AIPromptService.getPromptIdByModelNumber(modelNumber.toString());
        return AIPromptService.dealSyncGPTResult(promptId, null, modelParam);
    }

    /**
     * Renames the reply's short keys to target field names, e.g. "salRng" becomes "salaryRange"
     * and "numHires" becomes "hireNum". Absent keys map to null, except jobDescription, which
     * becomes an empty string.
     */
    default Map<String, Object> setMap(JSONObject jsonObject){
        Map<String,Object> mapping = new HashMap<>(32);
        mapping.put("empType", jsonObject.getString("empType"));
        mapping.put("positionName", jsonObject.getString("jobTitle"));
        //去除\n防止目标字段数据中带有\n
        mapping.put("jobDescription", jsonObject.getString("jobDesc")==null ? "" : jsonObject.getString("jobDesc").replaceAll("\n", ""));
        mapping.put("jobCate", jsonObject.getString("jobCate"));
        mapping.put("education", jsonObject.getString("eduReqs"));
        mapping.put("workYears", jsonObject.getString("expReqs"));
        mapping.put("salaryRange", jsonObject.getString("salRng"));
        mapping.put("minSalary", jsonObject.getString("minSal"));
        mapping.put("maxSalary", jsonObject.getString("maxSal"));
        mapping.put("payMonth", jsonObject.getString("payMos"));
        mapping.put("hireNum", jsonObject.getString("numHires"));
        mapping.put("country", jsonObject.getString("cntryReg"));
        mapping.put("province", jsonObject.getString("provSt"));
        mapping.put("city", jsonObject.getString("city"));
        mapping.put("dist", jsonObject.getString("dist"));
        mapping.put("address", jsonObject.getString("addr"));
        mapping.put("workLocation", jsonObject.getString("workLoc"));
        return mapping;
    }

}
