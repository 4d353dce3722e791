/*
 * Picks up to twenty representative skills for an occupation identified by concept id rather than
 * source URI. The concept id is first resolved to the occupation's source URI. Relation rows then
 * map each related skill URI to a relation type, and the matching skill records are loaded. Skills
 * are split into four buckets by type "A" and relation "A", and selectTop5 keeps at most five from
 * each. Their concept ids and Chinese names are returned as two comma-joined strings.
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
public class SkillExtractActionV2 implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(SkillExtractActionV2.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        LOG.info("SkillExtractActionV2 invokeAction map:{}", JSON.toJSONString(map));
        TalentJobMatchService talentJobMatchService = new TalentJobMatchService();
        String occupationConceptId = map.getOrDefault("occupation_concept_id", "");
        // A blank "occupation_concept_id" stops here with an empty map. So do an unresolved source
        // URI and an occupation with no relation rows.
        if (HRStringUtils.isBlank(occupationConceptId)) {
            LOG.info("occupationConceptId is null");
            return Collections.emptyMap();
        }

        // Relation rows are keyed by source URI, so the concept id must be translated before they
        // can be read.
        String occupationSourceUri = talentJobMatchService.getOccupationSourceUri(occupationConceptId);
        if (HRStringUtils.isBlank(occupationSourceUri)) {
            LOG.info("occupationSourceUri is null");
            return Collections.emptyMap();
        }

        DynamicObject[] occSkillRelationDys = talentJobMatchService.getOccSkillRelationDys(occupationSourceUri);
        if (occSkillRelationDys == null || occSkillRelationDys.length == 0) {
            LOG.info("occSkillRelationDys is null");
            return Collections.emptyMap();
        }

        // When a skill URI is repeated across relation rows, the first relation type is kept.
        Map<String, String> skill2RelationMap = Arrays.stream(occSkillRelationDys).collect(Collectors.toMap(p -> p.getString("skill_source_uri"),
                p -> p.getString("relation_type"), (k, v) -> k));

        List<String> skillSourceUris = new ArrayList<>(skill2RelationMap.keySet());

        DynamicObject[] skillDys = talentJobMatchService.getSkillDys(skillSourceUris);

        List<DynamicObject> requiredSkills = new ArrayList<>();
        List<DynamicObject> optionalSkills = new ArrayList<>();
        List<DynamicObject> requiredKnowledge = new ArrayList<>();
        List<DynamicObject> optionalKnowledge = new ArrayList<>();

        for (DynamicObject skillDy : skillDys) {
            String skillSourceId = skillDy.getString("source_uri");
            String relation = skill2RelationMap.get(skillSourceId);
            // Skills missing from the relation map, or with a blank relation type, go into no
            // bucket.
            if (HRStringUtils.isBlank(relation)) {
                continue;
            }

            String type = skillDy.getString("type");
            // Type "A" means a skill and any other type means knowledge. Relation "A" means
            // required and any other value optional.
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

        // Buckets are appended in a fixed order: required skills, optional skills, required
        // knowledge, optional knowledge. The total is capped at 20.
        List<DynamicObject> extractSkillResult = new ArrayList<>();
        extractSkillResult.addAll(selectTop5(requiredSkills));
        extractSkillResult.addAll(selectTop5(optionalSkills));
        extractSkillResult.addAll(selectTop5(requiredKnowledge));
        extractSkillResult.addAll(selectTop5(optionalKnowledge));

        // The output uses each skill's conceptid, not its source URI, though the key stays
        // "skill_id_list". This matches the concept-id input.
        List<String> skillConceptIdList = extractSkillResult.stream().map(p -> p.getString("conceptid")).collect(Collectors.toList());
        List<String> skillNameList = extractSkillResult.stream().map(p -> p.getString("preferred_label_zh")).collect(Collectors.toList());
        Map<String, String> resultMap = new HashMap<>();
        // The two lists share one source, so position i in the id string and in the name string is
        // the same skill. An empty selection gives two empty strings.
        resultMap.put("skill_id_list", String.join(",", skillConceptIdList));
        resultMap.put("skill_name_list", String.join(",", skillNameList));
        LOG.info("extractSkillResult: {}", JSON.toJSONString(resultMap));

        return resultMap;
    }

    /**
     * Lists of at most five are copied as they are. Longer lists are cut to exactly five entries
     * taken from the start, the middle and the end.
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
        // Example: size 7 gives ceil(3.5)-1 = 3, so indices 0, 1, 3, 5 and 6 are kept. Size 10
        // gives ceil(5.0)-1 = 4, so indices 0, 1, 4, 8 and 9.
        result.add(skillList.get((int) Math.ceil(size / 2.0) - 1));
        result.add(skillList.get(size - 2));
        result.add(skillList.get(size - 1));
        return result;
    }
}
