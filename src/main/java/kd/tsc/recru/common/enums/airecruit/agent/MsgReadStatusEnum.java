/*
 * Read status of a message-centre message (readstatus).
 */
package kd.tsc.recru.common.enums.airecruit.agent;

/**
 * 消息阅读状态
 */
public enum MsgReadStatusEnum {
    UNREAD("unread"),
    READ("read"),
    DELETED("deleted");

    private final String code;

    MsgReadStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
