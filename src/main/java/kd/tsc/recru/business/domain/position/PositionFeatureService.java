/*
 * Turns a job description into feature labels through an AI prompt and stores them as mappings
 * from position to knowledge row. createPositionFeature looks up the "ai_recruit_jd" prompt, sends
 * the position name and requirement as one variable, and splits the reply into experience, skill,
 * major and language lists with duplicates removed. savePositionFeature then matches each
 * dimension to a position-type knowledge row through KnowledgeSchemaService. It writes one
 * recru_ai_position row per label through PositionKnowledgeMappingService, all in a single batch
 * save.
 */
package kd.tsc.recru.business.domain.position;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.domain.pjmatch.Knowledge.KnowledgeSchemaService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * JD画像 岗位特征
 */
public class PositionFeatureService {
    private static final Log LOG = LogFactory.getLog(PositionFeatureService.class);

    /**
     * 画像分析，提取画像特征
     */
    public static Map<String, List<String>> createPositionFeature(String requirement, String positionName) {
        long promptId = AIPromptService.getPromptId("ai_recruit_jd");
        // A prompt id of 0 is treated as having no prompt, and an empty map is returned without
        // calling the model.
        if (0L == promptId) {
            return new HashMap<>();
        }
        // 调用画像分析接口
        Map<String, String> map = new HashMap<>();
        // Name and requirement are joined by a full-width colon into the single prompt variable,
        // e.g. "Java Engineer：3 years of backend work".
        map.put("var001", positionName + "：" + requirement);
        // AI画像分析结果
        String arrayJson = AIPromptService.dealSyncGPTResult(promptId, null, map);
        // A blank reply also gives an empty map, so callers see the same result on every failure
        // path.
        if (HRStringUtils.isBlank(arrayJson)) {
            return new HashMap<>();
        }

        // Each key maps to itself, so the result keys are the same four names that
        // savePositionFeature later passes as the dimension to queryByDimensionAndType.
        Map<String, String> keyMapping = new HashMap<>();
        // 初始化 画像特征 维度映射
        keyMapping.put("experience", "experience");
        keyMapping.put("skill", "skill");
        keyMapping.put("major", "major");
        keyMapping.put("language", "language");

        // 画像特征分析去重
        Map<String, List<String>> mapList = AIPromptService.dealAiLabelGptResult(arrayJson, keyMapping);
        // Each list is rebuilt in place from a HashSet, so repeated labels collapse to one but the
        // original order is lost; the lists must be mutable for clear and addAll to work.
        mapList.forEach((dimension, list) -> {
            Set<String> set = new HashSet<>(list);
            list.clear();
            list.addAll(set);
        });
        return mapList;
    }

    /**
     * JD画像 岗位特征保存
     */
    public static void savePositionFeature(Map<String, List<String>> positionFeatureMap,
                                           Long positionId, Long currUserId, Date date) {
        // An empty map is logged and nothing is saved; a null map throws on this call.
        if (positionFeatureMap.isEmpty()) {
            LOG.info("synPosition error by  portraitFeature empty {} ", positionFeatureMap);
            return;
        }
        List<DynamicObject> positionFeatureDynamicObjects = new ArrayList<>();
        positionFeatureMap.forEach((dimension, labelList) -> {
            String type = KnowledgeSchemaService.getInstance().getPositionType();
            // Looks up the knowledge row for this dimension with the position type, once per
            // dimension.
            DynamicObject[] knowledgeDynamicObjects = KnowledgeSchemaService.getInstance().queryByDimensionAndType(dimension, type);
            if (null == knowledgeDynamicObjects || knowledgeDynamicObjects.length == 0) {
                // Dimensions with no matching knowledge row are skipped silently; this return only
                // ends the current lambda pass, and the loop goes on to the next dimension.
                return;
            }
            // When several knowledge rows match, only the first becomes the knowledgeconfig for
            // every label in the dimension.
            DynamicObject knowledgeDynamicObject = knowledgeDynamicObjects[0];
            long repoId = knowledgeDynamicObject.getLong("id");
            labelList.forEach(label -> {
                DynamicObject newDynamicObject = PositionKnowledgeMappingService.getInstance().generateEmptyDynamicObject();
                // Each id is set explicitly, so every row has its id before the batch save.
                long currentId = ID.genLongId();
                newDynamicObject.set("id", currentId);
                newDynamicObject.set("position", positionId);
                newDynamicObject.set("knowledgeconfig", repoId);
                newDynamicObject.set("label", label);
                newDynamicObject.set("createtime", date);
                newDynamicObject.set("modifytime", date);
                newDynamicObject.set("creator", currUserId);
                newDynamicObject.set("modifier", currUserId);
                positionFeatureDynamicObjects.add(newDynamicObject);
            });

        });
        // All dimensions are stored in one save; if no dimension matched, an empty array is still
        // passed.
        PositionKnowledgeMappingService.getInstance().save(positionFeatureDynamicObjects.toArray(new DynamicObject[0]));
    }

}
