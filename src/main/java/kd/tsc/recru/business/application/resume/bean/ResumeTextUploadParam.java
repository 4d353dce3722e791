/*
 * The input of a text resume upload (ResumeApp.uploadTextResume), echoed back to the caller inside
 * ResumeResultData: the candidate's name, phone and e-mail, the resume text, the resume and
 * distribution channel ids and a free-form extra parameter.
 */
package kd.tsc.recru.business.application.resume.bean;

import java.io.Serializable;

/**
 * 文本简历上传参数
 */
public class ResumeTextUploadParam implements Serializable {

    private static final long serialVersionUID = 8107541393213785264L;

    /** 姓名 */
    private String name;
    /** 手机号 */
    private String cellPhone;
    /** 邮箱 */
    private String email;
    /** 简历文本 */
    private String resumeText;
    /** 简历渠道ID */
    private long resumeChannelId;
    /** 分发渠道ID */
    private long distributeChannelId;
    /** 其它参数 */
    private String otherParam;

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

    public long getResumeChannelId() {
        return resumeChannelId;
    }

    public void setResumeChannelId(long resumeChannelId) {
        this.resumeChannelId = resumeChannelId;
    }

    public long getDistributeChannelId() {
        return distributeChannelId;
    }

    public void setDistributeChannelId(long distributeChannelId) {
        this.distributeChannelId = distributeChannelId;
    }

    public String getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(String otherParam) {
        this.otherParam = otherParam;
    }
}
