/*
 * One message-centre message as shown to the caller; dates are "yyyy-MM-dd HH:mm:ss" text.
 */
package kd.tsc.recru.common.vo;

/**
 * 消息
 */
public class MessageVo {
    /**
     * A boxed Long, so an id that is absent stays null instead of becoming 0.
     */
    private Long id;
    private String number;
    /**
     * Carries a type code such as business (MsgTypeEnum) or user; any string is accepted.
     */
    private String type;
    /**
     * The node id is text and is stored as given, null included.
     */
    private String nodeId;
    private String bizType;
    private String notificationType;
    private String title;
    private String content;
    /**
     * Holds one of the MsgReadStatusEnum codes (unread, read or deleted), but the setter accepts
     * any string and does not check it against those codes.
     */
    private String readStatus;
    private String triggerType;
    /**
     * Expiry and read dates are preformatted text; nothing here compares them or checks their
     * order.
     */
    private String expireDate;
    private String readDate;
    /**
     * The session id is kept as text with no check.
     */
    private String sessionId;
    /**
     * A nested MsgUserVo that serialises as its own object; it is null when no user has been set.
     */
    private MsgUserVo user;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public MsgUserVo getUser() {
        return user;
    }

    /**
     * Stores the reference, not a copy, so later changes to that user object show through this
     * message.
     */
    public void setUser(MsgUserVo user) {
        this.user = user;
    }
}
