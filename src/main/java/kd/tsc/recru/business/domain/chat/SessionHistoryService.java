/*
 * Stores and reads per-user chat session records in the recru_chat_history entity and shapes them
 * for callers. saveHistory creates a record the first time a session id is saved, pointing it at
 * the node returned by OrchestrationService, and afterwards only refreshes its content, think and
 * chat-session fields. Most readers filter by user, session, status "C" and enable "1", which are
 * the values saveHistory writes, so records switched off by deleteHistory drop out of them.
 * getHistoryDetail flattens the first match and its confirmed entry rows into a map, which
 * getNeedExecuteChannel, deleteHistory and getPosition then read by key. close and deleteHistory
 * return a result map with success "1" or "0" and a localized message instead of throwing.
 */
package kd.tsc.recru.business.domain.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tsc.recru.business.domain.interview.InterviewManageService;
import kd.tsc.recru.business.domain.message.MessageCenterService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.enums.airecruit.agent.NodeTypeEnum;

public class SessionHistoryService {
    private static final Log log = LogFactory.getLog(SessionHistoryService.class);

    /**
     * Shared helper bound to the recru_chat_history entity; every query and save in this class
     * goes through it.
     */
    private static final HRBaseServiceHelper HISTORY_SERVICE_HELPER = HRBaseServiceHelper.create("recru_chat_history");

    /**
     * Initial capacity for the maps built by the batch getHistory.
     */
    public static final int INIT_CAPACITY = 16;

    /**
     * Upserts the current user's record for the session id found under the historyMap key
     * "historyId". That id must parse as a long, because a new record uses it both as its primary
     * key and as its session value.
     */
    public static void saveHistory(Map<String, Object> historyMap) {
        long userId = RequestContext.get().getCurrUserId();
        String name = historyMap.get("name") == null ? "" : historyMap.get("name").toString();
        // Names longer than 30 characters are cut to 30 and given "...", so a 45-character name is
        // stored as 33 characters; a null name becomes empty.
        if (HRStringUtils.isNotEmpty(name) && name.length() > 30) {
            name = name.substring(0, 30) + "...";
        }
        String content = (String) historyMap.get("content");
        String sessionId = (String) historyMap.get("historyId");
        String think = historyMap.get("think") == null ? null : historyMap.get("think").toString();
        String chatSessionId = historyMap.get("chatSessionId") == null ? null : historyMap.get("chatSessionId").toString();
        // Looks up by user and session only, without the status and enable filters, so a record
        // switched off by deleteHistory is found again and re-enabled below rather than
        // duplicated.
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("currentnode,enable,status,user,session,content,content_tag,think,think_tag,chatsessionid,createtime,modifytime,modifier"
                , new QFilter[]{new QFilter("user", "=", userId).and(new QFilter("session", "=", sessionId))});
        DynamicObject history;
        // First save for this session fills the identity, name, code-rule number and creation
        // fields. The name is set only here, so later saves never change it; updateName does that.
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            history = HISTORY_SERVICE_HELPER.generateEmptyDynamicObject();
            history.set("id", Long.parseLong(sessionId));
            history.set("user", userId);
            history.set("name", name);
            history.set("session", sessionId);
            // The number is drawn after the other fields are set, since the code rule receives the
            // partly built object.
            String number = CodeRuleServiceHelper.getNumber("recru_chat_history", history, null);
            history.set("number", number);
            history.set("createtime", new Date());
            history.set("creator", userId);

            // 数据库查看当前可执行的单据节点
            DynamicObject nextNodeInfo = OrchestrationService.getNextNodeInfo(null);
            if (null != nextNodeInfo) {
                history.set("currentnode", nextNodeInfo.getLong("id"));
            }
        } else {
            history = dynamicObjects[0];
        }
        // Empty content or think leaves the stored value as is, so a save carrying only one of
        // them does not wipe the other. chatsessionid, by contrast, is always overwritten below,
        // even with null.
        if (HRStringUtils.isNotEmpty(content)) {
            history.set("content_tag", content);
        }
        if (HRStringUtils.isNotEmpty(think)) {
            history.set("think_tag", think);
        }
        history.set("modifytime", new Date());
        history.set("modifier", userId);
        history.set("chatsessionid", chatSessionId);
        // Writing enable "1" and status "C" on every save is what makes the record visible to the
        // filtered readers below.
        history.set("enable", "1");
        history.set("status", "C");

        HISTORY_SERVICE_HELPER.saveOne(history);
    }

    /**
     * Returns the user's active sessions, newest modification first, split into lists under
     * "closed" and "notClosed". A non-blank sessionId narrows the query to that session, and a
     * non-blank search keeps only rows whose name or number contains it.
     */
    public static Map<String, List<Map<String, Object>>> getHistoryList(long userId, String sessionId, String search) {
        QFilter qFilter = new QFilter("user", "=", userId);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        if (!HRStringUtils.isBlank(sessionId)) {
            qFilter.and(new QFilter("session", "=", sessionId));
        }
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("close,name,number,user,session,content,content_tag,think,think_tag,chatsessionid,createtime,modifytime"
                , qFilter.toArray());
        if (null == dynamicObjects) {
            return new HashMap<>();
        }

        // Unread counts are fetched once for all sessions in a single call, keyed by session,
        // instead of once per row.
        List<String> sessionIdList = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getString("session")).collect(Collectors.toList());
        Map<String, Integer> unReadMsgCountMap = new MessageCenterService().getUnReadBizTypeMsgCount(sessionIdList);
        // 按是否已结束分组的会话记录
        Map<String, List<Map<String, Object>>> historyListMap = new HashMap<>();
        List<Map<String, Object>> closedList = new ArrayList<>();
        List<Map<String, Object>> notClosedList = new ArrayList<>();
        // Sorting before the split keeps both lists in descending modifytime order, since forEach
        // on this sequential sorted stream adds rows in that order.
        Arrays.stream(dynamicObjects)
                .sorted(
                        Comparator.comparing((DynamicObject obj) -> obj.getDate("modifytime").getTime()).reversed()
                )
                .forEach(dynamicObject -> {

                    // The search is applied per row here, after unread counts were already fetched
                    // for every row of the query.
                    boolean needSearch = searchHistory(search, dynamicObject);
                    if (!needSearch) {
                        return;
                    }

                    String session = dynamicObject.getString("session");
                    Integer unReadMsgCount = unReadMsgCountMap.get(session);
                    // Sessions with no entry in the unread map report 0 rather than null.
                    if (unReadMsgCount == null) {
                        unReadMsgCount = 0;
                    }
                    String name = dynamicObject.getString("name");
                    Date modifyTime = dynamicObject.getDate("modifytime");
                    boolean close = dynamicObject.getBoolean("close");
                    String number = dynamicObject.getString("number");
                    Map<String, Object> map = new HashMap<>();
                    map.put("historyId", session);
                    map.put("name", name);
                    map.put("messageCount", unReadMsgCount);
                    // modifyTime is sent as a relative label from getHowLongBefore, not as a date.
                    map.put("modifyTime", null == modifyTime ? null : getHowLongBefore(modifyTime));
                    map.put("close", close);
                    map.put("number", number);
                    if (close) {
                        closedList.add(map);
                    } else {
                        notClosedList.add(map);
                    }
                });
        historyListMap.put("closed", closedList);
        historyListMap.put("notClosed", notClosedList);
        return historyListMap;
    }

    /**
     * Returns true when search is blank, so no search keeps every row. Otherwise a row matches if
     * the search text is a substring of the localized name or of the number; a row with no name
     * object is dropped even if its number would match.
     */
    private static boolean searchHistory(String search, DynamicObject history) {
        if (HRStringUtils.isBlank(search)) {
            return true;
        }
        ILocaleString localName = history.getLocaleString("name");
        String number = history.getString("number");
        if (null == localName) {
            return false;
        }
        String name = localName.getLocaleValue();
        return (HRStringUtils.isNotBlank(name) && name.contains(search))
                || (HRStringUtils.isNotBlank(number) && number.contains(search));
    }

    /**
     * Returns the first active record for this user and session, with the entry rows and
     * confirmed-content fields loaded, or null when sessionId is blank or nothing matches.
     */
    public static DynamicObject getHistory(long userId, String sessionId) {
        if (HRStringUtils.isBlank(sessionId)) {
            return null;
        }
        QFilter qFilter = new QFilter("user", "=", userId);
        qFilter.and(new QFilter("session", "=", sessionId));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("entryentity,entryentity.makesurecontent,entryentity.makesurecontent_tag,entryentity.node,makesurecontent,makesurecontent_tag,close,currentnode,name,user,session,content,content_tag,think,think_tag,chatsessionid,createtime,modifytime"
                , qFilter.toArray());
        if (null != dynamicObjects && dynamicObjects.length != 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * Reads the close flag of the first record with this session, with no user, status or enable
     * filter; a blank id or no record gives false.
     */
    public static boolean isHistoryClosed(String sessionId) {
        if (HRStringUtils.isBlank(sessionId)) {
            return false;
        }
        QFilter qFilter = new QFilter("session", "=", sessionId);
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("close", qFilter.toArray());
        if (null != dynamicObjects && dynamicObjects.length != 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            return dynamicObject.getBoolean("close");
        }
        return false;
    }

    /**
     * Batch lookup of active records for many sessions, keyed by session. A null or empty list
     * returns an empty map without querying; if two records share a session, the later one in the
     * query result replaces the earlier.
     */
    public static Map<String, DynamicObject> getHistory(List<String> sessionIdList) {
        if (sessionIdList == null || sessionIdList.isEmpty()) {
            return new HashMap<>(INIT_CAPACITY);
        }
        Map<String, DynamicObject> historyMap = new HashMap<>(INIT_CAPACITY);
        QFilter qFilter = new QFilter("session", "in", sessionIdList);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("entryentity,entryentity.makesurecontent,entryentity.makesurecontent_tag,entryentity.node,makesurecontent,makesurecontent_tag,close,currentnode,name,user,session,content,content_tag,think,think_tag,chatsessionid,createtime,modifytime"
                , qFilter.toArray());
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject == null) {
                    continue;
                }
                String sessionId = dynamicObject.getString("session");
                historyMap.put(sessionId, dynamicObject);
            }
        }
        return historyMap;
    }

    /**
     * Returns null when no active record exists; otherwise the id of the referenced currentnode,
     * read through the dotted property path.
     */
    public static Long getCurrentNodeId(long userId, String sessionId) {
        DynamicObject history = getHistory(userId, sessionId);
        if (null == history) {
            return null;
        }
        return history.getLong("currentnode.id");
    }

    /**
     * Saves one already-loaded record by wrapping it in a one-element array.
     */
    public static void save(DynamicObject dynamicObject) {
        HISTORY_SERVICE_HELPER.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * A null or empty collection is skipped, so no save call is made with nothing to write.
     */
    public static void save(DynamicObjectCollection coll) {
        if (coll != null && coll.size() > 0) {
            HISTORY_SERVICE_HELPER.save(coll);
        }
    }

    /**
     * Turns the content confirmed on the type "E" node, stored under "channelIdListContent" by
     * toMap, into a map from channel id to selected item ids. For content
     * [{"channelId":"5","selected":["a","b"]}] the result is {5: ["a","b"]}. Entries that are
     * null, fail to parse to an object, or have a missing or empty "selected" array are skipped.
     */
    public static Map<Long, List<String>> getNeedExecuteChannel(String sessionId) {
        log.info("OrchestrationService#getNeedExecuteChannel by session {}", sessionId);
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Object> historyDetail = getHistoryDetail(currUserId, sessionId);
        Object channelIdListContent = historyDetail.get("channelIdListContent");
        log.info("OrchestrationService#getNeedExecuteChannel channelIdListContent {}", channelIdListContent);
        // No confirmed channel content yields an empty map, not null.
        if (null == channelIdListContent) {
            return new HashMap<>();
        }
        Map<Long, List<String>> resultMap = new HashMap<>();
        JSONArray channelSelectedArray = JSONArray.parseArray(channelIdListContent.toString());
        channelSelectedArray.forEach(selectedChannel -> {
            if (null == selectedChannel) {
                return;
            }
            JSONObject selectedChannelObject = JSONObject.parseObject(selectedChannel.toString());
            if (null == selectedChannelObject) {
                return;
            }
            JSONArray selectedItemIdList = selectedChannelObject.getJSONArray("selected");
            if (null == selectedItemIdList || selectedItemIdList.isEmpty()) {
                return;
            }
            String channelId = selectedChannelObject.getString("channelId");
            List<String> selectedItemIdContentList = JSONObject.parseArray(selectedItemIdList.toJSONString(), String.class);
            // channelId must be a numeric string; a later entry with the same channelId replaces
            // the earlier one.
            resultMap.put(Long.parseLong(channelId), selectedItemIdContentList);
        });
        log.info("OrchestrationService#getNeedExecuteChannel resultMap size {}", resultMap.size());
        return resultMap;
    }

    /**
     * Uses the same filters as getHistory but also loads each entry's node type so toMap can pick
     * out confirmed contents. Any miss gives an empty map, so callers can call get without a null
     * check.
     */
    public static Map<String, Object> getHistoryDetail(long userId, String sessionId) {
        if (HRStringUtils.isBlank(sessionId)) {
            return new HashMap<>();
        }
        QFilter qFilter = new QFilter("user", "=", userId);
        qFilter.and(new QFilter("session", "=", sessionId));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        String properties = "entryentity.node,entryentity.node.nodetype,entryentity.node.id,entryentity.makesurecontent,entryentity.makesurecontent_tag,close,currentnode,name,user,session,content,content_tag,think,think_tag,chatsessionid,createtime,modifytime";
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query(properties, qFilter.toArray());
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return new HashMap<>();
        }
        return toMap(dynamicObjects);
    }

    /**
     * Unlike getHistory, no user filter is applied, so any user's active record for the session
     * can be returned; the first match or null.
     */
    public static DynamicObject getHistoryDetailForTask(String sessionId) {
        if (HRStringUtils.isBlank(sessionId)) {
            return null;
        }
        QFilter qFilter = new QFilter("session", "=", sessionId);
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("user,session,currentnode,content,content_tag,think,think_tag,createtime,modifytime,modifier,creator"
                , qFilter.toArray());
        if (null != dynamicObjects && dynamicObjects.length != 0) {
            return dynamicObjects[0];
        }
        return null;
    }

    /**
     * 将第一条会话记录及其已确认的节点内容转换为 Map
     */
    private static Map<String, Object> toMap(DynamicObject[] dynamicObjects) {
        Map<String, Object> param = new HashMap<>();
        // Index 0 is read unconditionally; getHistoryDetail checks that the array is non-empty
        // before calling.
        DynamicObject dynamicObject = dynamicObjects[0];
        param.put("name", dynamicObject.getString("name"));
        param.put("chatSessionId", dynamicObject.getString("chatsessionid"));
        param.put("historyId", dynamicObject.getString("session"));
        // Content and think come from the _tag fields, which are the ones saveHistory writes.
        param.put("content", dynamicObject.getString("content_tag"));
        param.put("think", dynamicObject.getString("think_tag"));

        param.put("currentNodeId", dynamicObject.getLong("currentnode.id"));
        param.put("close", dynamicObject.getBoolean("close"));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
        dynamicObjectCollection.forEach(dy -> {
            String nodeType = dy.getString("node.nodetype");
            String makeSureContent = dy.getString("makesurecontent_tag");
            if ("D".equals(nodeType) && HRStringUtils.isNotEmpty(makeSureContent)) {
                param.put("jd", makeSureContent);
            } else if ("E".equals(nodeType) && HRStringUtils.isNotEmpty(makeSureContent)) {
                param.put("channelIdListContent", makeSureContent);
            } else if ("H".equals(nodeType) && HRStringUtils.isNotEmpty(makeSureContent)) {
                param.put("selectCandidateIdList", makeSureContent);
            } else if ("I".equals(nodeType) && HRStringUtils.isNotEmpty(makeSureContent)) {
                param.put("invitation", makeSureContent);
            }
        });
        return param;
    }

    /**
     * Builds a localized relative-time label from the gap between now and date, using whole-unit
     * integer division at each step. For a gap of 5,400,000 ms: 5400 seconds, 90 minutes, 1 hour,
     * so the hours template is filled with 1.
     */
    private static String getHowLongBefore(Date date) {
        Date now = new Date();

        long diffMillis = now.getTime() - date.getTime();
        // A date later than now gets a fixed label instead of a negative count.
        if (diffMillis < 0) {
            return ResManager.loadKDString("未来时间", "SessionHistoryService_0", "tsc-recru-business");
        }

        long seconds = diffMillis / 1000;
        if (seconds < 60) {
            return ResManager.loadKDString("刚刚", "SessionHistoryService_1", "tsc-recru-business");
        }

        long minutes = seconds / 60;
        if (minutes < 60) {
            return ResManager.loadKDString("{0}分钟前", "SessionHistoryService_2", "tsc-recru-business", minutes);
        }

        long hours = minutes / 60;
        if (hours < 24) {
            return ResManager.loadKDString("{0}小时前", "SessionHistoryService_3", "tsc-recru-business", hours);
        }

        // Under 30 days the label stays in days; from 30 on, months are days divided by 30, so 400
        // days gives 13 months and then 1 year.
        long days = hours / 24;
        if (days < 30) {
            return ResManager.loadKDString("{0}天前", "SessionHistoryService_4", "tsc-recru-business", days);
        }

        long months = days / 30; // 这里只是简单的估算，因为一个月的天数不是固定的
        if (months < 12) {
            return ResManager.loadKDString("{0}个月前", "SessionHistoryService_5", "tsc-recru-business", months);
        }

        long years = months / 12; // 同样的，这里也是简单的估算
        return ResManager.loadKDString("{0}年前", "SessionHistoryService_6", "tsc-recru-business", years);
    }

    /**
     * Renames only an active record of this user and session and bumps modifytime, which moves it
     * to the top of getHistoryList. A blank id or no match returns silently.
     */
    public static void updateName(long userId, String sessionId, String name) {
        if (HRStringUtils.isBlank(sessionId)) {
            return;
        }
        QFilter qFilter = new QFilter("user", "=", userId);
        qFilter.and(new QFilter("session", "=", sessionId));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("close,name,user,session,content,content_tag,think,think_tag,chatsessionid,createtime,modifytime"
                , qFilter.toArray());
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return;
        }
        DynamicObject dynamicObject = dynamicObjects[0];
        dynamicObject.set("name", name);
        dynamicObject.set("modifytime", new Date());
        HISTORY_SERVICE_HELPER.saveOne(dynamicObject);
    }

    /**
     * Soft-deletes the current user's records for the session by setting enable to "0", which
     * hides them from every filtered reader. The existence lookup ignores status and enable, so a
     * record that is already disabled still counts as existing.
     */
    public static Map<String, Object> deleteHistory(String historyId) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", "1");
        result.put("msgType", "tips");

        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("enable",
                new QFilter[]{new QFilter("user", "=", currUserId).and(new QFilter("session", "=", historyId))});
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            result.put("success", "0");
            result.put("msg", ResManager.loadKDString("当前会话不存在。", "SessionHistoryService_7", "tsc-recru-business"));
            return result;
        }

        // jd 去掉删除功能
        Map<String, Object> historyDetailMap = getHistoryDetail(currUserId, historyId);
        if (historyDetailMap.get("jd") != null) {
            result.put("success", "0");
            result.put("msg", ResManager.loadKDString("已确认JD的招聘任务不允许删除。", "SessionHistoryService_8", "tsc-recru-business"));
            return result;
        }

        // Every matching record is switched off and saved in one batch.
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            dynamicObject.set("enable", "0");
        });
        HISTORY_SERVICE_HELPER.save(dynamicObjects);
        return result;
    }

    /**
     * Marks the current user's records for the session as closed and moves them to the node whose
     * type is NodeTypeEnum.M. It refuses, leaving the records untouched, when the id is blank, no
     * record matches, or getToInterviewInfo returns any rows; the count of those rows fills the
     * message.
     */
    public static Map<String, Object> close(String sessionId) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", "1");
        result.put("msgType", "tips");
        if (HRStringUtils.isBlank(sessionId)) {
            result.put("success", "0");
            result.put("msg", ResManager.loadKDString("当前会话不存在。", "SessionHistoryService_7", "tsc-recru-business"));
            return result;
        }
        long userId = RequestContext.get().getCurrUserId();

        QFilter qFilter = new QFilter("user", "=", userId);
        qFilter.and(new QFilter("session", "=", sessionId));
        DynamicObject[] dynamicObjects = HISTORY_SERVICE_HELPER.query("currentnode,close,name,user,session,content,content_tag,think,think_tag,chatsessionid,createtime,modifytime"
                , qFilter.toArray());
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            result.put("success", "0");
            result.put("msg", ResManager.loadKDString("当前会话不存在。", "SessionHistoryService_7", "tsc-recru-business"));
            return result;
        }

        InterviewManageService manageService = new InterviewManageService();
        DynamicObject[] toInterviewInfoArray = manageService.getToInterviewInfo(sessionId);
        if (toInterviewInfoArray != null && toInterviewInfoArray.length > 0) {
            result.put("success", "0");
            result.put("msg", ResManager.loadKDString("当前存在{0}位未完成面试的候选人，无法结束招聘任务。", "SessionHistoryService_9", "tsc-recru-business", toInterviewInfoArray.length));
            return result;
        }

        // 结束会话 则状态改变
        DynamicObject summaryNode = OrchestrationService.getNodeByNodeType(NodeTypeEnum.M.getCode());

        // Held in a local so the lambda can capture it as an effectively final value.
        boolean close = true;
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            dynamicObject.set("close", close);
            dynamicObject.set("currentnode", summaryNode);
        });
        HISTORY_SERVICE_HELPER.save(dynamicObjects);
        return result;
    }

    /**
     * Instance method, unlike the rest; returns every record of the user with the given close
     * flag, ignoring status and enable, so disabled records are included.
     */
    public DynamicObject[] queryHistoryByUserId(long userId, boolean isClose) {
        DynamicObject[] historyDys = HISTORY_SERVICE_HELPER.query("createtime,session,number,name",
                new QFilter[]{
                        new QFilter("user.id", "=", userId),
                        new QFilter("close", "=", isClose)
                });
        return historyDys;
    }


    /**
     * Returns null when the session has no confirmed "jd" content; otherwise hands that text to
     * extractPositionByModel.
     */
    public static JSONObject getPosition(String session, long currUserId) {
        Map<String, Object> historyDetailMap = getHistoryDetail(currUserId, session);
        Object jdObj = historyDetailMap.get("jd");
        if (null == jdObj) {
            return null;
        }
        String jd = jdObj.toString();
        return extractPositionByModel(jd);
    }

    /**
     * 提取出岗位信息
     */
    public static JSONObject extractPositionByModel(String jd) {
        // Fills the prompt's var002 variable with the job description text and runs the prompt
        // synchronously.
        long experiencePromptId = AIPromptService.getPromptId("experience_jd");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("var002", jd);
        Map<String, Object> resultMap = AIPromptService.dealSyncGPTResult2(experiencePromptId, null, paramMap);
        // Only a non-empty result with success true and non-null data is parsed into JSON through
        // LLMJsonUtils; every other outcome logs a warning with the whole result and returns null.
        if (!resultMap.isEmpty() && (boolean) resultMap.get("success")) {
            Object dataObj = resultMap.get("data");
            if (null == dataObj) {
                log.warn("AiRecruitPublishService.handleInternalRecruitmentJdByModelOrDb dataObj is null {}", JSONObject.toJSONString(resultMap));
                return null;
            }
            String dataJson = dataObj.toString();
            return LLMJsonUtils.parseJson(dataJson);
        }
        log.warn("AiRecruitPublishService.handleInternalRecruitmentJdByModelOrDb dealSyncGPTResult2 is empty {}", JSONObject.toJSONString(resultMap));
        return null;
    }
}
