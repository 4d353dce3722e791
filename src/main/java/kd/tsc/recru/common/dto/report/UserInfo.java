/*
 * Candidate part of the interview report; every value is text.
 */
package kd.tsc.recru.common.dto.report;

/**
 * Plain bean with no validation; every field is null until set, and no setter checks format, so a
 * phone number, email or age is stored exactly as the string given.
 */
public class UserInfo {
    // 姓名
    private String name;
    // 候选人ID
    private String candidateId;
    // 标准简历ID
    private String stdResumeId;
    // 手机号
    private String cellPhone;
    // 邮箱
    private String contactEmail;
    // 性别
    private String gender;
    // 年龄
    private String age;
    // 学校
    private String school;
    // 学历
    private String educational;
    // 应聘职位
    private String post;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * candidateId and stdResumeId hold ids as text, so a caller holding a numeric id must convert
     * one side before comparing; Long.parseLong throws NumberFormatException on null or
     * non-numeric text.
     */
    public String getCandidateId() {
        return candidateId;
    }

    public void setCandidateId(String candidateId) {
        this.candidateId = candidateId;
    }

    public String getStdResumeId() {
        return stdResumeId;
    }

    public void setStdResumeId(String stdResumeId) {
        this.stdResumeId = stdResumeId;
    }

    /**
     * cellPhone is kept as text, so leading zeros and a leading plus sign stay as given.
     */
    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * age is a String, so computing with it needs Integer.parseInt, which throws
     * NumberFormatException for null, blank or non-digit text.
     */
    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getEducational() {
        return educational;
    }

    public void setEducational(String educational) {
        this.educational = educational;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }
}
