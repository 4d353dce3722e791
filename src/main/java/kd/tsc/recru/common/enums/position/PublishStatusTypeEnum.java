/*
 * Publish status of a position (publishstatus of recru_aiposition); new positions start open.
 */
package kd.tsc.recru.common.enums.position;

/**
 * 职位发布状态
 */
public enum PublishStatusTypeEnum {
    OPEN("10"),
    CLOSE("20");

    private final String code;

    PublishStatusTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
