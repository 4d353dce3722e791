/*
 * Advances a recruiting chat session through its orchestrated nodes and saves each node's
 * confirmed data. getNextNodeInfo hands a session to OrchestrationApp to produce the next task.
 * makeSure loads the current user's session history in one transaction and dispatches the
 * confirmed content by the current node's type to portrait, job description, channel,
 * interview-invitation or candidate-deduction handling. Unless a handler reports failure, it then
 * records the content on the history's entry for that node and moves the history to the next node.
 * All handlers report through a shared result map whose "success" value is "1" (ok), "0" (failed)
 * or "2" (ok with a quota warning).
 */
package kd.tsc.recru.business.application.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.tsc.recru.business.application.cert.UserCertApp;
import kd.tsc.recru.business.application.interview.InterviewManageApp;
import kd.tsc.recru.business.application.right.SkuRightApp;
import kd.tsc.recru.business.domain.channel.ChannelService;
import kd.tsc.recru.business.domain.chat.InterviewSummaryService;
import kd.tsc.recru.business.domain.chat.OrchestrationService;
import kd.tsc.recru.business.domain.chat.SessionHistoryService;
import kd.tsc.recru.business.domain.position.PortraitService;
import kd.tsc.recru.business.domain.position.PositionFeatureService;
import kd.tsc.recru.business.domain.position.PositionPublishService;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.domain.rights.BizReqMappingDomainService;
import kd.tsc.recru.business.domain.rights.RightRecordDomainService;
import kd.tsc.recru.business.domain.rights.SkuRightService;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.TaskDto;
import kd.tsc.recru.common.enums.channel.ChannelTypeEnum;

public class RecruitChatApp {

    private static final Log LOG = LogFactory.getLog(RecruitChatApp.class);

    /**
     * 获取现聊节点的下一个节点信息
     * @param param  取ID为historyId
     * @return
     */
    public static TaskDto getNextNodeInfo(Map<String,Object> param) {
        // The whole parameter map is serialized into the log, so large payloads appear in full at
        // info level.
        LOG.info("getNextNodeInfo  start by param {}",null == param?"null": JSONObject.toJSONString(param));
        if(null == param){
            return null;
        }
        // A missing "historyId" passes a null session id on to the orchestration call rather than
        // stopping here.
        String sessionId =  param.get("historyId") == null?null:param.get("historyId").toString();
        Object sourceObj =  param.get("source");
        // Any absent "source" falls back to "web"; a present value of any type is used through its
        // toString.
        String source = sourceObj == null?"web":sourceObj.toString();
        return OrchestrationApp.taskOrchestration(sessionId,source);
    }

    /**
     * 节点数据确认以及信息保存
     * @param session
     * @param makeSureContent
     * @param jd 用于岗位发布
     * @return
     */
    public static Map<String, Object> makeSure(String session, String makeSureContent , String jd) {
        LOG.info("makeSure makeSure start  by session {} ",session);
        // The history lookup below is scoped to this user, so another user's session id finds
        // nothing and yields success "0".
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Object> saveResultMap =  new HashMap<>();
        saveResultMap.put("success","1");
        saveResultMap.put("msgType","tips");
        //事务提交
        TXHandle required = TX.required();
        // The node handlers and the history update run inside the required transaction opened just
        // above, and commit is reached only at the end of this block.
        try {
            // A null history returns success "0" before any node data is touched.
            DynamicObject history = SessionHistoryService.getHistory(userId,session);
            if(null == history){
                LOG.warn("makeSure makeSure get history null  by session {} ",session);
                saveResultMap.put("success","0");
                return saveResultMap;
            }
            //当前节点ID
            long currentNodeId = history.getLong("currentnode.id");
            //保存节点业务数据
            saveResultMap.putAll(saveNodeBusinessInfo(session, currentNodeId,makeSureContent,jd));
            // A handler failure returns early, so the history keeps its current node and the
            // commit below is never reached.
            if("0".equals(saveResultMap.get("success"))){
                return saveResultMap;
            }
            //当前节点是否存储过业务数据
            DynamicObjectCollection dynamicObjectCollection = history.getDynamicObjectCollection("entryentity");
            // A lambda cannot reassign a local boolean, hence the AtomicBoolean. Every entry whose
            // node matches the current node gets the content, so duplicate entries are all
            // updated.
            AtomicBoolean exists = new AtomicBoolean(false);
            dynamicObjectCollection.forEach(entry->{
                long nodeId = entry.getLong("node.id");
                if(currentNodeId == nodeId){
                    exists.set(true);
                    entry.set("makesurecontent_tag",makeSureContent);
                }
            });
            //如果未保存过业务数据，则新增一条进行标记
            if(!exists.get()){
                // The first confirmation of a node adds an entry; later confirmations of the same
                // node overwrite makesurecontent_tag in place.
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("node",currentNodeId);
                dynamicObject.set("makesurecontent_tag",makeSureContent);
            }
            //渠道确认时未包含公开发布和下架，下一个节点需要跳过一次
            boolean nextTwoNode = "1".equals(saveResultMap.get("containPubOrDown"));
            //更新当前节点为下一个节点
            DynamicObject nextNodeInfo = OrchestrationService.getNextNodeInfo(currentNodeId);
            //需要跳过时走到第二个节点
            if(nextTwoNode && null != nextNodeInfo){
                // With the skip flag set, the next node is looked up twice; for a chain E then F
                // then G, confirming E moves the history to G. If the second lookup returns null,
                // the history stays where it is.
                long nextNodeId = nextNodeInfo.getLong("id");
                nextNodeInfo = OrchestrationService.getNextNodeInfo(nextNodeId);
            }
            //处理为下一个节点的ID，并且清空chatSessionId
            if(null != nextNodeInfo){
                // Clearing chatsessionid makes the next node start without the previous node's
                // chat session id. When there is no next node, the history keeps its current node
                // but is still saved.
                history.set("currentnode",nextNodeInfo.getLong("id"));
                history.set("chatsessionid",null);
            }
            //保存会话历史
            SessionHistoryService.save(history);
            //提交事务
            required.commit();
        }catch (Exception e){
            // Any exception from a handler or the save marks the transaction for rollback and
            // returns success "0" with the exception message as msg.
            LOG.warn("makeSure makeSure error ",session,e);
            required.markRollback();
            saveResultMap.put("success","0");
            saveResultMap.put("msg",e.getMessage());
            return saveResultMap;
        }finally {
            // Closing the handle in finally runs on every path, including the early returns above
            // that skip commit.
            required.close();
        }
        // On success the map also carries whatever keys the node handler added, such as msg or
        // containPubOrDown.
        return saveResultMap;
    }

    /**
     * 保存节点业务数据
     * @param session
     * @param currentNodeId
     * @return
     */
    private static Map<String, Object> saveNodeBusinessInfo(String session, long currentNodeId,String makeSureContent,String jd) {
        LOG.info("saveNodeBusinessInfo batchUpdateInterviewResult start");
        // The map from this method is merged over the caller's map with putAll, so its "success"
        // and "msgType" replace the caller's defaults.
        DynamicObject currentNode = OrchestrationService.getCurrentNode(currentNodeId);
        Map<String,Object> returnMap = new HashMap<>(16);
        returnMap.put("success","1");
        returnMap.put("msgType","tips");
        // An unknown node id counts as success, so makeSure still advances the session.
        if(null == currentNode){
            return returnMap;
        }
        String nodeType = currentNode.getString("nodetype");
        // Node types without a case fall to the empty default, keeping success "1" with no extra
        // keys.
        switch (nodeType){
            // 明确岗位画像并保存
            case "C":
                makeSurePortrait(session, makeSureContent);
                break;
            //目标以岗位配置的形式保存
            case "D":
                makeSureJd(session, jd, returnMap,makeSureContent);
                break;
            //确保渠道以后发布岗位
            case "E":
                makeSureChannel(session, makeSureContent, returnMap);
                break;
            // 校验面试邀约信息
            case "I":
                makeSureInterview(session, makeSureContent, returnMap);
                break;
            //确认面试候选人并扣减权益
            case "H":
                makeSureSelectCandidateInterview(session, makeSureContent, returnMap);
                break;
            default:
        }
        return returnMap;
    }

    /**
     * Only validates the invitation; nothing is saved here.
     */
    private static void makeSureInterview(String session, String makeSureContent, Map<String, Object> returnMap) {
        TypeReference<Map<String, Object>> typeReference = new TypeReference<Map<String, Object>>() {
        };
        // makeSureContent must be a JSON object holding "deadline" and "selectIdList".
        Map<String, Object> invatitionParamMap = JSONObject.parseObject(makeSureContent, typeReference);
        Object selectIdListObj = invatitionParamMap.get("selectIdList");
        Object dateObj = invatitionParamMap.get("deadline");
        // The deadline is checked first, so content missing both fields reports only the deadline
        // message.
        if(null == dateObj){
            //数据格式非法 面试截止时间不允许为空
            LOG.error("makeSure makeSure  dateObj is null   by session {} ",session);
            returnMap.put("success","0");
            returnMap.put("msg",ResManager.loadKDString("面试截止时间不允许为空。", "AiRecruitNextNodeService_1", "tsc-recru-business", new Object[] {}));
            return ;
        }
        // This check is the last step, so it needs no return to stop further work.
        if(null == selectIdListObj){
            //数据格式非法 候选人不允许为空
            LOG.error("makeSure makeSure  dateObj is null   by session {} ",session);
            returnMap.put("success","0");
            returnMap.put("msg",ResManager.loadKDString("候选人不允许为空。", "AiRecruitNextNodeService_2", "tsc-recru-business", new Object[] {}));
        }
    }

    /**
     * Deducts one interview right per selected candidate. A quota below 20 still succeeds but
     * turns success into "2" with a top-up warning.
     */
    private static void makeSureSelectCandidateInterview(String session, String makeSureContent, Map<String, Object> returnMap) {

        InterviewManageApp interviewService = new InterviewManageApp();
        // Interview statuses for the session are refreshed before the quota is reported.
        interviewService.refreshInterviewStatusBySessionId(session);
        // makeSureContent is a JSON array of candidate ids; its size is the number of rights
        // deducted. For example, three ids report a usage count of 3.
        JSONArray array = JSONArray.parseArray(makeSureContent);
        int count = array.size();
        SkuRightApp skuRightService = new SkuRightApp(
                new RightRecordDomainService(),
                new BizReqMappingDomainService(),
                new SkuRightService());
        List<Long> businessIdList = array.toJavaList(Long.class);
        // The usage report's result map is read by "status", "data" and "message".
        Map<String, Object> skuRightMap = skuRightService.reportInterviewUsedCountToCbb(null, businessIdList, count);
        // Quota fields are read only when status is not "0" and data is present; every other
        // result is a failure.
        if(!"0".equals(skuRightMap.get("status")) && skuRightMap.get("data") != null){
            String dataStr = JSON.toJSONString(skuRightMap.get("data"));
            JSONObject interviewQuotaDataJson = JSON.parseObject(dataStr);
            Long left = interviewQuotaDataJson.getLong("left");
            // With 3 ids and left = 25 the message reads "deducted 3, 25 remaining" and success
            // stays "1"; with left = 12 success becomes "2" and the warning shows 12.
            if(left < 20){
                returnMap.put("success", "2");
                returnMap.put("msg",ResManager.loadKDString("AI面试邀约次数还剩{0}次，请及时购买流量包，以免影响后续业务开展。", "RecruitChatService_6", "tsc-recru-business", new Object[] {left}));
            }else{
                returnMap.put("msg",ResManager.loadKDString("已扣除{0}个权益额度，剩余{1}个可用。", "RecruitChatService_5", "tsc-recru-business", new Object[] {count,left}));
                returnMap.put("msgType","tips");
            }
        }else {
            // The service's own message is shown when present, else a localized retry message.
            returnMap.put("success", "0");
            returnMap.put("msg",skuRightMap.get("message") == null?ResManager.loadKDString("权益扣减失败，请稍后重试。","RecruitChatApp_8", "tsc-recru-business", new Object[] {}):skuRightMap.get("message"));
        }

    }

    /**
     * Publishes the position to an internal channel when that channel's "A" option is chosen, and
     * sets containPubOrDown, which makeSure reads to decide whether to skip a node.
     */
    private static void makeSureChannel(String session, String makeSureContent, Map<String, Object> returnMap) {
        //判断岗位是否存在 内部招聘必填
        DynamicObject position = PositionService.getBySession(session);
        if(null == position){
            LOG.error("makeSure makeSure get position null  by session {} ",session);
            returnMap.put("success","0");
            returnMap.put("msg",ResManager.loadKDString("当前会话无法找到对应职位。", "AiRecruitNextNodeService_11", "tsc-recru-business", new Object[] {}));
            return ;
        }
        //判断是否选择了内部招聘
        JSONArray channelSelectArray = JSONArray.parseArray(makeSureContent);
        // Set when any selected value of any entry is "A" or "B". Each element is re-serialized
        // and parsed again, so plain maps as well as JSONObjects are read.
        AtomicBoolean contain = new AtomicBoolean(false);
        channelSelectArray.forEach(obj->{
            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
            JSONArray selected = jsonObject.getJSONArray("selected");
            if(null == selected){
                return;
            }
            selected.forEach(selectValue->{
                if("A".equals(selectValue)||"B".equals(selectValue)){
                    contain.set(true);
                }
            });
        });
        //是否只选择了集团内部或者集团外部之一渠道
        setSelectOnlyInner( channelSelectArray,contain);

        //如果没有包含内部和外部，为下一个节点保持参数 跳过一次保存渠道的节点
        returnMap.put("containPubOrDown","0");
        // containPubOrDown is written as "0" just above and raised to "1" when contain ends false,
        // so makeSure then skips one node.
        if(!contain.get()){//不包括公开发布和下架则跳过一次保存渠道节点
            returnMap.put("containPubOrDown","1");
        }
        // The channels with a non-empty selection are stored in the interview summary whether or
        // not an internal publish follows.
        List<DynamicObject> publishChannelList = getPublishChannel( channelSelectArray);
        // 发布渠道记录
        InterviewSummaryService.getInstance().addPublishChannel(session, publishChannelList);
        //判断是否存在内部渠道
        DynamicObject innerChannel = getInnerChannel( channelSelectArray);
        // When no selected channel is of the inner type, the method stops after recording channels
        // and nothing is published.
        if(null == innerChannel){
            return;
        }
        long innerChannelId = innerChannel.getLong("id");
        AtomicBoolean ifPublish = new AtomicBoolean(false);
        // Finds the entry whose channelId equals the inner channel's id and checks whether its
        // selection includes "A".
        channelSelectArray.forEach(obj->{
            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
            String channelId = jsonObject.getString("channelId");
            if(String.valueOf(innerChannelId).equals(channelId)) {
                if(jsonObject.getJSONArray("selected") != null && !jsonObject.getJSONArray("selected").isEmpty()) {
                    JSONArray selected = jsonObject.getJSONArray("selected");
                    if(selected.contains("A")){
                        ifPublish.set(true);
                    }
                }
            }
        });
        // An inner channel selected without "A" is logged and left unpublished.
        if(!ifPublish.get()){//没有选择内部招聘渠道则 不发布
            LOG.warn("AiRecruitNextNodeService#makeSure makeSure have not select inner channel publish utility {} ",session);
            return ;
        }
        // Needs the session's position, which was checked for null at the start.
        PositionPublishService.positionInnerRecruitPublish(innerChannel, position);
    }

    /**
     * The user id and the current time are read here on the calling thread and passed into the
     * background task, so it does not read them itself.
     */
    private static void makeSureJd(String session, String jd, Map<String, Object> returnMap, String makeSureContent) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        //效验资质 是否过期 是否存在资质文件
        Map<String, Object> certValidateMap = UserCertApp.checkUserAiRecruitCert();
        // Publishing needs a valid AI recruiting certificate; status false or expire true fails
        // with the check's own errorMessage.
        if(!(Boolean)certValidateMap.get("status") || (Boolean)certValidateMap.get("expire")){
            returnMap.put("success","0");
            returnMap.put("msg",certValidateMap.get("errorMessage"));
            return ;
        }else{
            TypeReference<Map<String, Object>> type = new TypeReference<Map<String, Object>>() {
            };
            // jd must be a JSON object, and "recruittype" must be present.
            Map<String,Object> publishJdParam = JSONObject.parseObject(jd, type);
            if (publishJdParam.get("recruittype") == null) {
                returnMap.put("success","0");
                returnMap.put("msg",ResManager.loadKDString("招聘类型不能为空", "AiRecruitNextNodeService_6", "tsc-recru-business", new Object[] {}));
                return;
            }
            // An Integer recruitnum must be at least 1; for example 0 fails with the "greater than
            // or equal to 1" message.
            if (publishJdParam.get("recruitnum") instanceof Integer) {
                int recruitNum = Integer.parseInt(publishJdParam.get("recruitnum").toString());
                if (recruitNum < 1) {//岗位发布信息校验
                    returnMap.put("success","0");
                    returnMap.put("msg",ResManager.loadKDString("招聘人数必须大于等于1", "AiRecruitNextNodeService_7", "tsc-recru-business", new Object[] {}));
                    return;
                }
            }else{//岗位发布信息校验
                // A missing recruitnum fails; any other value must parse as an int of at least 1,
                // so "abc" fails with the positive-integer message.
                if(null == publishJdParam.get("recruitnum")){
                    returnMap.put("success", "0");
                    returnMap.put("msg", ResManager.loadKDString("招聘人数必须大于等于1", "AiRecruitNextNodeService_7", "tsc-recru-business", new Object[] {}));
                    return;
                }else{
                    //否则判断是否数字
                    try{
                        // The parsed value must also be at least 1.
                        if(Integer.parseInt(publishJdParam.get("recruitnum").toString()) < 1){
                            returnMap.put("success","0");
                            returnMap.put("msg",ResManager.loadKDString("招聘人数必须大于等于1", "AiRecruitNextNodeService_7", "tsc-recru-business", new Object[] {}));
                            return;
                        }
                    }catch (NumberFormatException e){
                        returnMap.put("success","0");
                        returnMap.put("msg",ResManager.loadKDString("招聘人数必须为正整数", "AiRecruitNextNodeService_10", "tsc-recru-business", new Object[] {}));
                        return;
                    }

                }
            }
            //保存岗位
            publishJdParam.put("historyId",session);
            // The session id is added to the parameters before saving so the position is linked to
            // this session. The returned id is what both background tasks update.
            long positionId = PositionService.save(publishJdParam);
            //单开线程去处理精编岗位
            ThreadPools.executeOnce("createPositionSimplifyJd", () -> {
                // The simplified job description comes from makeSureContent, not from jd. Failures
                // here are logged and never reach returnMap, since the method has already
                // returned.
                try {
                    JSONObject simpleJdJson = PositionPublishService.handleInternalRecruitmentJdByModelAndJd(makeSureContent);
                    // A null result leaves the position's simplified description untouched.
                    if(null == simpleJdJson){
                        LOG.error("makeSureJd anyc createPositionSimplifyJd error {} ", session);
                        return;
                    }
                    // Stored as a JSON string on the position saved above.
                    PositionService.setSimpleJd(positionId,simpleJdJson.toJSONString());
                } catch (Exception e) {
                    LOG.error("makeSureJd anyc createPositionSimplifyJd setSimpleJd error {} ", session,e);
                }
            });
            //单独开线程去处理岗位特征，关联到前面的岗位
            ThreadPools.executeOnce("createPositionFeature", () -> synPosition(publishJdParam, positionId, date, currUserId));
        }
    }


    /**
     * 明确岗位画像并保存
     * @param session
     * @param makeSureContent
     */
    private static void makeSurePortrait(String session, String makeSureContent){
        // The portrait is saved under the session id with the confirmed content as the portrait
        // text.
        Map<String,Object> param = new HashMap<>();
        param.put("historyId",session);
        param.put("portrait",makeSureContent);
        // The position name comes from the session history's "name", defaulting to an empty
        // string.
        Map<String, Object> history = SessionHistoryService.getHistoryDetail(RequestContext.get().getCurrUserId(), session);
        String positionName = history.get("name") == null ? "" : history.get("name").toString();
        param.put("positionName",positionName);
        PortraitService.save(param);
    }

    /**
     * 判断是否只选择了集团内部或者集团外部之一遍渠道
     */
    public static void setSelectOnlyInner(JSONArray channelSelectArray,AtomicBoolean contain){
        // Overwrites contain from the selected channels' types. If any channel has a type other
        // than "A" or "B" it becomes true; if every one is "A" or "B" it becomes false. With no
        // selected channels it keeps the caller's value.
        List<DynamicObject> channelList = getPublishChannel(channelSelectArray);
        if(CollectionUtils.isEmpty(channelList)){
            return;
        }
        // channeltype is compared through equals on the stored value, so each selected channel
        // needs a type.
        boolean anyMatch = channelList.stream().anyMatch(channel -> {
            return !(channel.getString("channeltype").equals("A")) && !(channel.getString("channeltype").equals("B"));
        });
        if(anyMatch){//包括集团内部和集团外部以外的渠道
            contain.set(true);
            return;
        }
        contain.set(false);
    }

    /**
     * 获取已选择的发布渠道
     */
    private static List<DynamicObject> getPublishChannel(JSONArray channelSelectArray) {
        // A null or empty selection yields an empty list without a lookup.
        if(null == channelSelectArray || channelSelectArray.isEmpty()){
            return new ArrayList<>();
        }
        // Each element must already be a JSONObject for this cast. Entries with a blank channelId
        // or an empty "selected" map to 0 as a marker.
        List<Long> channlIdList = channelSelectArray.stream().map(channelSelectObj -> {
            JSONObject selectInfoJson =  (JSONObject)channelSelectObj;
            String channelId = selectInfoJson.getString("channelId");
            JSONArray selected = selectInfoJson.getJSONArray("selected");
            // For example, [{channelId:"12",selected:["A"]},{channelId:"15",selected:[]}] yields
            // [12, 0], and after the filter below only 12 is looked up.
            if(HRStringUtils.isBlank(channelId) || null == selected || selected.isEmpty()){
                return 0L;
            }
            return Long.parseLong(channelId);
        }).collect(Collectors.toList());
        // Drops the 0 markers so that only channels actually chosen are fetched.
        channlIdList.removeIf(channelId -> 0L == channelId);

        // Returns the channel records for the remaining ids.
        return ChannelService.getById(channlIdList);
    }

    /**
     * 	获取内部渠道
     * @return
     */
    private static DynamicObject getInnerChannel(JSONArray channelSelectArray){
        // Reuses the same selection filter, so only channels with a non-empty selection are
        // considered.
        List<DynamicObject> channelList = getPublishChannel(channelSelectArray);
        if(channelList.isEmpty()) {
            LOG.error("makeSure makeSure AiRecruitChannelService.getInnerChannel empty   by channel Empty ");
            return null;
        }
        // 过滤出内部渠道
        List<DynamicObject> selectInnerChannelList = channelList.stream().filter(channel -> ChannelTypeEnum.INNER.getCode().equals(channel.getString("channeltype"))).collect(Collectors.toList());
        // Selected channels exist but none has the inner type code.
        if(CollectionUtils.isEmpty(selectInnerChannelList)) {
            LOG.error("makeSure makeSure have not select inner channel  ");
            return null;
        }
        // When several inner channels are selected, the first in lookup order is used.
        return selectInnerChannelList.get(0);
    }

    /**
     * Runs on a pool thread, building position features from the saved job description fields.
     */
    private static void synPosition(Map<String, Object> publishJdParam, long positionId,Date date,long currUserId) {
        LOG.info("synPosition start  by positionId {} ",positionId);
        // A missing name or requirement becomes an empty string before feature extraction.
        String positionName = publishJdParam.get("name") == null ?"":publishJdParam.get("name").toString();
        String requirement = publishJdParam.get("anoposrequirement") == null ?"":publishJdParam.get("anoposrequirement").toString();
        Map<String, List<String>> positionFeatureMap = PositionFeatureService.createPositionFeature(requirement,positionName);
        //补充岗位名称到最近工作经历
        positionFeatureMap.put("latestexp", Lists.newArrayList(positionName));
        // Adding latestexp before saving replaces any latestexp entry produced by extraction with
        // a one-element list holding the position name.
        PositionFeatureService.savePositionFeature(positionFeatureMap,positionId,currUserId,date);
    }


    /**
     * 检查权益 是否还有剩余三方面试邀约
     */

    public static Tuple<Long,Long> getLeaveNum(Map<String, Object> result){
        // 检查权益 是否还有剩余三方面试邀约
        SkuRightApp skuRightService = new SkuRightApp(
                new RightRecordDomainService(),
                new BizReqMappingDomainService(),
                new SkuRightService());
        // Reads the interview quota; the returned map is read by "status", "data" and "message".
        Map<String, Object> interviewQuotaMap = skuRightService.getInterviewQuota();
        // A failed query fills result with success "0" and the service message and returns null,
        // so callers must check for null.
        if("0".equals(interviewQuotaMap.get("status"))){
            result.put("success", "0");
            result.put("msg", interviewQuotaMap.get("message"));
            return null;
        }
        // The data object is serialized to a string so it can be parsed as JSON whatever type it
        // arrived as.
        String dataStr = interviewQuotaMap.get("data")==null?null:JSON.toJSONString(interviewQuotaMap.get("data"));
        // Missing data is also a failure, with a localized retry message and a null return.
        if(HRStringUtils.isBlank(dataStr)){
            result.put("success", "0");
            result.put("msg", ResManager.loadKDString("权益查询失败，请稍后重试。", "RecruitChatApp_6", "tsc-recru-business", new Object[] {}));
            return null;
        }
        JSONObject interviewQuotaDataJson;
        try{
            // A parse error is logged and reported as a zero quota, not as a failure, and result
            // is left unchanged.
            interviewQuotaDataJson = JSON.parseObject(dataStr);
        }catch (Exception e){
            LOG.error("getLeaveNum error by dataStr {} ",dataStr,e);
            return new Tuple<>(0L,0L);
        }
        // Data that parses to null likewise gives (0, 0).
        if(null==interviewQuotaDataJson){
            return new Tuple<>(0L,0L);
        }
        // Either field may be null if absent from the quota data.
        Long left = interviewQuotaDataJson.getLong("left");
        Long total = interviewQuotaDataJson.getLong("total");
        // The tuple holds total first and left second, for example (100, 37) when 37 of 100
        // invitations remain.
        return  new Tuple<>(total, left);
    }
}
