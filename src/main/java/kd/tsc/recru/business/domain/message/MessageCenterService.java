/*
 * Reads and updates rows of the recru_message_center entity for chat sessions. It counts unread
 * business messages per session, lists them as MessageVo objects and sets their read status. Every
 * query builds an AND-ed QFilter chain on session, readstatus, type and often expiredate. Matching
 * rows then go either to coverMsgDy2VoList for conversion, or back to save or update after their
 * readstatus is changed. getUnReadBizMsgList both returns messages and marks them read, so a
 * second call for the same session does not return them again.
 */
package kd.tsc.recru.business.domain.message;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.enums.airecruit.agent.MsgReadStatusEnum;
import kd.tsc.recru.common.enums.airecruit.agent.MsgTypeEnum;
import kd.tsc.recru.common.vo.MessageVo;
import kd.tsc.recru.common.vo.MsgUserVo;

/**
 * 消息中心
 */
public class MessageCenterService {

    private static final Log LOG = LogFactory.getLog(MessageCenterService.class);

    /**
     * Shared static helper used only by the two user-message methods at the end; the other methods
     * create their own helper on each call.
     */
    private static final HRBaseServiceHelper hrBaseServiceHelper = HRBaseServiceHelper.create("recru_message_center");

    /**
     *批量获取特殊会话业务消息的未读消息数
     * @return  key: sessionId
     * value：未读消息数
     */
    public Map<String,Integer> getUnReadBizTypeMsgCount(List<String> sessionIdList) {
        // Null or empty input returns an empty mutable map without querying, so callers never
        // receive null.
        if(sessionIdList == null || sessionIdList.isEmpty()){
            return new HashMap<>(16);
        }
        HRBaseServiceHelper messageCenterHelper = new HRBaseServiceHelper("recru_message_center");
        QFilter filter = new QFilter("session", "in", sessionIdList);
        filter.and(new QFilter("readstatus", "=", MsgReadStatusEnum.UNREAD.getCode()));
        filter.and(new QFilter("type", "=", MsgTypeEnum.BUSINESS.getCode()));
        // Only messages whose expiry is now or later are counted; expired unread rows are left out
        // here.
        filter.and(new QFilter("expiredate",">=",new Date()));
        DynamicObject[] msgDys = messageCenterHelper.query("id,session",new QFilter[]{filter});
        Map<String,Integer> resultMap = new HashMap<>(16);
        // Counts rows per session. For example, three matching rows for session A and one for B
        // give {A=3, B=1}. Sessions with no matching row are absent from the map rather than
        // mapped to 0.
        for(DynamicObject msgDy:msgDys){
            if(msgDy != null){
                String sessionId = msgDy.getString("session");
                Integer count = resultMap.get(sessionId);
                if(count == null){
                    count = 0;
                }
                count +=1;
                resultMap.put(sessionId,count);
            }
        }
        return resultMap;
    }


    /**
     * 将会话未读业务消息置为已读
     * type = business
     */
    public boolean updateBizMsg2ReadStatus(String sessionId) {
        LOG.info("updateMsg2ReadStatus sessionid:{}",sessionId);
        // A blank session returns false before any query, the same result a failed query or save
        // gives.
        if (HRStringUtils.isBlank(sessionId)) {
            return false;
        }
        boolean success = false;
        try{
            // Unlike the count and list methods, this filter has no expiredate condition, so
            // expired unread business messages are marked read as well.
            QFilter filter = new QFilter("session", "=", sessionId);
            filter.and(new QFilter("readstatus", "=", MsgReadStatusEnum.UNREAD.getCode()));
            filter.and(new QFilter("type", "=", MsgTypeEnum.BUSINESS.getCode()));
            HRBaseServiceHelper messageCenterHelper = new HRBaseServiceHelper("recru_message_center");
            DynamicObject[] msgDys = messageCenterHelper.query("id,readdate,readstatus",new QFilter[]{filter});
            for (DynamicObject msgDy : msgDys) {
                if (msgDy != null) {
                    msgDy.set("readdate", new Date());
                    msgDy.set("readstatus", MsgReadStatusEnum.READ.getCode());
                }
            }
            // Save is skipped when nothing matched, yet success still becomes true, so true means
            // no exception was thrown, not that rows changed.
            if(msgDys.length > 0){
                messageCenterHelper.save(msgDys);
            }
            success = true;
        }catch (Exception e){
            LOG.warn("updateMsg2ReadStatus error",e);
        }
        return success;
    }


    /**
     * 获取会话待读消息信息，如果触达了，状态置为已读
     * type = business
     */
    public List<MessageVo> getUnReadBizMsgList(String sessionId) {
        if (HRStringUtils.isBlank(sessionId)) {
            return new ArrayList<>(16);
        }
        QFilter filter = new QFilter("session", "=", sessionId);
        filter.and(new QFilter("readstatus", "=", MsgReadStatusEnum.UNREAD.getCode()));
        filter.and(new QFilter("type", "=", MsgTypeEnum.BUSINESS.getCode()));
        filter.and(new QFilter("expiredate",">=",new Date()));
        HRBaseServiceHelper messageCenterHelper = new HRBaseServiceHelper("recru_message_center");
        // Rows are sorted by createtime ascending, so the returned list is oldest first.
        DynamicObject[] msgDys = messageCenterHelper.query("id,number,type,title,content_tag,readstatus,triggertype,expiredate,readdate,session,biztype,notificationtype,user.id,user.number,user.name", new QFilter[]{filter},"createtime asc");
        // Conversion runs before the rows are changed, so the returned VOs carry the unread status
        // and the readdate values as loaded.
        List<MessageVo> messageVoList = coverMsgDy2VoList(msgDys);

        // Every returned message is then stamped with the current time and marked read. Reading
        // the list therefore consumes it: a repeat call returns only messages that became unread
        // since.
        for (DynamicObject msgDy : msgDys) {
            if (msgDy != null) {
                msgDy.set("readdate", new Date());
                msgDy.set("readstatus", MsgReadStatusEnum.READ.getCode());
            }
        }
        if(msgDys.length > 0){
            messageCenterHelper.save(msgDys);
        }
        return messageVoList;
    }

    /**
     * 获取会话所有消息信息包括可读和等待触达的
     */
    public List<MessageVo> getAllBizMsgList(String sessionId) {
        if (HRStringUtils.isBlank(sessionId)) {
            return new ArrayList<>(16);
        }
        QFilter filter = new QFilter("session", "=", sessionId);
        // The filter is on type user and excludes only deleted rows, with no readstatus or expiry
        // limit, so read, unread and expired rows are all returned, oldest first.
        filter.and(new QFilter("type", "=", "user"));
        filter.and(new QFilter("readstatus", "!=", MsgReadStatusEnum.DELETED.getCode()));
        HRBaseServiceHelper messageCenterHelper = new HRBaseServiceHelper("recru_message_center");
        DynamicObject[] msgDys = messageCenterHelper.query("id,number,type,title,content_tag,readstatus,triggertype,expiredate,readdate,session,biztype,notificationtype,user.id,user.number,user.name", new QFilter[]{filter},"createtime asc");
        List<MessageVo> messageVoList = coverMsgDy2VoList(msgDys);
        return messageVoList;
    }

    /**
     * Converts loaded rows into MessageVo objects in input order and skips null entries; null or
     * empty input gives an empty list.
     */
    private List<MessageVo> coverMsgDy2VoList(DynamicObject[] msgDys) {
        List<MessageVo> messageVoList = new ArrayList<>(16);
        if (msgDys == null || msgDys.length == 0) {
            return messageVoList;
        }
        // SimpleDateFormat is not thread-safe, so one is created per call and shared only within
        // this loop.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject msgDy : msgDys) {
            if (msgDy != null) {
                MessageVo messageVo = new MessageVo();
                messageVo.setId(msgDy.getLong("id"));
                messageVo.setNumber(msgDy.getString("number"));
                messageVo.setType(msgDy.getString("type"));
                String bizType = msgDy.getString("biztype");
                // Only interviewresult messages get the fixed node id; every other biz type leaves
                // nodeId unset.
                if("interviewresult".equals(bizType)){
                    messageVo.setNodeId("2208732348864804864");
                }
                messageVo.setBizType(bizType);
                messageVo.setNotificationType(msgDy.getString("notificationtype"));
                messageVo.setTitle(msgDy.getString("title"));
                String contentTag = msgDy.getString("content_tag");
                if (!HRStringUtils.isBlank(contentTag)) {
                    try {
                        // If content_tag parses to a map with an id key, that id is replaced by a
                        // newly generated long id as a string. For example, {"id":"5","x":1}
                        // becomes {"id":"<new id>","x":1}. Each conversion yields a different id,
                        // and the stored row is not changed.
                        Map map = JSON.parseObject(contentTag, Map.class);
                        if (map != null && map.containsKey("id")) {
                            map.put("id", ID.genLongId() + "");
                            contentTag = JSON.toJSONString(map);
                        }
                    } catch (Exception e) {
                        LOG.warn("kd.tsc.recru.business.domain.message.coverMsgDy2VoList parse json error", e);
                    }
                }
                messageVo.setContent(contentTag);
                messageVo.setReadStatus(msgDy.getString("readstatus"));
                messageVo.setTriggerType(msgDy.getString("triggertype"));
                Date expireDate = msgDy.getDate("expiredate");
                // A null expiry or read date leaves the matching VO field unset rather than empty.
                if (expireDate != null) {
                    messageVo.setExpireDate(sdf.format(expireDate));
                }
                Date readDate = msgDy.getDate("readdate");
                if (readDate != null) {
                    messageVo.setReadDate(sdf.format(readDate));
                }
                messageVo.setSessionId(msgDy.getString("session"));
                MsgUserVo msgUserVo = new MsgUserVo();
                DynamicObject user = msgDy.getDynamicObject("user");
                if (user != null) {
                    msgUserVo.setId(user.getLong("id"));
                    msgUserVo.setNumber(user.getString("number"));
                    msgUserVo.setName(user.getString("name"));
                }
                messageVo.setUser(msgUserVo);
                messageVoList.add(messageVo);
            }
        }
        return messageVoList;
    }

    /**
     * 获取用户消息中心的消息
     *
     * @param session 会话ID列表
     * @return 未读且已过期的用户消息
     */
    public DynamicObject[] getUnReadUserMessageBySession(List<String> session) {
        // The list goes straight into the in filter. Matches only unread user messages of trigger
        // type until_read whose expiry is already in the past.
        QFilter qFilter = new QFilter("session", "in", session);
        qFilter.and(new QFilter("readstatus", "=", "unread"));
        qFilter.and(new QFilter("expiredate", "<", new Date()));
        qFilter.and(new QFilter("type", "=", "user"));
        qFilter.and(new QFilter("triggertype", "=", "until_read"));
        return hrBaseServiceHelper.query("id,content,content_tag,session,readstatus", new QFilter[]{qFilter});
    }

    /**
     * 根据会话设置用户消息为已读
     *
     * @param session 会话ID
     */
    public void setReadUserMessageBySession(String session) {
        // Wraps the single session in a list to reuse the query above, so only expired until_read
        // user messages are affected.
        DynamicObject[] unReadUserMessageBySession = getUnReadUserMessageBySession(Lists.newArrayList(session));
        if(null == unReadUserMessageBySession || unReadUserMessageBySession.length==0){
            return;
        }
        // Rows are written with update rather than save; nothing is written when none match.
        Arrays.stream(unReadUserMessageBySession).forEach(dynamicObject -> dynamicObject.set("readstatus", "read"));
        hrBaseServiceHelper.update(unReadUserMessageBySession);
    }
}
