/*
 * Fills a channel map's "mapping" entry from the AI reply to the session's job description. The
 * reply is formatted, parsed as JSON and renamed through setMap. It is then extended with minimum
 * and maximum work years and, when present, a language requirement. A blank reply or a null parse
 * result logs a warning and leaves the map without "mapping".
 */
package kd.tsc.recru.business.domain.channel;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class LiePinService implements ChannelPromptMappingService{

    private static final Log LOG = LogFactory.getLog(LiePinService.class);

    @Override
    public void setFieldMapping(String sessionId, Map<String, Object> channelMap){
        String prompt = getFieldMappingByPrompt(sessionId,channelMap);
        if (HRStringUtils.isBlank(prompt)) {
            LOG.warn("LiePinService#getPromptMapping error by sessionId {} get history jd empty",sessionId);
            return;
        }
        if (HRStringUtils.isBlank(prompt)) {
            LOG.warn("LiePinService#getPromptMapping error by dealSyncGPTResult empty  ");
            return;
        }
        String formatJsonResult = AIPromptService.formatResult(prompt, false);
        JSONObject jsonObject = JSONObject.parseObject(formatJsonResult);
        if (null == jsonObject) {
            LOG.warn("LiePinService#getPromptMapping error by formatResult empty ");
            return;
        }
        Map<String,Object> defaultMap = setMap(jsonObject);
        defaultMap.put("workYearsMin", jsonObject.getString("minYrs"));
        defaultMap.put("workYearsMax", jsonObject.getString("maxYrs"));
        String language = jsonObject.getString("langReqs");
        // "language" is added only when non-empty, whereas the two year fields are always put,
        // even as null.
        if (HRStringUtils.isNotEmpty(language)){
            defaultMap.put("language", language);
        }
        channelMap.put("mapping", defaultMap);
    }
}
