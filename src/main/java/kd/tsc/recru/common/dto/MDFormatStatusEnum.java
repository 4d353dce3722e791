/*
 * Markdown formatting status of a parsed resume (formatstatus): progressing while the model
 * formats the OCR text, success once the formatted markdown is stored. A blank status is read as
 * success by the callers.
 */
package kd.tsc.recru.common.dto;

public enum MDFormatStatusEnum {
    // 格式化中
    PROGRESSING("10"),
    // 格式化成功
    SUCCESS("20");

    private final String status;

    MDFormatStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
