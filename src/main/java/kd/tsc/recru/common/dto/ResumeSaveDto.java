/*
 * Input of saving one resume typed in by a user: the resume id to save under, contact data, the
 * resume text, how it was generated and its channels. A null resume id or channel id is rejected
 * by the save.
 */
package kd.tsc.recru.common.dto;

public class ResumeSaveDto {
    // 简历ID
    private Long resumeId;
    // 姓名
    private String name;
    // 手机号
    private String cellPhone;
    // 邮箱
    private String email;
    // 简历文本
    private String resumeText;
    // 生成方式
    private String generationType;
    // 简历渠道ID
    private Long resumeChannelId;
    // 分发渠道ID
    private Long distributeChannelId;

    public Long getResumeId() {
        return resumeId;
    }

    public void setResumeId(Long resumeId) {
        this.resumeId = resumeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getResumeText() {
        return resumeText;
    }

    public void setResumeText(String resumeText) {
        this.resumeText = resumeText;
    }

    public String getGenerationType() {
        return generationType;
    }

    public void setGenerationType(String generationType) {
        this.generationType = generationType;
    }

    public Long getResumeChannelId() {
        return resumeChannelId;
    }

    public void setResumeChannelId(Long resumeChannelId) {
        this.resumeChannelId = resumeChannelId;
    }

    public Long getDistributeChannelId() {
        return distributeChannelId;
    }

    public void setDistributeChannelId(Long distributeChannelId) {
        this.distributeChannelId = distributeChannelId;
    }
}
