/*
 * Produces AI labels for a structured resume. One path hands the resume markdown and latest
 * position name to KnowledgeService to create or update the candidate's labels. The other sends
 * the markdown through the ai_recruit_cv prompt and parses the reply into label lists per
 * dimension. Both methods are static and share no state.
 */
package kd.tsc.recru.business.domain.resume;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.domain.pjmatch.Knowledge.KnowledgeService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;

public class StdRsmFeatureService {
    private static final Log log = LogFactory.getLog(StdRsmFeatureService.class);

    /**
     * 创建AI标签
     *
     * @param stdRsmId   结构化简历id
     * @param stdRsmMarkDown 简历内容
     */
    public static void createAndSaveLabel(Long stdRsmId, String stdRsmMarkDown, String latestPositionName) {
        log.info("createAndSaveLabel start ");
        KnowledgeService.getInstance().candidateLabelNewOrUpdate(stdRsmId, stdRsmMarkDown, latestPositionName);
    }

    /**
     * 调用AI平台获取简历标签
     *
     * @param stdRsmMarkDown 简历内容
     * @return 标签map
     */
    public static Map<String, List<String>> createStdRsmLabel(String stdRsmMarkDown) {
        Map<String, List<String>> mapList;
        // A prompt id of 0 makes the method return an empty mutable map without calling the model.
        long promptId = AIPromptService.getPromptId("ai_recruit_cv");
        if (0L == promptId) return new HashMap<>();
        Map<String, String> map = new HashMap<>();
        // The resume text is passed as the prompt variable var001.
        map.put("var001", stdRsmMarkDown);
        String arrayJson = AIPromptService.dealSyncGPTResult(promptId, null, map);

        // Each key maps to itself, so the result keys are experience, skill, major and language as
        // named in the reply.
        Map<String, String> keyMapping = new HashMap<>();
        keyMapping.put("experience", "experience");
        keyMapping.put("skill", "skill");
        keyMapping.put("major", "major");
        keyMapping.put("language", "language");

        mapList = AIPromptService.dealAiLabelGptResult(arrayJson, keyMapping);
        // Duplicates are removed in place by passing each list through a HashSet, which drops the
        // original order: ["Java","SQL","Java"] becomes Java and SQL in either order. The lists
        // must be mutable for clear and addAll.
        mapList.forEach((dimension, list) -> {
            Set<String> set = new HashSet<>(list);
            list.clear();
            list.addAll(set);
        });
        return mapList;
    }
}
