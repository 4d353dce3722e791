/*
 * Calls prompt templates on the platform's generative AI service and turns the replies into
 * strings, status maps or typed objects. syncCall is the single remote entry point.
 * dealSyncGPTResult and dealSyncGPTResult2 unpack its reply into the llmValue text or into a
 * success/errMsg/data map. callGptParse retries that text, strips markdown and parses it into a
 * class. formatResult and dealAiLabelGptResult clean model output that wraps JSON in code fences,
 * and the remaining helpers resolve a prompt id or prompt text, returning 0 or null when nothing
 * matches.
 */
package kd.tsc.recru.business.infra.aiplatform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRMServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class AIPromptService {
    private static final Log LOG = LogFactory.getLog(AIPromptService.class);
    /**
     * Keys read from the reply of syncCall: the payload sits under data, the model text under
     * llmValue inside it, and an error code under errCode.
     */
    private static final String GPT_DATA_KEY = "data";
    private static final String GPT_RESULT_KEY = "llmValue";
    private static final String ERROR_CODE = "errCode";
    /**
     * When the reply carries this error code, dealSyncGPTResult returns the code itself instead of
     * text, so callers can tell it apart from an empty result.
     */
    public static final String TIPS_DELETE_CODE = "ai.gai.10009";
    private static final HRBaseServiceHelper PROMPT_HELPER = new HRBaseServiceHelper("gai_prompt");
    public static final int INIT_CAPACITY = 16;


    public static String dealSyncGPTResult(long gptId, String input, Map<String, String> param) {
        LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt  %d  ", gptId));
        // Result contract: the empty string when the reply is null or empty, has no true status,
        // or has no data. TIPS_DELETE_CODE when errCode equals it. Otherwise the llmValue string
        // from data, which is null if that key is absent.
        Map<String, Object> map = syncCall(gptId, input, param);
        if (null == map || map.isEmpty()) {
            LOG.warn(String.format("AiRecruitPromptService# GPT result is empty by gpt ID %s ", gptId));
            return "";
        }
        LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt %d ", gptId));
        Object errorCodeObj = map.get(ERROR_CODE);
        // Checked before status, so the code is reported even when the call was marked as failed.
        if (TIPS_DELETE_CODE.equals(errorCodeObj)) {
            return TIPS_DELETE_CODE;
        }
        Object statusObject = map.get("status");
        if (null == statusObject || !((boolean)statusObject)) {
            LOG.warn(String.format("AiRecruitPromptService# GPT result status is  empty by gpt ID %s ", gptId));
            return "";
        }
        Object dataObject = map.get(GPT_DATA_KEY);
        if (null == dataObject) {
            LOG.warn(String.format("AiRecruitPromptService# GPT result data is error by gpt ID %s ", gptId));
            return "";
        }
        // data is round-tripped through JSON so it can be read as a JSONObject whatever map type
        // the service returned.
        JSONObject dataJson = JSONObject.parseObject(
                JSONObject.toJSONString(dataObject));
        return dataJson.getString(GPT_RESULT_KEY);
    }

    public static Map<String, Object> dealSyncGPTResult2(long gptId, String input, Map<String, String> param) {
        LOG.info(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService#getSyncGPTResult gpt  %d  ", gptId));
        Map<String, Object> map = syncCall(gptId, input, param);
        // The returned map always has exactly the keys success, errMsg and data; each branch below
        // overwrites these defaults.
        Map<String, Object> returnMap = new HashMap<>(16);
        // 默认返回结果
        returnMap.put("success",true);
        returnMap.put("errMsg","");
        returnMap.put("data","");
        if (null == map || map.isEmpty()) {
            returnMap.put("success",false);
            returnMap.put("data","");
            returnMap.put("errMsg",
                    ResManager.loadKDString("大模型调用失败，请联系管理员查看。",
                            "AiRecruitPromptService_1", "tsc-recru-business", new Object[0]));
            LOG.warn(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is empty by gpt ID %s ", gptId));
            return returnMap;
        }
        LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt %d ", gptId));
        Boolean statusObject = (Boolean)map.get("status");
        // On an unsuccessful status the service's own errMsg is passed through, whereas the other
        // failures use the localized generic message.
        if (null == statusObject ||  !statusObject) {
            returnMap.put("success",false);
            returnMap.put("errMsg",map.get("errMsg"));
            returnMap.put("data","");
            LOG.warn(String.format("AiRecruitPromptService# GPT result status is  empty by gpt ID %s  ", gptId));
            return returnMap;
        }
        Object dataObject = map.get(GPT_DATA_KEY);
        if (null == dataObject) {
            LOG.warn(String.format("AiRecruitPromptService# GPT result data is error by gpt ID %s ", gptId));
            returnMap.put("success",false);
            returnMap.put("errMsg",
                    ResManager.loadKDString("大模型调用失败，请联系管理员查看。",
                            "AiRecruitPromptService_1", "tsc-recru-business", new Object[0]));
            returnMap.put("data","");
            LOG.warn(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is empty by gpt ID %s ", gptId));
            return returnMap;
        }
        JSONObject dataJson = JSONObject.parseObject(
                JSONObject.toJSONString(dataObject));
        returnMap.put("success",true);
        returnMap.put("errMsg","");
        returnMap.put("data",dataJson.getString(GPT_RESULT_KEY));
        LOG.warn(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is empty by gpt ID %s ", gptId));
        return returnMap;

    }


    public static Map<String, Object> syncCall(long gptId, String input, Map<String, String> param) {
        // Blank input is replaced with a localized default word before the call.
        if (HRStringUtils.isBlank(input)) {
            input = ResManager.loadKDString("生成","AiRecruitPromptService_0",
                    "tsc-recru-business", new Object[0]);
        }
        long start = System.currentTimeMillis();
        // Starts as an empty map so a caught exception yields an empty map rather than null. The
        // service itself may still return null, which both callers check for.
        Map<String, Object> map = new HashMap<>();
        try {
            map = (Map<String, Object>) HRMServiceHelper.invokeBizService("ai",
                    "gai", "GaiPromptService",
                    "syncCall", gptId, input, param);

        } catch (Exception e) {
            LOG.warn("AiRecruitPromptService.syncCall error", e);
        }
        LOG.info("AiRecruitPromptService# invoke GPT cost  " + (System.currentTimeMillis() - start));
        return map;
    }


    /**
     * 处理ai帮标签GPT返回的结果
     *
     * @param gptResult 结果
     * @param keyMapping 键映射
     * @return Map<String, List<String>>
     */
    public static Map<String, List<String>> dealAiLabelGptResult(String gptResult, Map<String, String> keyMapping) {
        // Fences and backslashes are stripped first; a blank result gives an empty map.
        String result = formatResult(gptResult, false);
        if (HRStringUtils.isBlank(result)) {
            return new HashMap<>();
        }
        Map<String, List<String>> labelListMap = new HashMap<>();
        try {
            JSONObject labelJson = JSONObject.parseObject(result);
            if (null == labelJson) {
                return new HashMap<>();
            }

            // keyMapping maps a JSON array key in the reply to the key used in the returned map.
            // Keys whose array is absent are left out, and each element is converted with
            // toString. Example: the mapping {"light":"highlights"} applied to {"light":["a","b"]}
            // yields {"highlights":["a","b"]}.
            keyMapping.forEach((jsonArrayKey, listMapKey) -> {
                JSONArray lightArray = labelJson.getJSONArray(jsonArrayKey);
                if (null != lightArray) {
                    List<String> list = lightArray.stream()
                            .map(Object::toString)
                            .collect(Collectors.toList());
                    labelListMap.put(listMapKey, list);
                }
            });
        } catch (Exception e) {
            // A parse error is logged, and whatever entries were already added are returned.
            LOG.warn("dealAiLabelGptResult to json error ", e);
        }
        return labelListMap;
    }



    //对返回结果进行格式化
    public static String formatResult(String result, boolean needBr) {
        //初步处理，去掉转义符
        if (HRStringUtils.isBlank(result)) {
            return result;
        }
        // Removes every backslash, not only those escaping quotes.
        result = result.replace("\\", "");
        //匹配gpt返回的包含预制词的情况 return ```json....```
        String[] split = result.split("```");
        if (split.length == 1) {
            if (needBr) {
                return result.replaceAll("\n", "</br>");
            }
            return result;
        }
        // With two parts, the first part is kept unless it is blank or the text ends with the
        // closing fence, in which case the second is used.
        if (split.length == 2) {
            result = HRStringUtils.isBlank(split[0]) || result.trim().endsWith("```") ? split[1] : split[0];
        }
        // Three parts come from text both before and after a single fenced block. For example,
        // "a```json{}```b" gives "a", "json{}" and "b", and the middle one is kept. Four or more
        // parts leave the whole text unchanged.
        if (split.length == 3) {
            result = split[1];
        }
        if (needBr) {
            return result.replaceAll("\n", "</br>");
        } else {
            // Removes the first occurrence of "json", which in the fenced case is the language tag
            // after the opening fence.
            return result.replaceFirst("json", "");
        }
    }

    /**
     * 获取提示词id
     * @param modelNumber 提示词编号
     * @return 提示词id
     */
    public static long getPromptIdByModelNumber(String modelNumber){
        // Returns 0 when no prompt has this number; if several match, the first row's id is used.
        DynamicObject[] prompts = PROMPT_HELPER.query("id", new QFilter[]{new QFilter("number", "=", modelNumber)});
        if (null == prompts || prompts.length==0) {
            return 0;
        }
        return prompts[0].getLong("id");
    }

    /**
     * 获取提示词id
     *
     * @param dicNumber 字典number
     * @return 提示词id
     */
    public static long getPromptId(String dicNumber){
        // The dictionary number is first mapped to a prompt number through configuration; a blank
        // mapping gives 0 without querying.
        String promptNumber = CommonUtils.getValueByConfigNum(dicNumber);
        if (HRStringUtils.isBlank(promptNumber)) {
            return 0;
        }
        DynamicObject[] prompts = PROMPT_HELPER.query("id", new QFilter[]{new QFilter("number", "=", promptNumber)});
        if (null == prompts || prompts.length==0) {
            return 0;
        }
        return prompts[0].getLong("id");
    }

    /**
     * 获取提示词
     *
     * @param dicNumber 字典number
     * @return 提示词
     */
    public static String getPrompt(String dicNumber){
        String promptNumber = CommonUtils.getValueByConfigNum(dicNumber);
        if (HRStringUtils.isBlank(promptNumber)) {
            return null;
        }
        // Reads only the prompt_tag field of the first matching prompt. Null means either no
        // configured number or no matching prompt.
        DynamicObject[] prompts = PROMPT_HELPER.query("prompt_tag", new QFilter[]{new QFilter("number", "=", promptNumber)});
        if (null == prompts || prompts.length==0) {
            return null;
        }
        return prompts[0].getString("prompt_tag");
    }

    /**
     * 调用大模型解析Json
     * @param promptId promptId
     * @param input 输入参数
     * @param param  paramMap
     * @param clazz type
     * @param <T> 实体
     * @return 结果
     */
    public static <T> T callGptParse(Long promptId , String input, Map<String,String> param,Class<T> clazz) {

        LOG.info("callGptParse start,promptId:{}",promptId);
        long startMis = System.currentTimeMillis();

        T result = null;
        try {
            // 获取到大模型返回的结果
            long baseStartMis = System.currentTimeMillis();
            // Retries dealSyncGPTResult while the text is blank, with 3 passed as the limit.
            // TIPS_DELETE_CODE is non-blank, so it ends the retrying and flows into parsing like
            // model text.
            String gptResultStr = CommonUtils.callWithRetry(() -> dealSyncGPTResult(promptId,input,param),
                    r -> !HRStringUtils.isBlank(r),3);
            long baseEndMis = System.currentTimeMillis();
            LOG.info("callGptParse base use time:{}",(baseEndMis-baseStartMis));
            // 过滤markdown符号
            gptResultStr = CommonUtils.extractJsonFromMarkdown(gptResultStr);
            // 转换为实体对象
            if (clazz == String.class) {
                result = clazz.cast(gptResultStr);
            } else {
                result = JSON.parseObject(gptResultStr, clazz);
            }
        } catch (Exception exception) {
            LOG.warn("callGptParse dealSyncGPTResult has Error:",exception);
        }

        long endMis = System.currentTimeMillis();
        LOG.info("callGptParse total use time:{}",(endMis-startMis));
        return  result;
    }

}
