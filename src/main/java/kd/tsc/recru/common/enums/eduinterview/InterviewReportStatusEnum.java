/*
 * Report status of a mock interview (reportstatus of recru_edu_interview).
 */
package kd.tsc.recru.common.enums.eduinterview;

/**
 * 模拟面试报告状态
 */
public enum InterviewReportStatusEnum {
    PENDING("10"),
    GENERATED("20"),
    GENERATING("30"),
    FAILED("40");

    private final String code;

    InterviewReportStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
