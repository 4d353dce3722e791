/*
 * One chat message as the front end sends it, parsed by fastjson from the request map: the agent,
 * the session (blank for a new one), the message (blank for a new one), its role, operation,
 * status and content (text or a JSON structure). callLLM tells whether the model is to be called
 * next; the caller sets it from the request's isCallLLM.
 */
package kd.tsc.recru.common.dto.infra;

public class ChatDto {
    // 智能体ID
    private String agentId;
    // 会话ID
    private String sessionId;
    // 智能体会话ID
    private String agentSessionId;
    // 会话状态
    private String sessionStatus;
    // 消息ID
    private String messageId;
    // 消息角色
    private String role;
    // 操作
    private String operation;
    // 消息状态
    private String status;
    // 消息内容
    private Object content;
    // 是否调用大模型
    private boolean callLLM;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAgentSessionId() {
        return agentSessionId;
    }

    public void setAgentSessionId(String agentSessionId) {
        this.agentSessionId = agentSessionId;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public boolean getCallLLM() {
        return callLLM;
    }

    public void setCallLLM(boolean callLLM) {
        this.callLLM = callLLM;
    }
}
