/*
 * Records chat turns and reads back chat history for an agent. The chat method turns the request
 * map into a ChatDto and creates or reuses a session. It then stamps that session, creates or
 * updates the message, and returns the agent, session and message ids, plus AI info when asked.
 * The history method loads the current user's sessions and their messages, then returns one entry
 * per session with its messages ordered by sequence.
 */
package kd.tsc.recru.business.application.infra;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tsc.recru.business.application.team.TeamApp;
import kd.tsc.recru.business.domain.infra.ChatHistoryDomainService;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.infra.ChatDto;

public class ChatInfraApp {
    private ChatHistoryDomainService chatHistoryDomainService = new ChatHistoryDomainService();
    private TeamApp teamApp = new TeamApp();

    public Map<String, Object> chat(Map<String, Object> params) {
        // Mapping is done through a JSON round trip. The LLM flag is then set from the raw
        // "isCallLLM" value: only a string that parses as "true" (any case) enables it, and a
        // missing value disables it.
        ChatDto chatDto = JSONObject.parseObject(JSONObject.toJSONString(params), ChatDto.class);
        chatDto.setCallLLM(params.get("isCallLLM") != null && Boolean.parseBoolean(params.get("isCallLLM").toString()));

        // 保存/更新会话
        String agentId = chatDto.getAgentId();
        String sessionIdStr = chatDto.getSessionId();
        long sessionId;
        // A blank id starts a new session for the agent; otherwise the id must be numeric, or
        // Long.parseLong throws NumberFormatException.
        if (HRStringUtils.isBlank(sessionIdStr)) {
            // 空会话，新会话
            sessionId = chatHistoryDomainService.saveSession(agentId);
        } else {
            sessionId = Long.parseLong(sessionIdStr);
        }
        // 更新会话
        chatHistoryDomainService.updateSession(sessionId, chatDto.getAgentSessionId(), chatDto.getSessionStatus(), new Date());
        // The resolved id is written back before saveMessage receives the DTO.
        chatDto.setSessionId(String.valueOf(sessionId));

        // 保存/更新消息
        String messageIdStr = chatDto.getMessageId();
        long messageId;
        if (HRStringUtils.isBlank(messageIdStr)) {
            messageId = chatHistoryDomainService.saveMessage(chatDto);
        } else {
            messageId = Long.parseLong(messageIdStr);
            // For an existing message only its content is replaced, stored as the JSON of the DTO
            // content.
            chatHistoryDomainService.updateMessageById(messageId, JSONObject.toJSONString(chatDto.getContent()));
        }
        chatDto.setMessageId(String.valueOf(messageId));
        Map<String, Object> result = new HashMap<>();
        if (chatDto.getCallLLM()) {
            // AI info is written into result first, so the three ids put afterwards replace any
            // keys of the same name.
            teamApp.getAiInfo(result, agentId);
        }

        // 设置智能体ID、会话ID、消息ID
        result.put("agentId", agentId);
        result.put("sessionId", sessionId);
        result.put("messageId", messageId);
        return result;
    }

    public List<Map<String, Object>> getHistory(String agentId) {
        // History is limited to sessions created by the current user.
        long currUserId = RequestContext.get().getCurrUserId();

        // 根据当前用户ID和智能体ID,获取会话列表
        DynamicObject[] sessionArray = chatHistoryDomainService.getSessionByCreator(currUserId, agentId);
        if (null == sessionArray || sessionArray.length == 0) {
            return Lists.newArrayList();
        }
        // Collectors.toMap throws IllegalStateException if two sessions share an id.
        Map<Long, DynamicObject> sessionMap = Arrays.stream(sessionArray)
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject));

        // 获取当前用户和智能体下的所有消息
        List<Long> sessionIdList = Arrays.stream(sessionArray).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        DynamicObject[] messageArray = chatHistoryDomainService.getMessageBySession(sessionIdList);
        // Sessions without any message are left out, and no messages at all gives an empty list.
        if (null == messageArray || messageArray.length == 0) {
            return Lists.newArrayList();
        }

        // 按会话组织数据
        List<Map<String, Object>> chatHistoryList = new ArrayList<>(sessionArray.length);
        // groupingBy returns a HashMap, so the order of sessions in the result is not defined;
        // only messages within a session are ordered.
        Map<Long, List<DynamicObject>> messageMap = Arrays.stream(messageArray)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("session.id")));
        messageMap.forEach((sessionId, messageList) -> {
            DynamicObject session = sessionMap.get(sessionId);
            // Messages whose session id is not among the loaded sessions are skipped.
            if (null == session) {
                return;
            }
            Map<String, Object> sessionMessageMap = new HashMap<>();
            chatHistoryList.add(sessionMessageMap);

            // 消息排序
            messageList.sort((left, right) -> {
                // Sorting is ascending by message_seq: sequences 3, 1, 2 come out as 1, 2, 3.
                int seq = left.getInt("message_seq"), seq1 = right.getInt("message_seq");
                if (seq == seq1) {
                    return 0;
                }
                return seq < seq1 ? -1 : 1;
            });

            // 封装会话结果
            sessionMessageMap.put("sessionId", sessionId);
            sessionMessageMap.put("sessionStatus", session.getString("session_status"));
            sessionMessageMap.put("agentSessionId", session.getString("agent_session"));
            // The agent id is read back from the session's biz_scene field.
            sessionMessageMap.put("agentId", session.getString("biz_scene"));

            // 封装会话消息结果
            List<Map<String, Object>> messageContentList = new ArrayList<>();
            sessionMessageMap.put("messageContent", messageContentList);
            messageList.forEach(msg -> {
                Map<String, Object> message = new HashMap<>();
                message.put("messageId", msg.getLong("id"));
                message.put("content", msg.getString("content_tag"));
                message.put("role", msg.getString("message_role"));
                message.put("seq", msg.getInt("message_seq"));
                messageContentList.add(message);
            });
        });

        return chatHistoryList;
    }

    /**
     * Returns only what getAiInfo places into a fresh map.
     */
    public Map<String, Object> getAIInfo(String agentId) {
        Map<String, Object> result = new HashMap<>(16);
        teamApp.getAiInfo(result, agentId);
        return result;
    }
}
