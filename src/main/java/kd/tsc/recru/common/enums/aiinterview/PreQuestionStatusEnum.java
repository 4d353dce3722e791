/*
 * Status of a prepared interview question (questionstatus); answered questions are marked "20".
 */
package kd.tsc.recru.common.enums.aiinterview;

/**
 * 预置问题状态
 */
public enum PreQuestionStatusEnum {
    PENDING("10");

    private final String code;

    PreQuestionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
