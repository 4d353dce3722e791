/*
 * A standard job of the career coach. originJob and jobType hold the ids of the original job and
 * the job type; isSysPreset "1" marks the preset jobs that the job list shows.
 */
package kd.tsc.recru.common.dto.edu;

import java.util.Date;

/**
 * Mutable bean with a default no-argument constructor, one getter and setter per field, and no
 * validation, equals or hashCode; every field starts null, recruitNum included, until its setter
 * runs.
 */
public class EduStdJobsDto {
    // 标准岗位ID
    private Long id;
    // 岗位名称
    private String name;
    // 岗位职责
    private String duty;
    // 任职要求
    private String anoposRequirement;
    // 薪资
    private String salary;
    // 学历要求
    private String education;
    // 招聘人数
    private Integer recruitNum;
    // 届别
    private String session;
    // 开始日期
    private Date startDate;
    // 结束日期
    private Date endDate;
    // 工作地点
    private String workAddress;
    // 招聘类型
    private String recruitType;
    // 发布状态
    private String publishStatus;
    // 工作经验
    private String workExperience;
    // 原始岗位ID
    private Long originJob;
    // 岗位类型ID
    private Long jobType;
    // 是否系统预置
    private String isSysPreset;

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

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    /**
     * The bean property is named anoposRequirement after this getter and setter pair, so any
     * mapping by property name must use that spelling as it stands.
     */
    public String getAnoposRequirement() {
        return anoposRequirement;
    }

    public void setAnoposRequirement(String anoposRequirement) {
        this.anoposRequirement = anoposRequirement;
    }

    public String getSalary() {
        return salary;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    /**
     * recruitNum is a boxed Integer and may be null; assigning the result to an int unboxes it and
     * throws a NullPointerException when nothing was set.
     */
    public Integer getRecruitNum() {
        return recruitNum;
    }

    public void setRecruitNum(Integer recruitNum) {
        this.recruitNum = recruitNum;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    /**
     * Returns the same Date object the setter received, not a copy, so calling setTime on the
     * result also changes this DTO; endDate works the same way.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Stores the reference as given, so later changes the caller makes to that Date show through
     * here; nothing checks that startDate comes before endDate.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getWorkAddress() {
        return workAddress;
    }

    public void setWorkAddress(String workAddress) {
        this.workAddress = workAddress;
    }

    public String getRecruitType() {
        return recruitType;
    }

    public void setRecruitType(String recruitType) {
        this.recruitType = recruitType;
    }

    public String getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(String publishStatus) {
        this.publishStatus = publishStatus;
    }

    public String getWorkExperience() {
        return workExperience;
    }

    public void setWorkExperience(String workExperience) {
        this.workExperience = workExperience;
    }

    /**
     * originJob and jobType hold Long ids, not the referenced objects, so turning them into
     * records is up to the caller.
     */
    public Long getOriginJob() {
        return originJob;
    }

    public void setOriginJob(Long originJob) {
        this.originJob = originJob;
    }

    public Long getJobType() {
        return jobType;
    }

    public void setJobType(Long jobType) {
        this.jobType = jobType;
    }

    /**
     * isSysPreset is a String, not a boolean, so callers compare text; any value, null included,
     * is accepted.
     */
    public String getIsSysPreset() {
        return isSysPreset;
    }

    public void setIsSysPreset(String isSysPreset) {
        this.isSysPreset = isSysPreset;
    }
}
