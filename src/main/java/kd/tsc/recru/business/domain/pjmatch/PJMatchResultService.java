/*
 * Manages AI candidate match results stored in recru_ai_mapcandidate. saveMatchResult turns raw
 * match maps into new rows tied to a session and an AI position, and drops external resumes
 * already stored for that session. The other methods read rows back from a JSON id list under the
 * selectIdList key, by the matchid string that saveMatchResult assigns.
 * updateMatchResultStatus moves the selected rows to a new activity value. All methods are static
 * and create a helper on each call.
 */
package kd.tsc.recru.business.domain.pjmatch;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

public class PJMatchResultService {

    private static final Log log = LogFactory.getLog(PJMatchResultService.class);

    /**
     * 更新选中匹配结果的活动状态
     * @param paramMap 参数列表
     */
    public static void updateMatchResultStatus(Map<String, Object> paramMap) {
        // 更新简历状态
        DynamicObject[] matchResultArray = getMatchCandidateNameListByIdParam(paramMap);
        // Sets activity to 1020L on each selected row; saveMatchResult creates rows with 1010L.
        Optional.ofNullable(matchResultArray).ifPresent(arrays -> Arrays.stream(arrays).forEach(dynamicObject -> {
            dynamicObject.set("activity", 1020L);
        }));
        HRBaseServiceHelper matchResultHelper = HRBaseServiceHelper.create("recru_ai_mapcandidate");
        matchResultHelper.update(matchResultArray);
    }

    /**
     * 获取选中的候选人名字
     * @param paramMap 参数列表
     * @return Map<Long , String> 简历id和名字
     */
    public static Map<Long , String> getMatchCandidateNameList(Map<String, Object> paramMap) {

        DynamicObject[] matchResultArray = getMatchCandidateNameListByIdParam(paramMap);
        // Maps row id to candidatename, and a duplicate id keeps the first name. Returns null, not
        // an empty map, when selectIdList is missing.
        return Optional.ofNullable(matchResultArray).map(arrays ->
            Arrays.stream(arrays).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getString("candidatename"), (v1, v2) -> v1)
        )).orElse(null);
    }

    /**
     * 通过selectIdList 获取recru_ai_mapcandidate的id信息
     * @param paramMap 参数列表
     * @return DynamicObject[]
     */
    private static DynamicObject[] getMatchCandidateNameListByIdParam(Map<String, Object> paramMap) {
        // The value can be any object whose toString is a JSON array of ids; for example,
        // "[101,102]" parses to [101, 102].
        Object selectIdListObj = paramMap.get("selectIdList");
        if (null == selectIdListObj) {
            log.warn("jobInterview selectIdListObj is null");
            return null;
        }
        List<String> selectIdList = JSONObject.parseObject(selectIdListObj.toString(), new TypeReference<List<String>>(){});
        HRBaseServiceHelper matchResultHelper = HRBaseServiceHelper.create("recru_ai_mapcandidate");
        return matchResultHelper.query("id,type,position,candidatename,matchdegree,companyname,positionname,activity,matchid", new QFilter[]{new QFilter("matchid", "in", selectIdList)});
    }

    /**
     * 通过selectIdList获取recru_ai_mapcandidate信息
     * @param paramMap 参数列表
     * @return DynamicObject[]
     */
    public static DynamicObject[] getMatchResultByParamMatchId(Map<String, Object> paramMap) {
        Object selectIdListObj = paramMap.get("selectIdList");
        if (null == selectIdListObj) {
            log.warn("jobInterview selectIdListObj is null");
            return null;
        }
        // Ids are parsed as strings because matchid holds String.valueOf of the id generated in
        // saveMatchResult.
        List<String> selectIdList = JSONObject.parseObject(selectIdListObj.toString(), new TypeReference<List<String>>() {});
        HRBaseServiceHelper matchResultHelper = HRBaseServiceHelper.create("recru_ai_mapcandidate");
        return matchResultHelper.query("id,type,position,candidatename,matchdegree,companyname,positionname,activity,matchid", new QFilter[]{new QFilter("matchid", "in", selectIdList)});
    }


    public static void saveMatchResult(List<Map<String, Object>> resultList, String session, Long aiPositionId) {
        // A null or empty list returns without querying or saving.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }

        HRBaseServiceHelper matchResultHelper = new HRBaseServiceHelper("recru_ai_mapcandidate");
        List<DynamicObject> matchResultList = new ArrayList<>();
        resultList.forEach(map -> {
            // Entries without stdRsmId are skipped entirely and get no generated id.
            if (map.get("stdRsmId") == null){
                return;
            }
            long stdRsmId = Long.parseLong(map.get("stdRsmId").toString());
            DynamicObject dynamicObject = matchResultHelper.generateEmptyDynamicObject();
            long id = ID.genLongId();
            log.info(" saveMatchResult for each by id {}", id);
            // The generated id is written back into the caller's map and stored as matchid, so the
            // caller can later find the row through getMatchResultByParamMatchId.
            map.put("id", String.valueOf(id));
            dynamicObject.set("matchid", String.valueOf(id));
            dynamicObject.set("session", session);
            // Only entries whose map type is "2" get externalresumeid set, so the duplicate check
            // below can match only those rows.
            if ("2".equals(map.get("type"))) {
                dynamicObject.set("externalresumeid", stdRsmId);
            }
            dynamicObject.set("position", aiPositionId);
            dynamicObject.set("matchdegree", map.get("score"));
            dynamicObject.set("reason", map.get("jobDescription"));
            dynamicObject.set("candidatename", map.get("name"));
            dynamicObject.set("email", map.get("email"));
            dynamicObject.set("phone", map.get("phone"));
            // type 1 内部人才 2 外部人才
            if ("1010".equals(map.get("channelType"))){
                dynamicObject.set("type", "2");
            }else {
                dynamicObject.set("type", "1");
            }
            dynamicObject.set("companyname", map.get("companyName"));
            dynamicObject.set("positionname", map.get("positionName"));
            //C : 新增
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", "1");
            // 默认编号用 uuid，避免重复
            dynamicObject.set("number", UUID.randomUUID().toString().replaceAll("-", "").toLowerCase());
            // A missing name is stored as an empty name so the rest of the batch is still saved.
            dynamicObject.set("name", new LocaleString(map.get("name") == null ? "" : map.get("name").toString()));

            dynamicObject.set("activity", 1010L);
            matchResultList.add(dynamicObject);
            // Phone and email are removed from the caller's map after they are stored, so the map
            // the caller keeps no longer carries them.
            map.remove("phone");
            map.remove("email");
        });

        // 过滤掉已经存在的外部人才
        DynamicObject[] dynamicObjects = matchResultHelper.query("type,externalresumeid", new QFilter[]{new QFilter("session", "=", session)});

        // Drops duplicates using this session's existing rows. Any new row whose external resume
        // id equals the positive resume id of an existing type "2" row is removed. For example, an
        // existing resume 500 and new rows for 500 and 600 leave only 600. Duplicates within the
        // new list itself are kept.
        Optional.ofNullable(dynamicObjects).ifPresent(t ->{
            Arrays.stream(dynamicObjects).forEach(dy ->{
                if ("2".equals(dy.getString("type")) && dy.getDynamicObject("externalresumeid")!=null && dy.getLong("externalresumeid.id")>0){
                    long externalResumeId = dy.getLong("externalresumeid.id");

                    // 如果占用的是一个简历库，也有一样的，将相关的删除掉，不允许重复数据存在
                    matchResultList.removeIf(dynamicObject -> dynamicObject.getLong("externalresumeid.id") == externalResumeId);
                }
            } );
        });
        // Saves the remaining rows in one batch call; an empty list is still passed to save.
        matchResultHelper.save(matchResultList.toArray(new DynamicObject[0]));
    }
}
