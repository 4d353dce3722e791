/*
 * One project entry of the resume detail view; dates are "yyyy-MM-dd" text.
 */
package kd.tsc.recru.common.vo;

/**
 * 项目经历
 */
public class ProjectExperienceVo {
    private String id;
    /**
     * Employer, project name and role are free-text strings with no checks.
     */
    private String employer;
    private String projectName;
    private String role;
    /**
     * The description can be any length; nothing trims or truncates it.
     */
    private String projectDescription;
    /**
     * Start and end dates are separate strings; nothing checks that they are ordered or present.
     */
    private String startDate;
    private String endDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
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

    /**
     * Plain setter; it stores null as readily as a date.
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
