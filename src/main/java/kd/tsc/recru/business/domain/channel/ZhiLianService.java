/*
 * Fills a channel map's "mapping" entry from the AI reply to the session's job description. The
 * reply is formatted, parsed as JSON and renamed through setMap. The only extra field is a short
 * list of job tags. A blank reply or a null parse result logs a warning and leaves the map without
 * "mapping".
 */
package kd.tsc.recru.business.domain.channel;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class ZhiLianService implements ChannelPromptMappingService{

    private static final Log LOG = LogFactory.getLog(ZhiLianService.class);

    @Override
    public void setFieldMapping(String sessionId, Map<String, Object> channelMap){
        String prompt = getFieldMappingByPrompt(sessionId, channelMap);
        if (HRStringUtils.isBlank(prompt)) {
            LOG.warn("ZhiLianService#getPromptMapping error by sessionId {} get history jd empty",sessionId);
            return;
        }
        if (HRStringUtils.isBlank(prompt)) {
            LOG.warn("ZhiLianService#getPromptMapping error by dealSyncGPTResult empty  ");
            return;
        }
        String formatJsonResult = AIPromptService.formatResult(prompt, false);
        JSONObject jsonObject = JSONObject.parseObject(formatJsonResult);
        if (null == jsonObject) {
            LOG.warn("ZhiLianService#getPromptMapping error by formatResult empty ");
            return;
        }
        Map<String,Object> mapping = setMap(jsonObject);
        //标签汇总，取前三
        String jobTags = jsonObject.getString("jobTags");
        if (HRStringUtils.isNotEmpty(jobTags)) {
            // Tags arrive as one comma-separated string and only the first three are kept, e.g.
            // "a,b,c,d" gives [a, b, c] and "a" gives [a]. Pieces are not trimmed, so a space
            // after a comma stays in the tag.
            String[] jobTagArray = jobTags.split(",");
            List<String> limitedJobTags = Arrays.stream(jobTagArray).limit(Math.min(3, jobTagArray.length)).collect(Collectors.toList());
            mapping.put("jobTags", limitedJobTags);
        }
        channelMap.put("mapping", mapping);
    }
}
