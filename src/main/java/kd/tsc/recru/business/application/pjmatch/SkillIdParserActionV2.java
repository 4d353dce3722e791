/*
 * Resolves skill identifiers passed to a GPT action into concept ids, names and descriptions.
 * invokeAction unions the businessId values that getSourceUri extracts from the name and alias
 * payloads, and checks them against recru_occ_skill_relation, narrowed to one occupation when one
 * is given. It fetches the matching skills through TalentJobMatchService and returns them as JSON
 * under skill_info_list. Each entry is keyed by the skill's conceptid, not its source_uri. Calls
 * share no state besides the logger.
 */
package kd.tsc.recru.business.application.pjmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.domain.pjmatch.TalentJobMatchService;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

/**
 * 该方法主要用于根据技能的sourceuri获取技能相关信息（含conceptid）
 */
public class SkillIdParserActionV2 implements IGPTAction {
    private static final Log LOG = LogFactory.getLog(SkillIdParserActionV2.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        // Absent keys become empty strings, which getSourceUri turns into an empty set.
        LOG.info("SkillIdParserActionV2 invokeAction map:{}", JSON.toJSONString(map));
        // 获取多个字段（结构体）
        String skillCnResult = map.getOrDefault("skill_cn_result", "");
        String skillAliasResult = map.getOrDefault("skill_alias_result", "");
        LOG.info("skillCnResult:{}, skillAliasResult:{}", skillCnResult, skillAliasResult);
        String occupationSourceUri = map.getOrDefault("occupation_source_id", "");
        LOG.info("occupationSourceUri:{}", occupationSourceUri);

        // 解析JSON内容
        Set<String> cnSourceUris = getSourceUri(skillCnResult);
        Set<String> aliasSourceUris = getSourceUri(skillAliasResult);
        LOG.info("cnSourceUriIds:{}, aliasSourceUris:{}", cnSourceUris, aliasSourceUris);
        // A single set holds identifiers from both payloads, so an id in both, such as "a", is
        // looked up once.
        Set<String> skillSourceUriSet = new HashSet<>();
        Optional.ofNullable(getSourceUri(skillCnResult)).ifPresent(skillSourceUriSet::addAll);
        Optional.ofNullable(getSourceUri(skillAliasResult)).ifPresent(skillSourceUriSet::addAll);
        LOG.info("skillSourceUriSet:{}", skillSourceUriSet);

        // 查询技能ID是否存在对应技能库
        HRBaseServiceHelper occSkillRelationHelper = new HRBaseServiceHelper("recru_occ_skill_relation");
        QFilter qFilter = new QFilter("skill_source_uri", "in", skillSourceUriSet);
        // Adding the occupation condition restricts matches to that occupation's skills; without
        // it, every occupation linked to a given skill contributes a row.
        if (HRStringUtils.isNotBlank(occupationSourceUri)) {
            // 有该条件，则表明该职位下至少有1个技能在该范围内
            QFilter occupationSourceUriFilter = new QFilter("occupation_source_uri", "=", occupationSourceUri);
            qFilter.and(occupationSourceUriFilter);
        }
        DynamicObject[] occSkillRelationDys = occSkillRelationHelper.query("skill,occupation_source_uri,skill_source_uri", new QFilter[] {qFilter});
        // No matching rows yields an empty map lacking the skill_info_list key entirely.
        if (occSkillRelationDys == null || occSkillRelationDys.length == 0) {
            LOG.info("occSkillRelationDys is null");
            return Collections.emptyMap();
        }
        // Duplicates from multiple occupations are dropped, e.g. rows (o1, a) and (o2, a) become
        // [a].
        List<String> skillSourceUriList = Arrays.stream(occSkillRelationDys)
                .map(p -> p.getString("skill_source_uri"))
                .distinct()
                .collect(Collectors.toList());
        TalentJobMatchService talentJobMatchService = new TalentJobMatchService();
        DynamicObject[] filterSkillDys = talentJobMatchService.getSkillDys(skillSourceUriList);
        List<Map<String, Object>> list = new ArrayList<>(filterSkillDys.length);
        // The output maps carry skill_concept_id from conceptid plus skill_name and skill_desc
        // from preferred_label_zh and description_zh_tag, ordered as getSkillDys returns the
        // records.
        for(DynamicObject skillDy : filterSkillDys){
            Map<String, Object> skillMap = new HashMap<>();
            skillMap.put("skill_concept_id", skillDy.getString("conceptid"));
            skillMap.put("skill_name", skillDy.getString("preferred_label_zh"));
            skillMap.put("skill_desc", skillDy.getString("description_zh_tag"));
            list.add(skillMap);
        }
        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("skill_info_list", JSON.toJSONString(list));
        LOG.info("SkillIdParserAction: {}", JSON.toJSONString(resultMap));
        return resultMap;
    }

    /**
     * The payload is a JSON string literal wrapping an array of arrays, whose elements are
     * themselves JSON object strings. Parsing therefore happens three times: unwrap, read the
     * arrays, then read each object for businessId. E.g. content unwrapping to
     * [["{\"businessId\":\"x\"}"],["{\"businessId\":\"y\"}","{\"businessId\":\"x\"}"]] gives {x,
     * y}. Malformed text makes fastjson throw, and the exception reaches invokeAction.
     */
    private Set<String> getSourceUri(String skillIdsJson) {
        if (skillIdsJson == null || skillIdsJson.isEmpty()) {
            LOG.info("getSourceUri is null");
            return Collections.emptySet();
        }
        String innerJson = (String) JSON.parseObject(skillIdsJson, String.class);
        JSONArray outerArray = JSON.parseArray(innerJson);
        Set<String> sourceUriSet = new HashSet<>();
        for (int i = 0; i < outerArray.size(); i++) {
            JSONArray innerArray = outerArray.getJSONArray(i);
            for (int j = 0; j < innerArray.size(); j++) {
                String objectStr = innerArray.getString(j);
                JSONObject obj = JSON.parseObject(objectStr);
                String sourceUri = obj.getString("businessId");
                sourceUriSet.add(sourceUri);
            }
        }
        return sourceUriSet;
    }
}
