/*
 * Looks up occupation and skill records in the recru tables, starts AI workflow sessions that
 * extract skills from text, and stores the skills those workflows send back. extractSkill fans
 * each input item out to extractSkillsByTalentInfo on a shared thread pool. Each workflow call
 * first opens a GAI session, then sends one chat message carrying that session id. The workflow
 * reports back through the IMatchService callback named in the request; handleCallback and
 * handleExtractSkillsByTalentInfoCallback map its skill concept ids to skill ids and save new
 * rows. Apart from the static pool, the only shared state is the talent_position_match app cache,
 * where invokeSkillExtractionWorkflow marks each pending child task.
 */
package kd.tsc.recru.business.domain.pjmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.chat.OrchestrationApp;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRMServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.UniqueIdUtil;

/**
 * Holds no per-instance state, only static fields, so the callbacks can create a fresh instance
 * for lookups and get the same results as through this one.
 */
public class TalentJobMatchService {
    private static final Log LOG = LogFactory.getLog(TalentJobMatchService.class);

    /**
     * Static pool shared by every instance and used only by extractSkill, so concurrent extraction
     * requests from all callers compete for the same threads.
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("TalentJobMatchExecutorService", 8, 20);



    /**
     * Finds the occupation whose source_uri equals the argument. It returns 0 when no row matches,
     * so callers must treat 0 as "not found" rather than as a real id.
     */
    public long getOccupationId(String occupationSourceUri){
        HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("recru_occupation");
        DynamicObject occupationDy = occupationHelper.queryOne("id,source_uri", new QFilter[]{new QFilter("source_uri", "=", occupationSourceUri)});
        if(occupationDy == null){
            LOG.info("occupationDy is null");
            return 0l;
        }
        Long occupationId = occupationDy.getLong("id");
        LOG.info("occupationId: {}", occupationId);
        return occupationId;
    }

    /**
     * Loads the skill links of one occupation, matched on occupation_source_uri. Only the four
     * listed fields are filled in on the returned objects.
     */
    public DynamicObject[] getOccSkillRelationDys(String occupationSourceUri){
        HRBaseServiceHelper occSkillRelationHelper = new HRBaseServiceHelper("recru_occ_skill_relation");
        DynamicObject[] occSkillRelationDys =  occSkillRelationHelper.query("skill,relation_type,occupation_source_uri,skill_source_uri",
                new QFilter[]{
                        new QFilter("occupation_source_uri", "=", occupationSourceUri),
                });
        return occSkillRelationDys;
    }

    /**
     * Bulk-loads skills whose conceptid is in the list. The id and conceptid fields fetched here
     * are what both callbacks use to build their concept-id-to-id maps.
     */
    public DynamicObject[] getSkillDysByConceptId(List<String> skillConceptIdList){
        HRBaseServiceHelper skillHelper = new HRBaseServiceHelper("recru_skill");
        DynamicObject[] skillDys = skillHelper.query("id,preferred_label_zh,type,source_uri,description_zh_tag,conceptid",
                new QFilter[]{
                        new QFilter("conceptid", "in", skillConceptIdList),
                });
        return skillDys;
    }

    /**
     * Same field set as getSkillDysByConceptId, but matched on source_uri instead of conceptid.
     */
    public DynamicObject[] getSkillDys(List<String> skillSourceUriList){
        HRBaseServiceHelper skillHelper = new HRBaseServiceHelper("recru_skill");
        DynamicObject[] skillDys = skillHelper.query("id,preferred_label_zh,type,source_uri,description_zh_tag,conceptid",
                new QFilter[]{
                        new QFilter("source_uri", "in", skillSourceUriList),
                });
        return skillDys;
    }

    /*
    * 调用工作流技能萃取
    * @param input 输入
    * @param inputParams 输入参数，必须要有child_task_id
    * */
    public void invokeSkillExtractionWorkflow(String input, Map<String, Object> inputParams){
        LOG.info("input: {}, inputParams: {}", input, JSON.toJSONString(inputParams));
        // Both the assistant number and the flow number come from configuration on every call, so
        // a config change takes effect on the next call without a restart.
        String talentJobMatchSkillAssistantNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillAssistantNum");
        Long assistantId = OrchestrationApp.getAssistantByNumber(talentJobMatchSkillAssistantNum);
        LOG.info("assistantId: {}", assistantId);
        String talentJobMatchSkillFlowNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillFlowNum");
        String skillId = OrchestrationApp.getFlowIdByNumber(talentJobMatchSkillFlowNum);
        LOG.info("skillId: {}", skillId);
        // Tells the workflow where to deliver its result. Here the target is
        // skillFetcherResultCallBack on IMatchService in the tsc cloud, recru app.
        Map<String, Object> callbackInfo = new HashMap<>();
        callbackInfo.put("cloudId", "tsc");
        callbackInfo.put("appId", "recru");
        callbackInfo.put("serviceName", "IMatchService");
        callbackInfo.put("methodName", "skillFetcherResultCallBack");
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("assistantId", assistantId);
        requestMap.put("callbackInfo", callbackInfo);
        LOG.info("requestMap: {}", JSON.toJSONString(requestMap));
        //inputParams 中必须有child_task_id
        String  childTaskId = String.valueOf(inputParams.get("child_task_id"));
        //用职位与人才匹配分析缓存记录这个异步调用
        IAppCache matchCache = AppCache.get("talent_position_match");
        // Marks the child task as pending with "B" before the session is opened, so the marker
        // exists even if the remote calls that follow fail. If child_task_id is absent,
        // String.valueOf turns the null into the key "null".
        matchCache.put(String.valueOf(childTaskId), "B");

        //开启一个新会话
        Object newSessionResultStr = HRMServiceHelper.invokeBizService(
                "ai",
                "gai",
                "GaiService",
                "newSession",
                JSON.toJSONString(requestMap));
        LOG.info("newSessionResultStr: {}", JSON.toJSONString(newSessionResultStr));
        // Expects the newSession response to be JSON of the form {"data":{"sessionId":...}}. Any
        // other shape makes the casts or the get on data fail with an exception.
        JSONObject jsonObject = (JSONObject) JSON.parse(String.valueOf(newSessionResultStr));
        JSONObject dataObject= (JSONObject)jsonObject.get("data");
        String sessionId = (String) dataObject.get("sessionId");

        //调用工作流萃取技能
        Map<String, Object> message = new HashMap<>();
        // The skillId sent here is the workflow flow id looked up above, not a recru skill id. The
        // whole inputParams map, including child_task_id, travels with the message so the callback
        // can identify the task.
        message.put("skillId", skillId);
        message.put("skillType", "process");
        message.put("inputParams", inputParams);
        message.put("query", input);
        Map<String, Object> chatRequestMap = new HashMap<>();
        chatRequestMap.put("sessionId", sessionId);
        chatRequestMap.put("message", message);
        // The chat result is only logged. The extracted skills arrive later through the callback
        // registered with the session.
        Object chatResultStr = HRMServiceHelper.invokeBizService(
                "ai",
                "gai",
                "GaiService",
                "chat",
                JSON.toJSONString(chatRequestMap));
        LOG.info("chatResultStr: {}", JSON.toJSONString(chatResultStr));
    }

    /*
    * 技能抽取
    * @param [inputParams] 技能抽取的文本与任务id列表，original_job_title 作为输入
    * [{"input": "招聘人员岗位职责: \n\n1. 负责公司内部各部门人员招聘工作；  \n\n2. 为集团公司及各下属业务单元招聘储备人才；  \n\n3. 完成部门职位需求分析和发布；\n\n4. 完成风险评估显性化和测评材料的初评；  \n\n5. 管理社招候选人，包括候选人录用通知书发放和offer跟进；\n\n6. 申请管理人才收集、推荐、安置和成长追踪；  \n\n7. 完成各类招聘数据统计及分析工作。", "original_job_title": "招聘人员/招聘人员", "child_task_id": "1689132533657796608"}]
    *
    */
    public void extractSkill(List<Map<String, String>> inputParams){
        // 如果 inputParams 为空则直接返回
        if (inputParams == null || inputParams.isEmpty()) {
            // A null or empty list starts no tasks and touches no state.
            return;
        }

        // 用于保存每个异步操作的Future引用
        List<CompletableFuture<Void>> tasks = inputParams.stream()
                .map(param -> {
                    // 对于每个输入参数，我们使用 CompletableFuture.runAsync 来创建一个异步任务
                    return CompletableFuture.runAsync(() -> {
                        // 获取输入参数中的原始工作标题
                        String originalJobTitle = param.get("original_job_title");
                        // Each task catches its own exception, so one failing item is logged and
                        // does not affect the others.
                        try {
                            // 调用 extractSkillsByTalentInfo 方法进行技能抽取
                            extractSkillsByTalentInfo(originalJobTitle, param);
                        } catch (Exception e) {
                            // 捕捉并记录异常
                            LOG.warn("extractSkill error: ", e);
                        }
                    }, EXECUTOR_SERVICE); // 使用自定义的 Executor
                })
                .collect(Collectors.toList());
    }


    /* 调用工作流技能萃取
    * @param input 输入
    * @param inputParams 输入参数
    * */
    public void extractSkillsByTalentInfo(String input, Map<String, String> inputParams){
        // Follows the same two-step protocol as invokeSkillExtractionWorkflow but writes no cache
        // marker. Its callback target is the IMatchService method extractSkillsByTalentInfo.
        LOG.info("input: {}, inputParams: {}", input, JSON.toJSONString(inputParams));
        String talentJobMatchSkillAssistantNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillAssistantNum");
        Long assistantId = OrchestrationApp.getAssistantByNumber(talentJobMatchSkillAssistantNum);
        LOG.info("assistantId: {}", assistantId);
        String talentJobMatchSkillFlowNum = CommonUtils.getValueByConfigNum("TalentJobMatchSkillFlowNum");
        String skillId = OrchestrationApp.getFlowIdByNumber(talentJobMatchSkillFlowNum);
        LOG.info("skillId: {}", skillId);
        Map<String, Object> callbackInfo = new HashMap<>();
        callbackInfo.put("cloudId", "tsc");
        callbackInfo.put("appId", "recru");
        callbackInfo.put("serviceName", "IMatchService");
        // This method name decides which IMatchService entry point receives the workflow result
        // for talent-based extraction.
        callbackInfo.put("methodName", "extractSkillsByTalentInfo");
        Map<String, Object> requestMap = new HashMap<>();
        requestMap.put("assistantId", assistantId);
        requestMap.put("callbackInfo", callbackInfo);
        LOG.info("requestMap: {}", JSON.toJSONString(requestMap));
        //开启一个新会话
        Object newSessionResultStr = HRMServiceHelper.invokeBizService(
                "ai",
                "gai",
                "GaiService",
                "newSession",
                JSON.toJSONString(requestMap));
        LOG.info("newSessionResultStr: {}", JSON.toJSONString(newSessionResultStr));
        JSONObject jsonObject = (JSONObject) JSON.parse(String.valueOf(newSessionResultStr));
        JSONObject dataObject= (JSONObject)jsonObject.get("data");
        String sessionId = (String) dataObject.get("sessionId");

        //调用工作流萃取技能
        Map<String, Object> message = new HashMap<>();
        message.put("skillId", skillId);
        message.put("skillType", "process");
        message.put("inputParams", inputParams);
        message.put("query", input);
        Map<String, Object> chatRequestMap = new HashMap<>();
        chatRequestMap.put("sessionId", sessionId);
        chatRequestMap.put("message", message);
        Object chatResultStr = HRMServiceHelper.invokeBizService(
                "ai",
                "gai",
                "GaiService",
                "chat",
                JSON.toJSONString(chatRequestMap));
        LOG.info("extractSkillsByTalentInfo chatResultStr: {}", JSON.toJSONString(chatResultStr));
    }


    /**
     * Processes the occupation-side workflow result. It first closes the child task, then runs its
     * guard checks, then inserts one recru_custom_occ_profile row for each entry of skillArray.
     */
    public void handleCallback(JSONArray skillArray, String occupationConceptId,String occRequirementId,
                               String mainTaskId, String childTaskId){
        HRBaseServiceHelper matchChildTaskHelper = new HRBaseServiceHelper("recru_match_child_task");

        if(HRStringUtils.isNotBlank(childTaskId)){
            // Reads the child task by primary key, so childTaskId must be a numeric string; a
            // non-numeric value throws NumberFormatException.
            DynamicObject childTask = matchChildTaskHelper.queryOne("child_task_status", Long.parseLong(childTaskId));
            if(childTask != null){
                LOG.info("childTask is not null");
                //子任务状态置为C
                childTask.set("child_task_status", "C");
                // The child task is set to "C" before any other check, so it is closed even when
                // the skill array turns out to be empty or below the threshold.
                matchChildTaskHelper.saveOne(childTask);
            }
        }
        // An empty result ends here, after the child task was already closed, and nothing is
        // saved.
        if(skillArray == null || skillArray.isEmpty()){
            LOG.info("skillArray is null");
            return;
        }
        //技能数量不超过这个阈值时不入库
        String matchLabelNumThresholdStr = CommonUtils.getValueByConfigNum("matchLabelNumThreshold");
        // When the config value is blank, the threshold check is skipped and any non-empty array
        // goes on to be saved.
        if(HRStringUtils.isNotBlank(matchLabelNumThresholdStr)){
            LOG.info("matchLabelNumThresholdStr is not null");
            long matchLabelNumThreshold = Long.parseLong(matchLabelNumThresholdStr);
            // With a threshold of "3", an array of 3 skills is dropped and an array of 4 is saved,
            // because the comparison is less-than-or-equal.
            if(skillArray.size() <= matchLabelNumThreshold){
                LOG.info("skillArray size is less than matchLabelNumThreshold");
                return;
            }
        }


        TalentJobMatchService talentJobMatchService = new TalentJobMatchService();
        // The occupation is found by concept id; 0 means no matching row, and then nothing is
        // saved.
        long occupationId = talentJobMatchService.getOccupationIdByConceptId(occupationConceptId);
        if(occupationId == 0L){
            LOG.info("occupationId is null");
            return;
        }
        // Removes duplicate concept ids so that the "in" query gets each id only once. The loop
        // below still walks the original array, so duplicate entries still produce separate rows.
        List<String> skillConceptIdList = skillArray.stream().map(p->{
                    JSONObject jsonObject = (JSONObject) p;
                    return jsonObject.getString("skill_concept_id");
                })
                .distinct()
                .collect(Collectors.toList());
        DynamicObject[] skillDys = talentJobMatchService.getSkillDysByConceptId(skillConceptIdList);
        if(skillDys == null || skillDys.length == 0){
            LOG.info("skillDys is null");
            return;
        }
        // When two skill rows share a conceptid, the merge keeps the first one. For example, rows
        // with ids 10 and 11 for the same conceptid map it to 10.
        Map<String, Long> conceptId2IdMap = Arrays.stream(skillDys).
                collect(Collectors.toMap(p->p.getString("conceptid"), p->p.getLong("id"), (v1, v2)->v1));
        HRBaseServiceHelper occProfileHelper = new HRBaseServiceHelper("recru_custom_occ_profile");
        List<DynamicObject> occProfileList = new ArrayList<>(skillArray.size());
        // Each array entry must carry skill_concept_id, relation_type, mark_origin and
        // mark_reason; the last three are copied as read, and any that is absent is stored as
        // null.
        for(int i=0;i<skillArray.size();i++){
            JSONObject skill = (JSONObject) skillArray.getJSONObject(i);
            String skillConceptId = skill.getString("skill_concept_id");
            long skillId = conceptId2IdMap.getOrDefault(skillConceptId, 0L);
            if(skillId == 0L){
                LOG.info("skillId is null");
                continue;
            }
            String relationType = skill.getString("relation_type");
            String markOrigin = skill.getString("mark_origin");
            String markReason = skill.getString("mark_reason");
            DynamicObject occProfile = occProfileHelper.generateEmptyDynamicObject();
            // A new global unique id serves as both number and name of each row, so the rows never
            // collide on number.
            String billNo = UniqueIdUtil.generateGlobalUniqueId();
            occProfile.set("number", billNo);
            occProfile.set("name", billNo);
            // occRequirementId must be a numeric string, since Long.parseLong throws on blank or
            // non-numeric input.
            occProfile.set("occ_requirement", Long.parseLong(occRequirementId));
            occProfile.set("occupation", occupationId);
            occProfile.set("skill", skillId);
            occProfile.set("relation_type", relationType);
            occProfile.set("mark_origin", markOrigin);
            occProfile.set("mark_reason", markReason);
            //初始状态C
            occProfile.set("status", "C");
            occProfile.set("enable", "1");
            // The main and child task links are optional, and a blank id simply leaves that field
            // unset.
            if(HRStringUtils.isNotBlank(mainTaskId)){
                occProfile.set("main_task", Long.parseLong(mainTaskId));
            }
            if(HRStringUtils.isNotBlank(childTaskId)){
                occProfile.set("child_task", Long.parseLong(childTaskId));
            }
            occProfileList.add(occProfile);
        }
        // All rows are saved in one batch call after the loop has finished.
        if(!occProfileList.isEmpty()){
            LOG.info("occProfileList is not empty");
            occProfileHelper.save(occProfileList.toArray(new DynamicObject[0]));
            LOG.info("save occProfileList success");
        }


    }


    /**
     * Processes the talent-side workflow result by inserting one recru_match_skill_origin row per
     * recognised skill. Unlike handleCallback, it touches no task record and applies no threshold.
     */
    public void handleExtractSkillsByTalentInfoCallback(JSONArray skillArray, String talentId, String originTable, String originId){
        if(skillArray == null || skillArray.isEmpty()){
            LOG.info("skillArray is null");
            return;
        }
        // All three identifiers are required, and talentId and originId must also parse as longs.
        if(HRStringUtils.isBlank(talentId) || HRStringUtils.isBlank(originTable) || HRStringUtils.isBlank(originId)){
            LOG.info("talentId or originTable or originId is null");
            return;
        }

        TalentJobMatchService talentJobMatchService = new TalentJobMatchService();
        List<String> skillConceptIdList = skillArray.stream().map(p->{
                    JSONObject jsonObject = (JSONObject) p;
                    return jsonObject.getString("skill_concept_id");
                })
                .distinct()
                .collect(Collectors.toList());
        DynamicObject[] skillDys = talentJobMatchService.getSkillDysByConceptId(skillConceptIdList);
        if(skillDys == null || skillDys.length == 0){
            LOG.info("skillDys is null");
            return;
        }
        Map<String, Long> conceptId2IdMap = Arrays.stream(skillDys).
                collect(Collectors.toMap(p->p.getString("conceptid"), p->p.getLong("id"), (v1, v2)->v1));
        // One timestamp is taken before the loop, so every row saved from a single callback has
        // the same create_time.
        Date currentDate = new Date();
        HRBaseServiceHelper matchSkillOriginHelper = new HRBaseServiceHelper("recru_match_skill_origin");
        List<DynamicObject> matchSkillOriginList = new ArrayList<>();
        for(int j=0;j<skillArray.size();j++){
            JSONObject skill = (JSONObject) skillArray.getJSONObject(j);
            String skillConceptId = skill.getString("skill_concept_id");
            // A concept id with no matching skill record maps to 0 and its entry is skipped, so
            // the rest of the array is still saved.
            long skillId = conceptId2IdMap.getOrDefault(skillConceptId, 0L);
            if(skillId == 0L){
                LOG.info("skillId is null");
                continue;
            }
            String markOrigin = skill.getString("mark_origin");
            String markReason = skill.getString("mark_reason");
            DynamicObject matchSkillOrigin = matchSkillOriginHelper.generateEmptyDynamicObject();
            String billNo = UniqueIdUtil.generateGlobalUniqueId();
            matchSkillOrigin.set("number", billNo);
            matchSkillOrigin.set("name", billNo);
            matchSkillOrigin.set("talent", Long.parseLong(talentId));
            // The field name orgin_table is used exactly as spelled here, and it receives
            // originTable as passed in.
            matchSkillOrigin.set("orgin_table", originTable);
            matchSkillOrigin.set("originid", Long.parseLong(originId));
            matchSkillOrigin.set("skill", skillId);
            matchSkillOrigin.set("mark_origin", markOrigin);
            matchSkillOrigin.set("mark_reason", markReason);
            matchSkillOrigin.set("create_time", currentDate);
            matchSkillOrigin.set("enable", "1");
            //初始状态A
            matchSkillOrigin.set("status", "A");
            // New rows start with status "A", while handleCallback starts its profile rows with
            // "C".
            matchSkillOriginList.add(matchSkillOrigin);
        }
        // If every entry was skipped, the list is empty and no save call is made.
        if(!matchSkillOriginList.isEmpty()){
            LOG.info("matchSkillOriginList is not empty");
            matchSkillOriginHelper.save(matchSkillOriginList.toArray(new DynamicObject[0]));
            LOG.info("save matchSkillOriginList success");
        }
    }

    /**
     * Looks up an occupation by concept id and returns its source_uri. It returns an empty string
     * when no row matches.
     */
    public String getOccupationSourceUri(String occupationConceptId){
        HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("recru_occupation");
        DynamicObject occupationDy = occupationHelper.queryOne("id,source_uri,conceptid", new QFilter[]{new QFilter("conceptid", "=", occupationConceptId)});
        if(occupationDy == null){
            LOG.info("occupationDy is null");
            return "";
        }
        String occupationSourceUri = occupationDy.getString("source_uri");
        LOG.info("occupationSourceUri: {}", occupationSourceUri);
        return occupationSourceUri;
    }

    /**
     * Concept-id counterpart of getOccupationId, and it also returns 0 when no row matches.
     */
    public long getOccupationIdByConceptId(String occupationConceptId){
        HRBaseServiceHelper occupationHelper = new HRBaseServiceHelper("recru_occupation");
        DynamicObject occupationDy = occupationHelper.queryOne("id,source_uri,conceptid", new QFilter[]{new QFilter("conceptid", "=", occupationConceptId)});
        if(occupationDy == null){
            LOG.info("occupationDy is null");
            return 0L;
        }
        long occupationId = occupationDy.getLong("id");
        LOG.info("occupationId: {}", occupationId);
        return occupationId;
    }

}
