/*
 * One education entry of the structured resume reply. Dates are text in yyyy-MM-dd form;
 * highestDegree is "Y" on the entry of the highest degree.
 */
package kd.tsc.recru.common.dto;

public class EducationDto {
    // 学校
    private String school;
    // 专业
    private String major;
    // 学历
    private String education;
    // 学位
    private String degree;
    // 开始日期
    private String startDate;
    // 结束日期
    private String endDate;
    // 是否最高学历（Y/N）
    private String highestDegree;

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getHighestDegree() {
        return highestDegree;
    }

    public void setHighestDegree(String highestDegree) {
        this.highestDegree = highestDegree;
    }
}
