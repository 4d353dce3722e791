/*
 * Looks up occupation or skill details by source URI for a GPT action, and returns concept ids in
 * place of URIs. "search_occupation_info" queries recru_occupation and "search_skill_info" queries
 * recru_skill, both filtered by the comma-separated "source_uri" input. Each record becomes a map
 * of its conceptid, Chinese label and description, returned as a JSON string under an
 * "..._info_list" key. Any other action gets an empty map.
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
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

/**
 * <div>Description: 查询岗位或技能详情V2</div>
 *
 */
public class SearchInfoActionV2 implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(SearchInfoActionV2.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        LOG.info("SearchInfoActionV2 invokeAction: {}", JSON.toJSONString(map));
        if ("search_occupation_info".equals(action)) {
            String sourceUri = map.getOrDefault("source_uri", "");
            // Splitting on commas with no trimming keeps any spaces in the URIs. A missing key
            // becomes one empty string, which matches no ordinary URI.
            List<String> sourceUriList = Arrays.stream(sourceUri.split(",")).collect(Collectors.toList());
            HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("recru_occupation");
            // conceptid is loaded as well, because the output identifies each record by concept id
            // while the filter still uses source_uri.
            DynamicObject[] occupationDyArr = occupationHelper.query("id,preferred_label_zh,description_zh_tag,source_uri,conceptid",
                    new QFilter[]{new QFilter("source_uri", "in", sourceUriList)});

            // A null result gives an empty map with no list key. An empty array gives "[]" under
            // "occupation_info_list".
            if (occupationDyArr == null) {
                LOG.info("occupationDy is null");
                return Collections.emptyMap();
            }

            List<Map<String, Object>> list = new ArrayList<>(occupationDyArr.length);
            for (DynamicObject occupation : occupationDyArr) {
                Map<String, Object> skillMap = new HashMap<>();
                // The source URI is not included in the output, so callers pass concept ids on to
                // later steps, such as SkillExtractActionV2.
                skillMap.put("occupation_concept_id", occupation.getString("conceptid"));
                skillMap.put("occupation_name", occupation.getString("preferred_label_zh"));
                skillMap.put("occupation_desc", occupation.getString("description_zh_tag"));
                list.add(skillMap);
            }

            Map<String, String> resultMap = new HashMap<>();
            resultMap.put("occupation_info_list", JSON.toJSONString(list));
            LOG.info("search_occupation_info: {}", JSON.toJSONString(resultMap));
            return resultMap;
        } else if ("search_skill_info".equals(action)) {
            String sourceUri = map.getOrDefault("source_uri", "");
            // Same split rules as the occupation branch; the filter below is also on source_uri,
            // not on concept id.
            List<String> sourceUriList = Arrays.stream(sourceUri.split(",")).collect(Collectors.toList());
            HRBaseServiceHelper skillHelper = new HRBaseServiceHelper("recru_skill");
            DynamicObject[] skillDyArr = skillHelper.query("id,preferred_label_zh,description_zh_tag,source_uri,conceptid",
                    new QFilter[]{new QFilter("source_uri", "in", sourceUriList)});

            if (skillDyArr == null) {
                LOG.info("skillDy is null");
                return Collections.emptyMap();
            }

            List<Map<String, Object>> list = new ArrayList<>(skillDyArr.length);
            for (DynamicObject skill : skillDyArr) {
                Map<String, Object> skillMap = new HashMap<>();
                // Results are keyed "skill_concept_id" here and "occupation_concept_id" in the
                // other branch, so the two shapes stay distinct.
                skillMap.put("skill_concept_id", skill.getString("conceptid"));
                skillMap.put("skill_name", skill.getString("preferred_label_zh"));
                skillMap.put("skill_desc", skill.getString("description_zh_tag"));
                list.add(skillMap);
            }

            Map<String, String> resultMap = new HashMap<>();
            // Serialized as one JSON string because the map values are strings; order follows the
            // query result.
            resultMap.put("skill_info_list", JSON.toJSONString(list));
            LOG.info("search_skill_info: {}", JSON.toJSONString(resultMap));
            return resultMap;
        }

        return Collections.emptyMap();
    }
}
