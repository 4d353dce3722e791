/*
 * How a resume record came to be (generationtype of recru_resume).
 */
package kd.tsc.recru.common.enums.airecruit.agent;

/**
 * 简历生成方式
 */
public enum GenerationTypeEnum {
    /** 上传简历原件 */
    ORIGIN_UPLOAD("10"),
    /** 接口传入文本简历 */
    API("20");

    private final String code;

    GenerationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
