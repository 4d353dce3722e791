/*
 * Mock-interview configuration types; each code is the number of a recru_edu_intvcfgtype record.
 */
package kd.tsc.recru.common.enums.eduinterview;

/**
 * 面试配置类型
 */
public enum InterviewConfigTypeEnum {
    INTERVIEW_DIFFICULTY("1020"),
    INTERVIEW_ROUND("1040"),
    INTERVIEW_STYLE("1070");

    private final String code;

    InterviewConfigTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return 对应的类型，未知编码返回null
     */
    public static InterviewConfigTypeEnum getByCode(String code) {
        for (InterviewConfigTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
