/*
 * Report status of an AI interview (reportstatus of recru_ai_interview).
 */
package kd.tsc.recru.common.enums.aiinterview;

/**
 * 面试报告状态
 */
public enum InterviewReportStatusEnum {
    PENDING("10"),
    COMPLETED("20");

    private final String code;

    InterviewReportStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
