/*
 * Type of a message-centre message (type); user messages use the literal "user".
 */
package kd.tsc.recru.common.enums.airecruit.agent;

/**
 * 消息类型
 */
public enum MsgTypeEnum {
    BUSINESS("business");

    private final String code;

    MsgTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
