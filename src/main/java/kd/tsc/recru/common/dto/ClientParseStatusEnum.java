/*
 * Client-side parse status of a resume (recru_resume.clientparsestatus): progressing from upload
 * until the resume's base information is saved, finished afterwards. The resume queries filter
 * finished resumes with the literal "20".
 */
package kd.tsc.recru.common.dto;

public enum ClientParseStatusEnum {
    // 解析中
    PROGRESSING("10"),
    // 解析完成
    FINISHED("20");

    private final String status;

    ClientParseStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
