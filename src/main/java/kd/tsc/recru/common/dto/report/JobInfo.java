/*
 * Job part of the interview report: responsibilities and requirements.
 */
package kd.tsc.recru.common.dto.report;

/**
 * Two free-text fields with no structure or validation; both are null until set, so a report built
 * without them carries null rather than empty text.
 */
public class JobInfo {
    // 岗位职责
    private String jobResponsibilities;
    // 任职要求
    private String jobRequirements;

    public String getJobResponsibilities() {
        return jobResponsibilities;
    }

    public void setJobResponsibilities(String jobResponsibilities) {
        this.jobResponsibilities = jobResponsibilities;
    }

    public String getJobRequirements() {
        return jobRequirements;
    }

    public void setJobRequirements(String jobRequirements) {
        this.jobRequirements = jobRequirements;
    }
}
