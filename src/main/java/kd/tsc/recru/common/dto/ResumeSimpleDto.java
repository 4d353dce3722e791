/*
 * Short resume reply of the base-info prompt: basic information, highlights, focus points and the
 * one-sentence summary. scoreInfoDto is not part of that reply; the caller attaches the parsed
 * score reply there.
 */
package kd.tsc.recru.common.dto;

import java.util.List;

public class ResumeSimpleDto {
    // 基本信息
    private BasicInfoSimpleDto basicInfo;
    // 亮点
    private List<GoodPointDto> goodPoints;
    // 关注点
    private List<FocusPointDto> focusPoints;
    // 一句话总结
    private OneWordSummaryDto oneWordSummary;
    // 简历评分
    private ScoreInfoDto scoreInfoDto;

    public BasicInfoSimpleDto getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(BasicInfoSimpleDto basicInfo) {
        this.basicInfo = basicInfo;
    }

    public List<GoodPointDto> getGoodPoints() {
        return goodPoints;
    }

    public void setGoodPoints(List<GoodPointDto> goodPoints) {
        this.goodPoints = goodPoints;
    }

    public List<FocusPointDto> getFocusPoints() {
        return focusPoints;
    }

    public void setFocusPoints(List<FocusPointDto> focusPoints) {
        this.focusPoints = focusPoints;
    }

    public OneWordSummaryDto getOneWordSummary() {
        return oneWordSummary;
    }

    public void setOneWordSummary(OneWordSummaryDto oneWordSummary) {
        this.oneWordSummary = oneWordSummary;
    }

    public ScoreInfoDto getScoreInfoDto() {
        return scoreInfoDto;
    }

    public void setScoreInfoDto(ScoreInfoDto scoreInfoDto) {
        this.scoreInfoDto = scoreInfoDto;
    }
}
