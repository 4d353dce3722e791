/*
 * Replay part of the interview report: the video address, capability labels and the dialogue.
 */
package kd.tsc.recru.common.dto.report;

import java.util.List;

public class InterviewReplay {
    // 视频地址
    private String videoUrl;
    // 能力标签
    private List<String> capabilityLabel;
    // 对话记录
    private List<SessionRecord> sessionRecord;

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public List<String> getCapabilityLabel() {
        return capabilityLabel;
    }

    public void setCapabilityLabel(List<String> capabilityLabel) {
        this.capabilityLabel = capabilityLabel;
    }

    public List<SessionRecord> getSessionRecord() {
        return sessionRecord;
    }

    public void setSessionRecord(List<SessionRecord> sessionRecord) {
        this.sessionRecord = sessionRecord;
    }
}
