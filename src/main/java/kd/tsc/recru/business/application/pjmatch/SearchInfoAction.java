/*
 * Looks up occupation or skill details for a list of source URIs, for use as a GPT action. The
 * action name chooses the table: "search_occupation_info" queries recru_occupation and
 * "search_skill_info" queries recru_skill. Each matching record becomes a map of its URI, Chinese
 * label and description. The list is returned as a JSON string under an "..._info_list" key, and
 * an unrecognised action gets an empty map.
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
 * <div>Description: 查询岗位或技能详情</div>
 *
 */
public class SearchInfoAction implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(SearchInfoAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        if ("search_occupation_info".equals(action)) {
            String sourceUri = map.getOrDefault("source_uri", "");
            // The input is split on commas with no trimming: "a, b" gives "a" and " b". A missing
            // key gives a list holding one empty string.
            List<String> sourceUriList = Arrays.stream(sourceUri.split(",")).collect(Collectors.toList());
            HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("recru_occupation");
            // The "in" filter matches any of the URIs. Result order follows the query, not the
            // input list, and URIs with no record are simply absent.
            DynamicObject[] occupationDyArr = occupationHelper.query("id,preferred_label_zh,description_zh_tag,source_uri",
                    new QFilter[]{new QFilter("source_uri", "in", sourceUriList)});

            // A null result returns an empty map with no "occupation_info_list" key. An empty
            // array instead yields the key with "[]".
            if (occupationDyArr == null) {
                LOG.info("occupationDy is null");
                return Collections.emptyMap();
            }

            List<Map<String, Object>> list = new ArrayList<>(occupationDyArr.length);
            for (DynamicObject occupation : occupationDyArr) {
                Map<String, Object> skillMap = new HashMap<>();
                skillMap.put("occupation_source_uri", occupation.getString("source_uri"));
                skillMap.put("occupation_name", occupation.getString("preferred_label_zh"));
                skillMap.put("occupation_desc", occupation.getString("description_zh_tag"));
                list.add(skillMap);
            }

            Map<String, String> resultMap = new HashMap<>();
            // The list is serialized to JSON because the returned map can only hold string values.
            resultMap.put("occupation_info_list", JSON.toJSONString(list));
            LOG.info("search_occupation_info: {}", JSON.toJSONString(resultMap));
            return resultMap;
        } else if ("search_skill_info".equals(action)) {
            String sourceUri = map.getOrDefault("source_uri", "");
            // Split the same way as the occupation branch, with the same handling of spaces and a
            // missing key.
            List<String> sourceUriList = Arrays.stream(sourceUri.split(",")).collect(Collectors.toList());
            HRBaseServiceHelper skillHelper = new HRBaseServiceHelper("recru_skill");
            DynamicObject[] skillDyArr = skillHelper.query("id,preferred_label_zh,description_zh_tag,source_uri",
                    new QFilter[]{new QFilter("source_uri", "in", sourceUriList)});

            if (skillDyArr == null) {
                LOG.info("skillDy is null");
                return Collections.emptyMap();
            }

            List<Map<String, Object>> list = new ArrayList<>(skillDyArr.length);
            for (DynamicObject skill : skillDyArr) {
                Map<String, Object> skillMap = new HashMap<>();
                // Keys carry a "skill_" prefix where the occupation branch uses "occupation_", so
                // callers can tell the two result shapes apart.
                skillMap.put("skill_source_uri", skill.getString("source_uri"));
                skillMap.put("skill_name", skill.getString("preferred_label_zh"));
                skillMap.put("skill_desc", skill.getString("description_zh_tag"));
                list.add(skillMap);
            }

            Map<String, String> resultMap = new HashMap<>();
            // Null from the query returns an empty map above; otherwise the key is always present,
            // holding "[]" when nothing matched.
            resultMap.put("skill_info_list", JSON.toJSONString(list));
            LOG.info("search_skill_info: {}", JSON.toJSONString(resultMap));
            return resultMap;
        }

        return Collections.emptyMap();
    }
}
