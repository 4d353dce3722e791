/*
 * One education entry of the resume detail view; dates are "yyyy-MM-dd" text.
 */
package kd.tsc.recru.common.vo;

/**
 * 教育经历
 */
public class EducationVo {
    /**
     * The id is text rather than a number, so a caller that holds a numeric id must convert it
     * before setting it.
     */
    private String id;
    private String school;
    /**
     * Start and end dates are stored independently; nothing checks that the start precedes the
     * end, and either one may be null.
     */
    private String startDate;
    private String endDate;
    /**
     * Major and majorDesc are separate strings, and neither is derived from the other here.
     */
    private String major;
    private String majorDesc;
    /**
     * Degree and education are kept as two independent values; setting one leaves the other
     * unchanged.
     */
    private String degree;
    private String education;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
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

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMajorDesc() {
        return majorDesc;
    }

    public void setMajorDesc(String majorDesc) {
        this.majorDesc = majorDesc;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getEducation() {
        return education;
    }

    /**
     * Plain setter; it accepts null and any text.
     */
    public void setEducation(String education) {
        this.education = education;
    }
}
