/*
 * A mock interview to be created: the resume, the standard job, times, status codes and the
 * interview settings. The settings list is iterated on save, so it must be set.
 */
package kd.tsc.recru.common.dto.edu;

import java.util.Date;
import java.util.List;

/**
 * Plain mutable bean; every field starts null, interviewConfig included, so a new instance has no
 * settings list until setInterviewConfig is called, and no setter checks its input.
 */
public class InterviewDto {
    // 面试ID
    private Long id;
    // 简历ID
    private Long origResumeId;
    // 标准岗位ID
    private Long stdJobId;
    // 开始时间
    private Date startTime;
    // 结束时间
    private Date endTime;
    // 截止时间
    private Date deadLine;
    // 面试状态
    private String interviewStatus;
    // 面试结果
    private String interviewResult;
    // 报告状态
    private String reportStatus;
    // 面试配置
    private List<interviewConfigDto> interviewConfig;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrigResumeId() {
        return origResumeId;
    }

    public void setOrigResumeId(Long origResumeId) {
        this.origResumeId = origResumeId;
    }

    public Long getStdJobId() {
        return stdJobId;
    }

    public void setStdJobId(Long stdJobId) {
        this.stdJobId = stdJobId;
    }

    /**
     * startTime, endTime and deadLine keep the Date object given to their setters; the getters
     * return that object, not a copy, and nothing checks the order of the three times.
     */
    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(Date deadLine) {
        this.deadLine = deadLine;
    }

    /**
     * Status, result and report status are free text; any string, null included, is stored as
     * given.
     */
    public String getInterviewStatus() {
        return interviewStatus;
    }

    public void setInterviewStatus(String interviewStatus) {
        this.interviewStatus = interviewStatus;
    }

    public String getInterviewResult() {
        return interviewResult;
    }

    public void setInterviewResult(String interviewResult) {
        this.interviewResult = interviewResult;
    }

    public String getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(String reportStatus) {
        this.reportStatus = reportStatus;
    }

    /**
     * Returns the list held by the DTO, so adding or removing entries through the result changes
     * this interview's settings; it is null until set.
     */
    public List<interviewConfigDto> getInterviewConfig() {
        return interviewConfig;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list show through
     * here.
     */
    public void setInterviewConfig(List<interviewConfigDto> interviewConfig) {
        this.interviewConfig = interviewConfig;
    }
}
