/*
 * One change made by the resume optimisation: what the text was, what it became, and a tip for
 * the interview.
 */
package kd.tsc.recru.common.dto.edu;

public class OptChangesDto {
    // 修改项
    private String title;
    // 原描述
    private String originalDesc;
    // 优化后描述
    private String optDesc;
    // 面试提示
    private String interviewTips;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginalDesc() {
        return originalDesc;
    }

    public void setOriginalDesc(String originalDesc) {
        this.originalDesc = originalDesc;
    }

    public String getOptDesc() {
        return optDesc;
    }

    public void setOptDesc(String optDesc) {
        this.optDesc = optDesc;
    }

    public String getInterviewTips() {
        return interviewTips;
    }

    public void setInterviewTips(String interviewTips) {
        this.interviewTips = interviewTips;
    }
}
