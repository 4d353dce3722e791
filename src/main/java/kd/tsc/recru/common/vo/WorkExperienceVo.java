/*
 * One work entry of the resume detail view; dates are "yyyy-MM-dd" text.
 */
package kd.tsc.recru.common.vo;

/**
 * 工作经历
 */
public class WorkExperienceVo {
    /**
     * Every field is a String that stays null until its setter runs, and the default constructor
     * sets none of them.
     */
    private String id;
    private String department;
    private String employer;
    private String jobTitle;
    private String jobDescription;
    /**
     * Start and end dates are stored exactly as given. The setters do not check the yyyy-MM-dd
     * form, and nothing compares the start date with the end date.
     */
    private String startDate;
    private String endDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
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
}
