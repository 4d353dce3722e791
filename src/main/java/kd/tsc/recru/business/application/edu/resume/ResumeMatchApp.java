/*
 * Asks an AI prompt service to score how well a resume fits a job. One method sends the full job
 * description, and the other sends key points already extracted from it. Both look up a prompt id
 * by key, pass the texts as named parameters and return the parsed reply as a map.
 */
package kd.tsc.recru.business.application.edu.resume;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;

public class ResumeMatchApp {
    private static final Log LOG = LogFactory.getLog(ResumeMatchApp.class);

    public Map<String, Object> matchByJd(String jd, String resume) {
        long begin = System.currentTimeMillis();
        LOG.info("输入JD：{}", jd);

        // The prompt id is resolved on every call, and the parameter keys "jd" and "resume" are
        // the names under which the texts reach the prompt.
        long jdAndResumeEvaluatePromptId = AIPromptService.getPromptId("jdAndResumeEvaluatePrompt");
        Map<String, String> params = new HashMap<>(16);
        params.put("jd", jd);
        params.put("resume", resume);
        Map<String, Object> gptResult = AIPromptService.callGptParse(jdAndResumeEvaluatePromptId, null, params, HashMap.class);
        LOG.info("matchByJd岗位关键点提取及人岗匹配结果 gptResult：{}", JSON.toJSONString(gptResult));
        LOG.info("JD关键点提取及人岗匹配耗时：{}ms", System.currentTimeMillis() - begin);
        return gptResult;
    }

    public Map<String, Object> matchByJdKeyPoints(String jdKeyPoints, String resume) {
        long resumeEvaluatePromptId = AIPromptService.getPromptId("resumeEvaluatePrompt");
        Map<String, String> params = new HashMap<>(16);
        // The extracted key points go in under "extractresult", a different prompt and parameter
        // set than matchByJd uses.
        params.put("extractresult", jdKeyPoints);
        params.put("resume", resume);
        Map<String, Object> optedResumeEval = AIPromptService.callGptParse(resumeEvaluatePromptId, null, params, HashMap.class);
        LOG.info("matchByJdKeyPoints获取优化后的简历评分结果 optedResumeEval：{}", JSON.toJSONString(optedResumeEval));
        return optedResumeEval;
    }
}
