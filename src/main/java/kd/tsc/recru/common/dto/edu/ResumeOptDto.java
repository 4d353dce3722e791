/*
 * A resume optimisation record: the original and optimised resume, the job, where the
 * optimisation started (optOrigin), the recommended external jobs as JSON text, and the changes.
 */
package kd.tsc.recru.common.dto.edu;

import java.util.List;

/**
 * Plain mutable bean; every field is null until set, and no setter validates its input.
 */
public class ResumeOptDto {
    // 优化记录ID
    private Long id;
    // 编号
    private String number;
    // 名称
    private String name;
    // 原简历ID
    private Long resumeId;
    // 优化后简历ID
    private Long optResumeId;
    // 岗位ID
    private Long jobId;
    // 优化来源
    private String optOrigin;
    // 推荐外部岗位
    private String extJobs;
    // 优化明细
    private List<OptChangesDto> optChangesDtoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * resumeId, optResumeId and jobId are boxed Long ids, so each may be null; unboxing a null one
     * into a long throws a NullPointerException.
     */
    public Long getResumeId() {
        return resumeId;
    }

    public void setResumeId(Long resumeId) {
        this.resumeId = resumeId;
    }

    public Long getOptResumeId() {
        return optResumeId;
    }

    public void setOptResumeId(Long optResumeId) {
        this.optResumeId = optResumeId;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getOptOrigin() {
        return optOrigin;
    }

    public void setOptOrigin(String optOrigin) {
        this.optOrigin = optOrigin;
    }

    /**
     * extJobs is held as one String and never parsed here; reading it as structured data is left
     * to the caller.
     */
    public String getExtJobs() {
        return extJobs;
    }

    public void setExtJobs(String extJobs) {
        this.extJobs = extJobs;
    }

    /**
     * Returns the stored list itself, so edits through the result change this record; it stays
     * null until set, which differs from an empty list.
     */
    public List<OptChangesDto> getOptChangesDtoList() {
        return optChangesDtoList;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setOptChangesDtoList(List<OptChangesDto> optChangesDtoList) {
        this.optChangesDtoList = optChangesDtoList;
    }
}
