/*
 * A resume-to-job match: total score and one EvalDetailDto per dimension. resumeId and jobId are
 * kept as text. evalDetailDtoList stays null until set, which the callers read as "no match
 * stored".
 */
package kd.tsc.recru.common.dto.edu;

import java.util.List;

public class ResumeMatchDto {
    // 匹配记录ID
    private Long id;
    // 名称
    private String name;
    // 简历ID
    private String resumeId;
    // 岗位ID
    private String jobId;
    // 总分
    private String totalScore;
    // 评估明细
    private List<EvalDetailDto> evalDetailDtoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResumeId() {
        return resumeId;
    }

    public void setResumeId(String resumeId) {
        this.resumeId = resumeId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(String totalScore) {
        this.totalScore = totalScore;
    }

    public List<EvalDetailDto> getEvalDetailDtoList() {
        return evalDetailDtoList;
    }

    public void setEvalDetailDtoList(List<EvalDetailDto> evalDetailDtoList) {
        this.evalDetailDtoList = evalDetailDtoList;
    }
}
