/*
 * One project of a resume as the project prompt answers it; project is the project name.
 */
package kd.tsc.recru.common.dto;

/**
 * A plain mutable bean with the implicit no-arg constructor. Each setter stores its argument
 * unchanged, with no trimming, validation or null check, so a reply that leaves out a key keeps
 * that field null.
 */
public class ProjectDto {
    // 项目名称
    private String project;
    // 所属单位
    private String employer;
    // 担任角色
    private String role;
    // 项目描述
    private String projectDescription;
    // 开始日期
    private String startDate;
    // 结束日期
    private String endDate;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getEmployer() {
        return employer;
    }

    public void setEmployer(String employer) {
        this.employer = employer;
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

    /**
     * Start and end dates stay as free text, exactly as received. Nothing here parses or orders
     * them, so an end date earlier than the start date is kept as given.
     */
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
