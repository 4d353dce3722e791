/*
 * Types of recruiting channels (channeltype of recru_channel). "A" and "B" are the group-internal
 * and group-external talent pools; the types here are publishing channels.
 */
package kd.tsc.recru.common.enums.channel;

/**
 * 渠道类型
 */
public enum ChannelTypeEnum {
    /** 内部招聘渠道 */
    INNER("C"),
    /** 智联招聘 */
    ZHILIAN("D"),
    /** 猎聘 */
    LIEPIN("E");

    private final String code;

    ChannelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
