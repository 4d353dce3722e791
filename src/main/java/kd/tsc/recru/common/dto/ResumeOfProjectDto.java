/*
 * Reply of the project-summary prompt: the projects of a resume and its one-sentence summary.
 */
package kd.tsc.recru.common.dto;

import java.util.List;

public class ResumeOfProjectDto {
    // 项目经历
    private List<ProjectDto> projects;
    // 一句话总结
    private OneWordSummaryDto oneWordSummary;

    public List<ProjectDto> getProjects() {
        return projects;
    }

    public void setProjects(List<ProjectDto> projects) {
        this.projects = projects;
    }

    public OneWordSummaryDto getOneWordSummary() {
        return oneWordSummary;
    }

    public void setOneWordSummary(OneWordSummaryDto oneWordSummary) {
        this.oneWordSummary = oneWordSummary;
    }
}
