/*
 * Status of an AI interview (interviewstatus of recru_ai_interview and recru_edu_interview).
 */
package kd.tsc.recru.common.enums.aiinterview;

/**
 * 面试状态
 */
public enum InterviewStatusEnum {
    PENDING("10"),
    IN_PROGRESS("20"),
    COMPLETED("30"),
    EXPIRED("40"),
    ACTIVE_INTERRUPTION("50"),
    ABNORMAL_INTERRUPTION("60");

    private final String code;

    InterviewStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
