/*
 * Turns the skill identifiers handed to a GPT action into skill names and descriptions.
 * invokeAction takes two double-encoded JSON payloads from the input map and has getSourceUri pull
 * the businessId values out of each. It merges them into one set and keeps only those found in the
 * recru_occ_skill_relation table, optionally for a single occupation. It then loads the skill
 * records through TalentJobMatchService and returns them as a JSON array string under
 * skill_info_list. Each call is self-contained, with no shared state beyond the logger.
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
 * 该方法主要用于根据技能的sourceuri获取技能相关信息
 */
public class SkillIdParserAction implements IGPTAction {
    private static final Log LOG = LogFactory.getLog(SkillIdParserAction.class);

    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        // Missing keys fall back to empty strings, so getSourceUri returns an empty set instead of
        // failing on an absent payload.
        LOG.info("invokeAction map:{}", JSON.toJSONString(map));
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
        // Merging both payloads into one set means an identifier that appears in both the name and
        // alias results, e.g. "a" in each, is queried only once.
        Set<String> skillSourceUriSet = new HashSet<>();
        Optional.ofNullable(getSourceUri(skillCnResult)).ifPresent(skillSourceUriSet::addAll);
        Optional.ofNullable(getSourceUri(skillAliasResult)).ifPresent(skillSourceUriSet::addAll);
        LOG.info("skillSourceUriSet:{}", skillSourceUriSet);

        // 查询技能ID是否存在对应技能库
        HRBaseServiceHelper occSkillRelationHelper = new HRBaseServiceHelper("recru_occ_skill_relation");
        QFilter qFilter = new QFilter("skill_source_uri", "in", skillSourceUriSet);
        // Without an occupation the filter matches the identifiers across every occupation, so one
        // skill can come back in several relation rows.
        if (HRStringUtils.isNotBlank(occupationSourceUri)) {
            // 有该条件，则表明该职位下至少有1个技能在该范围内
            QFilter occupationSourceUriFilter = new QFilter("occupation_source_uri", "=", occupationSourceUri);
            qFilter.and(occupationSourceUriFilter);
        }
        DynamicObject[] occSkillRelationDys = occSkillRelationHelper.query("skill,occupation_source_uri,skill_source_uri", new QFilter[] {qFilter});
        // When nothing matches, the method returns an empty map with no skill_info_list key, not
        // an empty JSON array.
        if (occSkillRelationDys == null || occSkillRelationDys.length == 0) {
            LOG.info("occSkillRelationDys is null");
            return Collections.emptyMap();
        }
        // Repeats from several occupation rows collapse here, e.g. rows (o1, a) and (o2, a) give
        // just [a].
        List<String> skillSourceUriList = Arrays.stream(occSkillRelationDys)
                .map(p -> p.getString("skill_source_uri"))
                .distinct()
                .collect(Collectors.toList());
        TalentJobMatchService talentJobMatchService = new TalentJobMatchService();
        DynamicObject[] filterSkillDys = talentJobMatchService.getSkillDys(skillSourceUriList);
        List<Map<String, Object>> list = new ArrayList<>(filterSkillDys.length);
        // Each skill record becomes a map of skill_source_uri, skill_name and skill_desc, read
        // from source_uri, preferred_label_zh and description_zh_tag, in the order getSkillDys
        // returns them.
        for(DynamicObject skillDy : filterSkillDys){
            Map<String, Object> skillMap = new HashMap<>();
            skillMap.put("skill_source_uri", skillDy.getString("source_uri"));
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
     * Expects JSON text whose value is itself a string. The first parse unwraps that string, the
     * second reads it as an array of arrays, and each element is again a JSON object string. E.g.
     * text unwrapping to
     * [["{\"businessId\":\"a\"}","{\"businessId\":\"b\"}"],["{\"businessId\":\"a\"}"]] yields {a,
     * b}. Text that fastjson cannot parse throws out to invokeAction.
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
