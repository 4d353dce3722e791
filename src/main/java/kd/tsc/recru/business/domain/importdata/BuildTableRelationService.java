/*
 * Links occupation–skill relation rows that have no occupation yet to the standard occupation and
 * skill records. The link is made by matching each row's stored source URIs against the source_uri
 * of those records. The single public method loads the unlinked rows and then builds one lookup
 * map per target table. It writes the rows back in batches and returns a running list of progress
 * and warning messages. Any early return still hands back the messages collected so far.
 */
package kd.tsc.recru.business.domain.importdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

/**
 * Stateless service; each call to buildTableRelation reads and writes the tables afresh and keeps
 * nothing between calls.
 */
public class BuildTableRelationService {

    private static final String SOURCE_URI = "source_uri";

    private static final String ID = "id";

    /**
     * Default number of rows per update call, used when the "updateBatchSize" config value is
     * empty.
     */
    private static final int BATCH_SIZE = 2000;

    /**
     * Returns human-readable messages in the order events happened, not an error code; callers
     * must read the list to tell success from an early stop.
     */
    public List<String> buildTableRelation() {

        List<String> messageMap = new ArrayList<>(10);

        HRBaseServiceHelper osrServiceHelper = new HRBaseServiceHelper("recru_occ_skill_relation");

        // An occupation id of 0 marks a relation that has not been linked yet, so rows already
        // linked are never reprocessed.
        QFilter qFilter = new QFilter("occupation", "=", 0L);

        // 查询occ_skill_relation表中尚未关联职位的职位技能关系数据
        DynamicObject[] relationsDyn = osrServiceHelper.query("id,number,skill,skill_source_uri,occupation,occupation_source_uri", new QFilter[]{qFilter});
        // Nothing to link is reported as a message rather than an exception.
        if (relationsDyn == null || relationsDyn.length <= 0) {
            messageMap.add("没有需要更新的职位技能映射数据！");
            return messageMap;
        }
        // 再查询 职位 表 和 技能表中的源数据
        DynamicObjectCollection occDynColl =
                QueryServiceHelper.query("recru_occupation", "id, source_uri", null);
        if (occDynColl.size() == 0) {
            messageMap.add("没有标准职位数据");
            return messageMap;
        }
        // Records with an empty source_uri are dropped because they cannot be matched; if two
        // records share a URI, the merge function keeps the first one seen.
        Map<String, Long> occMap = occDynColl.stream()
                .filter(occ -> StringUtils.isNotEmpty(occ.getString(SOURCE_URI)))
                .collect(Collectors.toMap(occ -> occ.getString(SOURCE_URI), occ -> occ.getLong(ID), (v1, v2) -> v1));
        messageMap.add("标准职位数量：" + occMap.size());


        DynamicObjectCollection skillDynColl =
                QueryServiceHelper.query("recru_skill", "id, source_uri", null);
        if (skillDynColl.size() == 0) {
            messageMap.add("没有标准技能数据");
            return messageMap;
        }
        Map<String, Long> skillMap = skillDynColl.stream()
                .filter(skill -> StringUtils.isNotEmpty(skill.getString(SOURCE_URI)))
                .collect(Collectors.toMap(skill -> skill.getString(SOURCE_URI), skill -> skill.getLong(ID), (v1, v2) -> v1));
        messageMap.add("标准技能数量：" + skillMap.size());


        messageMap.add("预计更新总条数：" + relationsDyn.length);
        // A non-empty config value replaces the default; Integer.parseInt throws
        // NumberFormatException if it is not a plain integer.
        String updateBatchSizeStr = CommonUtils.getValueByConfigNum("updateBatchSize");

        int batchSize = BATCH_SIZE;
        if(StringUtils.isNotEmpty(updateBatchSizeStr)){
            batchSize = Integer.parseInt(updateBatchSizeStr);
        }

        List<DynamicObject> updateDynList = new ArrayList<>(batchSize);
        for (DynamicObject osc : relationsDyn) {
            // 职位或技能的URI为空时不处理
            String skillUri = osc.getString("skill_source_uri");
            String occUri = osc.getString("occupation_source_uri");
            // Rows missing either URI are reported by their number and left out of the update
            // entirely.
            if (StringUtils.isEmpty(skillUri) || StringUtils.isEmpty(occUri)) {
                messageMap.add("映射表中编码为【" + osc.getString("number") + "】的职位或技能的URI为空！");
                continue;
            }
            // A URI with no matching record makes Map.get return null, and that null is what gets
            // set on the row.
            osc.set("occupation", occMap.get(occUri));
            osc.set("skill", skillMap.get(skillUri));

            updateDynList.add(osc);

            // With 4500 rows and a batch size of 2000, this flushes at rows 2000 and 4000, leaving
            // 500 for the final update below.
            if (updateDynList.size() >= batchSize) {
                osrServiceHelper.update( updateDynList.toArray(new DynamicObject[0]) );
                messageMap.add("批量更新成功"+ updateDynList.size() +"条数据!");
                // Clearing the list after each flush lets the same list be reused, so each row is
                // written once.
                updateDynList.clear();
            }
        }


        // 处理 最后一次 剩余的数据
        if( updateDynList.size() > 0){
            osrServiceHelper.update( updateDynList.toArray(new DynamicObject[0]) );
            messageMap.add("最后一次批量更新成功，更新数量为：" + updateDynList.size());
        }

        return messageMap;
    }

}
