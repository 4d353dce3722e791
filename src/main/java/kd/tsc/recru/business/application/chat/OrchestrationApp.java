/*
 * Drives a step-by-step chat workflow whose steps are the enabled rows of recru_agenttask.
 * taskOrchestration loads the session's current node, or the enabled node with index 1 when none
 * is stored, and getNodeInfo turns it into a TaskDto. The DTO is then filled in by node type: type
 * "1" gets AI parameters from getCurrentAiParam, type "2" gets a channel list from getScriptNode
 * (app) or is replaced by the next non-script node (web), and type "3" runs the nodetype-specific
 * action in getFixedNode. Every lookup is scoped to the current user taken from RequestContext.
 */
package kd.tsc.recru.business.application.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.application.channel.ChannelApp;
import kd.tsc.recru.business.application.interview.InterviewManageApp;
import kd.tsc.recru.business.application.position.PositionApp;
import kd.tsc.recru.business.domain.channel.ChannelPromptMappingContext;
import kd.tsc.recru.business.domain.channel.ChannelService;
import kd.tsc.recru.business.domain.chat.InterviewSummaryService;
import kd.tsc.recru.business.domain.chat.OrchestrationService;
import kd.tsc.recru.business.domain.chat.SessionHistoryService;
import kd.tsc.recru.business.domain.position.PositionPublishService;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.domain.position.PublishJdService;
import kd.tsc.recru.business.domain.user.AddressConfigService;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.TaskDto;
import kd.tsc.recru.common.enums.summary.InterviewSummaryEnum;

public class OrchestrationApp {

    private static final Log LOG = LogFactory.getLog(OrchestrationApp.class);
    /**
     * Node definition table; every node query here also requires enable = "1", so a disabled node
     * is handled exactly like a missing one.
     */
    private static final HRBaseServiceHelper TASK_RANK_HELPER = new HRBaseServiceHelper("recru_agenttask");
    private static final HRBaseServiceHelper ASSISTANT_HELPER = new HRBaseServiceHelper("gai_gpt_assistant_config");
    private static final HRBaseServiceHelper SKILL_HELPER = new HRBaseServiceHelper("gai_process");
    /**
     * Shared random source, used only by splitNumber.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Fills parameters only for type "1" nodes; a null node or any other type yields an empty map.
     * taskOrchestration passes the session id as historyId.
     */
    public static Map<String, Object> getCurrentAiParam(DynamicObject currentNode,String historyId){

        long currUserId = RequestContext.get().getCurrUserId();
        Map<String,Object> param = new HashMap<>();

        if(null == currentNode){
            return param;
        }

        if("1".equals(currentNode.getString("type"))){

            // The node with index 1 starts the conversation, so its parameters come from
            // configuration rather than session history: today's date as yyyyMMdd, the default
            // position address and the recruit type configured for the current user.
            if(currentNode.getInt("index") == 1){

                param.put("currentdate", HRDateTimeUtils.format(new Date(),"yyyyMMdd"));
                String positionAddress = AddressConfigService.getInstance().getPositionAddress();
                param.put("defWorkLoc", positionAddress);
                param.put("optEmpType", ChannelService.getChannelConfigRecruitType(currUserId));

            } else {
                // Later nodes read the confirmed content saved in the session history entries; a
                // missing history leaves the map empty.
                DynamicObject history = SessionHistoryService.getHistory(currUserId, historyId);
                if(null != history){
                    DynamicObjectCollection dynamicObjectCollection = history.getDynamicObjectCollection("entryentity");
                    dynamicObjectCollection.forEach(dynamicObject -> {
                        DynamicObject node = dynamicObject.getDynamicObject("node");
                        if(null == node){
                            return;
                        }

                        String nodeType = node.getString("nodetype");
                        // Only entries whose node has nodetype "A" contribute recruitrequire; if
                        // several such entries exist, put overwrites, so the last one in entry
                        // order wins.
                        if("A".equals(nodeType)){

                            String makeSureContentTag = dynamicObject.getString("makesurecontent_tag");
                            param.put("recruitrequire", makeSureContentTag);
                        }

                    });
                }
            }
        }
        return param;
    }

    /**
     * Resolves which node the session is on and returns the DTO the caller should act on; an empty
     * TaskDto means no enabled node was found and the flow is over.
     */
    public static TaskDto taskOrchestration(String sessionId, String source) {
        LOG.info("taskOrchestration start by session {}", sessionId);
        DynamicObject currentNode;
        long currUserId = RequestContext.get().getCurrUserId();

        //获取当前节点id（session内）
        Long currentNodeId = SessionHistoryService.getCurrentNodeId(currUserId, sessionId);
        // Both null and 0 mean the session has not reached any node yet, so the flow starts from
        // the enabled node with index 1.
        if (null == currentNodeId || 0 == currentNodeId) {
            //为空表示当前无节点
            //默认执行第一个节点
            currentNode = TASK_RANK_HELPER.queryOne(
                    "id,name,skillnumber,skilltype,index,type,assistantnumber,nodetype,content_tag,think_tag,autocommit",
                    new QFilter[]{
                            new QFilter("index", "=", 1).and(new QFilter("enable", "=", "1"))
                    });
        } else {
            currentNode = TASK_RANK_HELPER.queryOne(
                    "id,name,skillnumber,skilltype,index,type,assistantnumber,nodetype,content_tag,think_tag,autocommit",
                    new QFilter[]{
                            new QFilter("id", "=", currentNodeId).and(new QFilter("enable", "=", "1"))
                    });
        }

        //currentNode为null，表示流程结束
        if (null == currentNode) {

            return new TaskDto();
        }

        // getNodeInfo returns null for a node whose type is not "1", "2" or "3", which is why
        // every later branch checks dto for null.
        TaskDto dto = getNodeInfo(currentNode);
        String nodeType = currentNode.getString("nodetype");

        // Computed for every node, but only attached to type "1" DTOs.
        Map<String, Object> currentAiParam = getCurrentAiParam(currentNode, sessionId);
        if(null != dto && "1".equals(dto.getType())){
            dto.setParams(currentAiParam);
        }

        LOG.info("taskOrchestration start by TaskDto {},nodeType {}", JSONObject.toJSONString(dto), nodeType);

        if (null != dto && "2".equals(dto.getType())) {
            // Script nodes behave differently by source: "app" keeps the node and attaches the
            // channels to run, while "web" skips it entirely; any other source leaves the DTO as
            // built.
            if ("app".equals(source)) {
                getScriptNode(sessionId, dto);
            } else if ("web".equals(source)) {
                DynamicObject history = SessionHistoryService.getHistory(currUserId, sessionId);
                // The returned DTO becomes the next non-script node after currentNodeId, and that
                // node is stored as the history's currentnode so the following call resumes from
                // it rather than from the skipped script node.
                DynamicObject nextNodeInfo = OrchestrationService.getNextNotScriptNode(currentNodeId);
                dto = getNodeInfo(nextNodeInfo);
                if (null != history) {
                    history.set("currentnode", nextNodeInfo);
                    SessionHistoryService.save(history);
                }
            }
        }

        //固定化处理
        if (null != dto && "3".equals(dto.getType())) {

            // Fixed nodes run a server-side action chosen by nodetype and put its result in the
            // DTO content.
            getFixedNode(dto, sessionId, nodeType);

        }

        /**
         *  画像生成
         */
        if("C".equals(nodeType)){

            InterviewSummaryService.getInstance().addInterviewSummaryCount(sessionId, InterviewSummaryEnum.PORTRAIT,1);
        }

        return dto;
    }

    /**
     * Builds the channel cards for a script node. needExecuteChannel maps a channel id to utility
     * codes; each code becomes one card: "A" becomes type "1", "B" becomes type "2" with
     * downloadCount, and any other code is dropped. Channels that are not found or have a blank
     * url are skipped. An empty map or an empty channel lookup returns before positionName is set.
     */
    private static void getScriptNode(String sessionId, TaskDto dto) {
        Map<Long, List<String>> needExecuteChannel = SessionHistoryService.getNeedExecuteChannel(sessionId);
        if (needExecuteChannel.isEmpty()) {
            return;
        }

        Set<Long> channelIdSet = needExecuteChannel.keySet();
        List<DynamicObject> channelList = ChannelService.getById(new ArrayList<>(channelIdSet));
        if (channelList.isEmpty()) {
            return;
        }
        // Indexes the loaded channels by id; if an id appears twice, the first object is kept.
        Map<Long, DynamicObject> channelIdMap = channelList.stream().collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                        dynamicObject -> dynamicObject, (v1, v2) -> v1));
        DynamicObject position= PositionService.getBySession(sessionId);
        List<Map<String, Object>> channelMapList = new ArrayList<>();
        needExecuteChannel.forEach((channelId, channelUtilityList) -> {
            DynamicObject channel = channelIdMap.get(channelId);
            if (null == channel) {
                return;
            }
            String url = channel.getString("url");
            if (HRStringUtils.isBlank(url)) {
                return;
            }
            channelUtilityList.forEach(utility -> {
                Map<String, Object> channelMap = new HashMap<>();
                String channelType = "";
                if ("A".equals(utility)) {
                    channelType = "1";
                } else if ("B".equals(utility)) {
                    channelType = "2";
                    channelMap.put("downLoadCount", channel.getInt("downloadcount"));
                }
                if (HRStringUtils.isBlank(channelType)) {
                    return;
                }

                String modelNumber=channel.getString("modelnumber");
                channelMap.put("id", channel.getLong("id"));
                channelMap.put("name", channel.getString("name"));
                channelMap.put("url", url);
                channelMap.put("number", channel.getString("number"));
                channelMap.put("modelNumber",modelNumber);
                channelMap.put("type", channelType);
                channelMap.put("index", channel.getInt("index"));
                channelMap.put("channelType", channel.getString("channeltype"));

                // Each type "1" card is registered with the session's prompt field mapping as a
                // one-element list at the moment it is built.
                if("1".equals(channelType)){
                    ChannelPromptMappingContext.setFieldMapping(sessionId, Lists.newArrayList(channelMap));
                }

                channelMapList.add(channelMap);
            });
        });
        if(null!= position){
            // The search text joins the position's localized name, education and salary with
            // single spaces, for example "Java Engineer Bachelor 15-20K".
            String search = position.getLocaleString("name").getLocaleValue()+" "+position.getString("education")+" "+position.getString("salary");
            dto.setPositionName(search);
        }
        // Orders cards by channel index, then by card type as a string. Example: channel index 2
        // with codes A and B plus channel index 1 with code B gives (1,"2"), (2,"1"), (2,"2").
        channelMapList.sort((map1, map2) -> {
            // The casts hold because index was stored through getInt and autoboxed to Integer.
            int indexCompare = Integer.compare((Integer) map1.get("index"), (Integer) map2.get("index"));
            if (indexCompare != 0) {
                return indexCompare;
            }
            return String.valueOf(map1.get("type")).compareTo(String.valueOf(map2.get("type")));
        });
        dto.setChannelList(channelMapList);

    }

    /**
     * Performs the fixed action for a type "3" node. Nodetypes without a case leave the DTO
     * unchanged.
     */
    private static void getFixedNode(TaskDto dto, String sessionId, String nodeType) {
        switch (nodeType) {
            case "B":
                try {
                    //等待3秒
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    LOG.warn("getFixedNode sleep error", e);
                }
                break;
            case "E":
                //添加数据
                DynamicObject position = PositionService.getBySession(sessionId);
                List<Map<String, Object>> channelCardList = new ArrayList<>();
                if(null!=position){
                    String recruitType = position.getString("recruittype");
                    channelCardList.addAll(ChannelApp.getChannel(recruitType, sessionId));
                }
                dto.setContent(JSONArray.toJSONString(channelCardList));
                break;
            case "H":
                InterviewManageApp interviewService = new InterviewManageApp();
                // Nodetype "H" refreshes the session's interview statuses, then clears think and
                // returns "end" as content to mark the interview node as finished.
                interviewService.refreshInterviewStatusBySessionId(sessionId);
                //面试节点完成，设置结束返回值
                dto.setThink(null);
                dto.setContent("end");
                break;
            case "M":
                //面试记录总结
                try {
                    // Nodetype "M" first closes the position and advert on every in-company
                    // channel, meaning one whose scene contains "1", where it was published with a
                    // channel job id. Any failure here is logged and the summary below is still
                    // produced.
                    DynamicObject positionFromSession = PositionService.getBySession(sessionId);
                    DynamicObject[] publishInfoByAiPosition = PositionPublishService.getPublishInfoByAiPosition(positionFromSession);
                    if(null!=publishInfoByAiPosition && publishInfoByAiPosition.length > 0){
                        List<Long> channelIdList = Arrays.stream(publishInfoByAiPosition)
                                .map(dynamicObject -> dynamicObject.getLong("channelid.id"))
                                .collect(Collectors.toList());
                        List<DynamicObject> channelList = ChannelService.getById(channelIdList);
                        //企业内渠道
                        Map<Long, DynamicObject> innerChannelIdMap = channelList.stream()
                                .filter(dynamicObject -> dynamicObject.getString("scene") != null
                                        && dynamicObject.getString("scene").contains("1"))
                                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"),
                                        dynamicObject -> dynamicObject, (v1, v2) -> v1));
                        Arrays.stream(publishInfoByAiPosition).forEach(publishInfo -> {
                            String channelJobId = publishInfo.getString("channeljobid");
                            if (HRStringUtils.isBlank(channelJobId)) {
                                return;
                            }
                            // channeljobid is parsed as a long; a non-numeric value throws and is
                            // caught by the outer catch, which stops the remaining closures.
                            long channelId = publishInfo.getLong("channelid.id");
                            //企业内直接调用关闭
                            if (innerChannelIdMap.containsKey(channelId)) {
                                PublishJdService.getInstance().closePositionAndAdvert(Long.parseLong(channelJobId));
                            }
                        });
                    }
                }catch (Exception e){
                    LOG.warn("getFixedNode nodeType {} error", nodeType, e);
                }

                // The interview summary becomes the content, and end "1" tells the caller the
                // workflow has finished.
                List<Map<String, Object>> interviewSummary = InterviewSummaryService.getInstance().createInterviewSummary(sessionId);
                dto.setContent(JSONObject.toJSONString(interviewSummary));
                dto.setEnd("1");
                break;
            case "I":
                //生成面试邀约信息
                Map<String, Object> selectCandidateMap = SessionHistoryService.getHistoryDetail(RequestContext.get().getCurrUserId(), sessionId);
                Object selectCandidateIdListObj = selectCandidateMap.get("selectCandidateIdList");
                if (null != selectCandidateIdListObj) {
                    Map<String, Object> jobInterviewParam = new HashMap<>();
                    jobInterviewParam.put("selectIdList", selectCandidateIdListObj);
                    List<Map<String, Object>> maps = PositionApp.jobInterview(jobInterviewParam, sessionId);
                    dto.setContent(JSONObject.toJSONString(maps));
                }
                break;
            case "J":
                //生成面试安排
                Map<String, Object> invatitionMap = SessionHistoryService.getHistoryDetail(RequestContext.get().getCurrUserId(), sessionId);
                // Nodetype "J" reads the invitation saved in the history as JSON text, parses it
                // into a map, and uses it to arrange the interviews.
                Object invitationObj = invatitionMap.get("invitation");
                if (null != invitationObj) {
                    TypeReference<Map<String, Object>> typeReference = new TypeReference<Map<String, Object>>() {
                    };
                    Map<String, Object> invatitionParamMap = JSONObject.parseObject(invitationObj.toString(), typeReference, new Feature[0]);
                    InterviewManageApp interviewManageApp = new InterviewManageApp();
                    String interviewJson = interviewManageApp.arrangeInterview(invatitionParamMap, sessionId);

                    Object selectIdListObj = invatitionParamMap.get("selectIdList");
                    // The invitation's selectIdList is parsed as a list of longs so that its size
                    // can be added to the invitation count in the interview summary.
                    List<Long> selectIdList = JSONObject.parseObject(selectIdListObj.toString(), new TypeReference<List<Long>>() {
                    }, new Feature[0]);
                    InterviewSummaryService.getInstance().addInterviewSummaryCount(sessionId, InterviewSummaryEnum.INTERVEW_INVITATION, selectIdList.size());
                    dto.setContent(interviewJson);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns four random integers that always sum to 100, each between 10 and 30. Every slot
     * starts at 10, leaving 60, then single points go to random slots, and slots already at 30 are
     * skipped. The loop always terminates because four slots can hold up to 120. A possible result
     * is [30, 25, 17, 28].
     */
    public static int[] splitNumber() {
        int[] result = new int[4];
        int remaining = 100;

        // 初始化，每个数字最小为10
        for (int i = 0; i < result.length; i++) {
            result[i] = 10;
            remaining -= 10;
        }

        // 随机分配剩余的60分，且每个数字不超过30
        while (remaining > 0) {
            int index = random.nextInt(result.length); // 随机选择一个索引
            if (result[index] < 30) { // 确保每个数字不超过30
                result[index]++;
                remaining--;
            }
        }

        return result;
    }

    /**
     * Maps a node row to a TaskDto: a null row gives an empty DTO, type "1" carries assistant and
     * skill ids, types "2" and "3" carry only id, type, content, think and name, and any other
     * type returns null.
     */
    private static TaskDto getNodeInfo(DynamicObject nodeInfo) {
        if (null == nodeInfo) {
            return new TaskDto();
        }
        String assistantNumber = nodeInfo.getString("assistantnumber");
        String skillNumber = nodeInfo.getString("skillnumber");
        String skillType = nodeInfo.getString("skilltype");
        // The skill id is looked up for every node, although only the type "1" DTO uses it.
        String skillId = getFlowIdByNumber(skillNumber);
        long id = nodeInfo.getLong("id");
        String name = nodeInfo.getString("name");
        String type = nodeInfo.getString("type");
        String content = nodeInfo.getString("content_tag");
        String think = nodeInfo.getString("think_tag");
        TaskDto taskDto = null;
        switch (type) {
            case "1":
                // An assistant id of 0 (blank or unknown number) is passed on as the string "0".
                Long assistantId = getAssistantByNumber(assistantNumber);
                taskDto = TaskDto.Builder.builder()
                        .nodeId(id)
                        .type(type)
                        .assistantId(String.valueOf(assistantId))
                        .assistantNumber(assistantNumber)
                        .content(content)
                        .think(think)
                        .nodeName(name)
                        .skillId(skillId)
                        .skillType(skillType)
                        .build();
                break;
            case "2":
            case "3":
                taskDto = TaskDto.Builder.builder()
                        .nodeId(id)
                        .type(type)
                        .content(content)
                        .think(think)
                        .nodeName(name)
                        .build();
                break;
            default:
                break;
        }
        return taskDto;
    }

    /**
     * 根据ai助手编号获取ai助手id
     *
     * @param assistantNumber ai助手编号
     * @return ai助手id
     */
    public static Long getAssistantByNumber(String assistantNumber) {
        // A blank number or a number with no matching assistant gives 0 rather than null, so
        // callers never receive a null id.
        if (HRStringUtils.isBlank(assistantNumber)) {
            return 0L;
        }
        DynamicObject dynamicObject = ASSISTANT_HELPER.queryOne(
                "id",
                new QFilter[]{
                        new QFilter("number", "=", assistantNumber)
                });
        if (null == dynamicObject) {
            return 0L;
        }

        return dynamicObject.getLong("id");
    }

    /**
     * Resolves a process number to its id as a string, with "0" returned when the number is blank
     * or no process matches.
     */
    public static String getFlowIdByNumber(String flowNumber) {
        String skill = "0";
        if (!HRStringUtils.isBlank(flowNumber)) {
            DynamicObject process = SKILL_HELPER.queryOne(
                    "number,id",
                    new QFilter[]{
                            new QFilter("number", "=", flowNumber)
                    });
            if (null != process) {
                skill = process.getString("id");
            }
        }
        return skill;
    }
}
