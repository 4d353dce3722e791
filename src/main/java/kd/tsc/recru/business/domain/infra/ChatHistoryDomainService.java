/*
 * Stores chat history as two linked tables, sessions and messages, both with bill status "C". The
 * constructor binds one helper per table, and every method reads or writes through those helpers.
 * A message is saved under an existing session id, or under a new session created on the spot when
 * none is given. Its sequence number comes from counting the session's current messages. A message
 * starts with the status supplied by the caller and is later finalized by updateMessageById.
 */
package kd.tsc.recru.business.domain.infra;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.UniqueIdUtil;
import kd.tsc.recru.common.dto.infra.ChatDto;

/**
 * @description 历史聊天记录
 */
public class ChatHistoryDomainService {


    private static final String RECRU_SESSION = "recru_session";
    private static final String RECRU_MESSAGE = "recru_message";
    private HRBaseServiceHelper sessionServiceHelper;
    private HRBaseServiceHelper messageServiceHelper;

    public  ChatHistoryDomainService(){
        sessionServiceHelper = new HRBaseServiceHelper(RECRU_SESSION);
        messageServiceHelper = new HRBaseServiceHelper(RECRU_MESSAGE);
    }


    /**
     * Creates a session owned by the current request user and returns its freshly generated long
     * id, which callers use as the session foreign key. The same generated unique id serves as
     * both bill number and initial title. The session starts with status "1", and all four
     * timestamps are set to one shared instant.
     */
    public long saveSession(String agentId){
        DynamicObject session = sessionServiceHelper.generateEmptyDynamicObject();
        Date now = new Date();
        String billNo = UniqueIdUtil.generateGlobalUniqueId();
        long currUserId = RequestContext.get().getCurrUserId();
        long id = ID.genLongId();
        session.set("id", id);
        session.set("billno", billNo);
        session.set("title", billNo);
        session.set("billstatus", "C");
        session.set("biz_scene", agentId);
        session.set("session_status", "1");
        session.set("last_message_time", now);
        session.set("createtime", now);
        session.set("creator", currUserId);
        session.set("modifytime", now);
        session.set("modifier", currUserId);
        sessionServiceHelper.save(new DynamicObject[]{session});
        return id;
    }

    /**
     * Returns the user's sessions for one agent/scene in createtime order; only rows with bill
     * status "C" are included.
     */
    public DynamicObject[] getSessionByCreator(long userId, String agentId){

        QFilter[] filters = new QFilter[]{
                new QFilter("creator","=",userId),
                new QFilter("billstatus","=","C"),
                new QFilter("biz_scene","=",agentId),
        };
        return sessionServiceHelper.query("id,title,biz_scene,agent_session,session_status,last_message_time", filters, "createtime");

    }

    /**
     * Partial update: blank strings and a null date leave the stored values untouched, so callers
     * can change one field alone. An unknown sessionId returns silently without error.
     */
    public void updateSession(long sessionId, String agentSessionId, String sessionStatus, Date lastMessageTime){
        QFilter[] filters = new QFilter[]{
                new QFilter("id","=",sessionId),
        };
        // Only the three updatable fields are loaded, and the same object is saved back.
        DynamicObject session = sessionServiceHelper.queryOne("last_message_time,agent_session,session_status", filters);
        if(null == session){
            return;
        }
        if(HRStringUtils.isNotBlank(agentSessionId)){

            session.set("agent_session", agentSessionId);
        }
        if(HRStringUtils.isNotBlank(sessionStatus)){
            session.set("session_status", sessionStatus);
        }
        if(lastMessageTime != null){
            session.set("last_message_time", lastMessageTime);
        }
        sessionServiceHelper.save(new DynamicObject[]{session});
    }

    /**
     * Accepts several session ids in a single "in" query so history for many sessions can be
     * fetched at once.
     */
    public DynamicObject[] getMessageBySession(List<Long> sessionIdList){
        return messageServiceHelper.query("session,message_role,message_seq,is_call_llm,operation,content,content_tag,message_status",
                new QFilter[]{
                new QFilter("billstatus","=","C"),
                new QFilter("session","in",sessionIdList)});
    }
    /**
     * Returns the new message id. A blank session id on the DTO creates a session via saveSession,
     * so the first message of a conversation also opens it. A non-blank id must parse as a long,
     * otherwise Long.parseLong throws.
     */
    public long saveMessage(ChatDto chatDto){

        String sessionIdStr = chatDto.getSessionId();
        long sessionId = 0L;
        if(HRStringUtils.isBlank(sessionIdStr)){
            sessionId = saveSession(chatDto.getAgentId());
        }else {
            sessionId = Long.parseLong(sessionIdStr);
        }
        // The sequence is the count of existing messages plus one, so a session with 3 messages
        // gives the new one seq 4. Two saves to the same session at the same moment could both
        // read 3, because counting and saving are separate steps.
        DynamicObject[] messageBySessionArray = getMessageBySession(Lists.newArrayList(sessionId));
        int seq = null == messageBySessionArray ? 1 : messageBySessionArray.length+1;
        Date now = new Date();
        DynamicObject message = messageServiceHelper.generateEmptyDynamicObject();
        long currUserId = RequestContext.get().getCurrUserId();
        long id = ID.genLongId();
        message.set("id", id);
        message.set("billno", UniqueIdUtil.generateGlobalUniqueId());
        message.set("billstatus", "C");
        message.set("session", sessionId);
        message.set("message_role", chatDto.getRole());
        message.set("message_seq", seq);
        message.set("is_call_llm", chatDto.getCallLLM());
        message.set("operation", chatDto.getOperation());
        // The DTO content is stored in content_tag; the content field is left unset here.
        message.set("content_tag", chatDto.getContent());
        message.set("message_status", chatDto.getStatus());
        message.set("creator", currUserId);
        message.set("modifytime", now);
        message.set("createtime", now);
        message.set("modifier", currUserId);

        messageServiceHelper.save(new DynamicObject[]{message});
        return id;

    }

    /**
     * Finalizes a message by replacing its content_tag and setting status "1". The filter only
     * matches messages in status "0" or "2", so a message already at "1", or a missing id, is left
     * as is without error.
     */
    public void updateMessageById(long messageId, String content){
        QFilter[] filters = new QFilter[]{
                new QFilter("id","=",messageId),
                new QFilter("message_status","in", Lists.newArrayList("0","2")),
        };
        DynamicObject message = messageServiceHelper.queryOne("message_status,content,content_tag", filters);
        if(null == message){
            return;
        }
        message.set("content_tag", content);
        message.set("message_status", "1");
        messageServiceHelper.save(new DynamicObject[]{message});

    }



}
