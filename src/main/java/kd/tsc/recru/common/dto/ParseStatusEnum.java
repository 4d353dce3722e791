/*
 * Parse status of a resume (recru_resume.parsestatus): in progress while the file's text and the
 * AI profile are being produced, completed once the resume is parsed. A blank status counts as not
 * completed.
 */
package kd.tsc.recru.common.dto;

public enum ParseStatusEnum {
    // 解析中
    IN_PROGRESS("10"),
    // 解析完成
    COMPLETED("20");

    private final String status;

    ParseStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
