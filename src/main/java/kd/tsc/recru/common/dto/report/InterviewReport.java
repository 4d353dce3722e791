/*
 * The AI interview report shown to the interviewer: candidate, job, summary, replay, the KSAE
 * matching per dimension and the overall matching score.
 */
package kd.tsc.recru.common.dto.report;

import java.util.List;

/**
 * Root of the report tree: each part is a separate bean held by reference, and each is null until
 * set, so a nested read such as getUserInfo().getName() needs a null check at every level.
 */
public class InterviewReport {
    // 候选人信息
    private UserInfo userInfo;
    // 职位信息
    private JobInfo jobInfo;
    // 面试总结
    private InterviewSummarize interviewSummarize;
    // 面试回放
    private InterviewReplay interviewReplay;
    // 岗位匹配
    private List<JobMatching> jobMatching;
    // 综合匹配度
    private String overallMatchingScore;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public InterviewSummarize getInterviewSummarize() {
        return interviewSummarize;
    }

    public void setInterviewSummarize(InterviewSummarize interviewSummarize) {
        this.interviewSummarize = interviewSummarize;
    }

    public InterviewReplay getInterviewReplay() {
        return interviewReplay;
    }

    public void setInterviewReplay(InterviewReplay interviewReplay) {
        this.interviewReplay = interviewReplay;
    }

    /**
     * Returns the stored list itself, not a copy, so edits through it change the report; it is
     * null until set.
     */
    public List<JobMatching> getJobMatching() {
        return jobMatching;
    }

    public void setJobMatching(List<JobMatching> jobMatching) {
        this.jobMatching = jobMatching;
    }

    /**
     * overallMatchingScore is text, so comparing scores needs parsing first; compared as Strings,
     * "10" sorts before "9".
     */
    public String getOverallMatchingScore() {
        return overallMatchingScore;
    }

    public void setOverallMatchingScore(String overallMatchingScore) {
        this.overallMatchingScore = overallMatchingScore;
    }
}
