/*
 * One turn of the interview dialogue; speakType "1" is a question, "2" an answer.
 */
package kd.tsc.recru.common.dto.report;

public class SessionRecord {
    // 发言方
    private String speakType;
    // 发言内容
    private String speechContent;

    public String getSpeakType() {
        return speakType;
    }

    public void setSpeakType(String speakType) {
        this.speakType = speakType;
    }

    public String getSpeechContent() {
        return speechContent;
    }

    public void setSpeechContent(String speechContent) {
        this.speechContent = speechContent;
    }
}
