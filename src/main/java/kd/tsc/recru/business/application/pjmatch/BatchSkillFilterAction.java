/*
 * Flattens a batch of skill matches. The "matched_skills" entry holds a JSON array of strings,
 * each of which is itself a JSON array of objects. All those objects are joined into one JSON
 * array and returned under the same key.
 */
package kd.tsc.recru.business.application.pjmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <div>Description: 批量处理</div>
 *
 */
public class BatchSkillFilterAction implements IGPTAction {

    private static final Log LOG = LogFactory.getLog(BatchSkillFilterAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> map) {
        LOG.info("BatchSkillFilterAction invokeAction map:{}", JSON.toJSONString(map));
        String matchedSkills = map.getOrDefault("matched_skills", "");
        List<String> stringList = JSON.parseArray(matchedSkills, String.class);
        // Example: ["[{a:1}]","[{b:2},{c:3}]"] becomes [{a:1},{b:2},{c:3}]; the inner lists are
        // concatenated in input order.
        List<Map<String, Object>> result = stringList.stream()
                .map(jsonString -> JSON.parseObject(jsonString, new TypeReference<List<Map<String, Object>>>() {
                    }, new Feature[0])
                )
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        Map<String, String> resultMap = new HashMap<>();
        // Values of the returned map are strings, so the merged list is serialized back to JSON.
        resultMap.put("matched_skills", JSON.toJSONString(result));
        LOG.info("SkillIdParserAction: {}", JSON.toJSONString(resultMap));
        return resultMap;
    }
}
