/*
 * Result of an AI interview (interviewresult); "00" is the result a finished interview holds until
 * it has been evaluated.
 */
package kd.tsc.recru.common.enums.aiinterview;

/**
 * 面试结果
 */
public enum InterviewResultEnum {
    PENDING_EVALUATION("00");

    private final String code;

    InterviewResultEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
