/*
 * Picks up to twenty representative skills for an occupation identified by its source URI.
 * Relation rows from TalentJobMatchService map each related skill URI to a relation type, and the
 * matching skill records are then loaded. Each skill goes into one of four buckets by whether its
 * type is "A" and whether its relation is "A". selectTop5 keeps at most five per bucket, and the
 * URIs and Chinese names are returned as two comma-joined strings in matching order.
 */
package kd.tsc.recru.business.application.pjmatch;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.domain.pjmatch.TalentJobMatchService;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * <div>Description: 提取不同类型技能</div>
 *
 */
public class SkillExtractAction implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(SkillExtractAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        LOG.info("invokeAction map:{}", JSON.toJSONString(map));
        TalentJobMatchService talentJobMatchService = new TalentJobMatchService();
        String occupationSourceUri = map.getOrDefault("occupation_source_uri", "");
        // A missing or blank "occupation_source_uri" gives an empty map, as does an occupation
        // with no relation rows.
        if (HRStringUtils.isBlank(occupationSourceUri)) {
            LOG.info("occupationSourceUri is null");
            return Collections.emptyMap();
        }

        DynamicObject[] occSkillRelationDys = talentJobMatchService.getOccSkillRelationDys(occupationSourceUri);
        if (occSkillRelationDys == null || occSkillRelationDys.length == 0) {
            LOG.info("occSkillRelationDys is null");
            return Collections.emptyMap();
        }

        // If a skill URI appears in several relation rows, the merge function keeps the relation
        // type seen first.
        Map<String, String> skill2RelationMap = Arrays.stream(occSkillRelationDys).collect(Collectors.toMap(p -> p.getString("skill_source_uri"),
                p -> p.getString("relation_type"), (k, v) -> k));

        List<String> skillSourceUris = new ArrayList<>(skill2RelationMap.keySet());

        DynamicObject[] skillDys = talentJobMatchService.getSkillDys(skillSourceUris);

        List<DynamicObject> requiredSkills = new ArrayList<>();
        List<DynamicObject> optionalSkills = new ArrayList<>();
        List<DynamicObject> requiredKnowledge = new ArrayList<>();
        List<DynamicObject> optionalKnowledge = new ArrayList<>();

        // Skills come out in the order getSkillDys returns them, and selectTop5 chooses positions
        // by that order.
        for (DynamicObject skillDy : skillDys) {
            String skillSourceId = skillDy.getString("source_uri");
            String relation = skill2RelationMap.get(skillSourceId);
            // Skills with no relation entry, or a blank one, are left out of every bucket.
            if (HRStringUtils.isBlank(relation)) {
                continue;
            }

            String type = skillDy.getString("type");
            // Type "A" counts as a skill and anything else as knowledge. Relation "A" counts as
            // required and any other value as optional.
            boolean isSkill = "A".equals(type);
            boolean isRequired = "A".equals(relation);
            if (isSkill && isRequired) {
                requiredSkills.add(skillDy);
            } else if (isSkill) {
                optionalSkills.add(skillDy);
            } else if (isRequired) {
                requiredKnowledge.add(skillDy);
            } else {
                optionalKnowledge.add(skillDy);
            }
        }

        // Bucket order is fixed: required skills, optional skills, required knowledge, optional
        // knowledge. That gives at most 20 entries.
        List<DynamicObject> extractSkillResult = new ArrayList<>();
        extractSkillResult.addAll(selectTop5(requiredSkills));
        extractSkillResult.addAll(selectTop5(optionalSkills));
        extractSkillResult.addAll(selectTop5(requiredKnowledge));
        extractSkillResult.addAll(selectTop5(optionalKnowledge));

        List<String> skillSourceUriList = extractSkillResult.stream().map(p -> p.getString("source_uri")).collect(Collectors.toList());
        List<String> skillNameList = extractSkillResult.stream().map(p -> p.getString("preferred_label_zh")).collect(Collectors.toList());
        Map<String, String> resultMap = new HashMap<>();
        // Both strings are built from the same list, so the i-th id and the i-th name refer to the
        // same record. With no selected skills, both values are empty strings.
        resultMap.put("skill_id_list", String.join(",", skillSourceUriList));
        resultMap.put("skill_name_list", String.join(",", skillNameList));
        LOG.info("extractSkillResult: {}", JSON.toJSONString(resultMap));

        return resultMap;
    }

    /**
     * Lists of five or fewer are copied whole. Longer lists keep five positions spread over the
     * list, so the result never exceeds five items.
     */
    private static List<DynamicObject> selectTop5(List<DynamicObject> skillList) {
        int size = skillList.size();
        if (size <= 5) {
            return new ArrayList<>(skillList);
        }

        // 取前两个和后两个，以及中间的一个（向上取整）
        List<DynamicObject> result = new ArrayList<>();
        result.add(skillList.get(0));
        result.add(skillList.get(1));
        // Example: size 8 gives ceil(4.0)-1 = 3, so indices 0, 1, 3, 6 and 7 are kept. Size 6
        // gives ceil(3.0)-1 = 2, so indices 0, 1, 2, 4 and 5.
        result.add(skillList.get((int) Math.ceil(size / 2.0) - 1));
        result.add(skillList.get(size - 2));
        result.add(skillList.get(size - 1));
        return result;
    }
}
