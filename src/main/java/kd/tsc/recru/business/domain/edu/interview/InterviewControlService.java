/*
 * Builds the list of enabled interview configuration options, grouped by configuration type, for
 * the caller to display. It reads every enabled config ordered by number, looks up each one's type
 * record to get the type name, and uses that name as the group key. The groups are then ordered by
 * a fixed label list, and only the last group's items are reordered by a second fixed list. Each
 * group is a map with a "des" label and an "items" list of number/name maps.
 */
package kd.tsc.recru.business.domain.edu.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class InterviewControlService {
    private static final Log LOG = LogFactory.getLog(InterviewControlService.class);

    /**
     * 获取面试配置
     */
    public List<Map<String, Object>> getConfig() {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // 获取启用的AI面试配置
        HRBaseServiceHelper configServiceHelper = new HRBaseServiceHelper("recru_edu_intvconfig");
        HRBaseServiceHelper intvCfgTypeServiceHelper = new HRBaseServiceHelper("recru_edu_intvcfgtype");
        DynamicObject[] configDys = configServiceHelper.query("id,number,name,intvconfigtype.name",
                new QFilter[]{new QFilter("enable", QCP.equals, "1")}, "number");

        // 将面试配置按照配置类型进行分组
        Map<String, Map<String, Object>> groupConfig = new HashMap<>(16);
        for (DynamicObject configDy : configDys) {
            // Each config costs a separate type query by id. Two type records with the same name
            // merge into one group, because the name is the key.
            DynamicObject intvCfgTypeDy = intvCfgTypeServiceHelper.queryOne("id,name", configDy.get("intvconfigtype.id"));
            String intvConfigType = intvCfgTypeDy.getString("name");
            if (!groupConfig.containsKey(intvConfigType)) {
                Map<String, Object> group = new HashMap<>(16);
                group.put("des", intvConfigType);
                group.put("items", new ArrayList<>());
                groupConfig.put(intvConfigType, group);
            }
            // The cast holds because every group is created above with an ArrayList under "items".
            List<Map<String, Object>> configs = (List<Map<String, Object>>) groupConfig.get(intvConfigType).get("items");
            Map<String, Object> config = new HashMap<>(16);
            config.put("number", configDy.getString("number"));
            config.put("name", configDy.getString("name"));
            configs.add(config);
        }

        // 对Config排序，并将多级放置到数组中
        List<String> orderDes = Arrays.asList("面试难度", "面试轮次", "面试风格");
        // Groups are ranked by their label's position in orderDes, and an unlisted label ranks at
        // Integer.MAX_VALUE. For example, labels at positions 2 and 0 plus one unlisted label come
        // out as position 0, then 2, then the unlisted one.
        List<Map<String, Object>> sortedDesList = groupConfig.values().stream()
                .sorted(Comparator.comparing(m -> {
                    String des = (String) m.get("des");
                    int i = orderDes.indexOf(des);
                    return i == -1 ? Integer.MAX_VALUE : i;
                })).collect(Collectors.toList());

        List<String> orderItem = Arrays.asList("产品导向", "客户导向", "数据导向");
        // Only the group that sorts last has its items reordered. With no enabled configs the list
        // is empty and the empty result is returned.
        if (sortedDesList.isEmpty()) {
            return result;
        }
        Map<String, Object> last = sortedDesList.get(sortedDesList.size() - 1);
        List<Map<String, Object>> item = (List<Map<String, Object>>) last.get("items");
        List<Map<String, Object>> sortedItemList = item.stream()
                .sorted(Comparator.comparing(m -> {
                    String name = (String) m.get("name");
                    int i = orderItem.indexOf(name);
                    return i == -1 ? Integer.MAX_VALUE : i;
                })).collect(Collectors.toList());
        // The sorted list replaces the old one in the same group map, so result, which holds that
        // map, sees the new order.
        last.put("items", sortedItemList);

        result.addAll(sortedDesList);


        LOG.info("config type:{}", groupConfig.keySet());
        return result;
    }



}
