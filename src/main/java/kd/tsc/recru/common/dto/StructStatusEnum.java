/*
 * Structuring status, used for recru_resume.structstatus, the edu original resumes and jobs, and
 * recru_smartreport.reportstatus: processing while the AI structuring (or report) runs, then
 * success or fail. Codes follow the "10" that new position-parse rows start with; ordering by the
 * code ascending puts processing rows before finished ones.
 */
package kd.tsc.recru.common.dto;

public enum StructStatusEnum {
    // 处理中
    PROCESSING("10"),
    // 成功
    SUCCESS("20"),
    // 失败
    FAIL("30");

    private final String status;

    StructStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
