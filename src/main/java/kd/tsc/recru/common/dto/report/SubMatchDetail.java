/*
 * One scored detail of a sub-match.
 */
package kd.tsc.recru.common.dto.report;

/**
 * Three free-text fields, all null until set; subMatchScore is a String, so totalling or averaging
 * details needs each one parsed as a number first, which fails on null or non-numeric text.
 */
public class SubMatchDetail {
    // 明细标题
    private String subMatchTitle;
    // 明细分数
    private String subMatchScore;
    // 明细描述
    private String subMatchDesc;

    public String getSubMatchTitle() {
        return subMatchTitle;
    }

    public void setSubMatchTitle(String subMatchTitle) {
        this.subMatchTitle = subMatchTitle;
    }

    public String getSubMatchScore() {
        return subMatchScore;
    }

    public void setSubMatchScore(String subMatchScore) {
        this.subMatchScore = subMatchScore;
    }

    public String getSubMatchDesc() {
        return subMatchDesc;
    }

    public void setSubMatchDesc(String subMatchDesc) {
        this.subMatchDesc = subMatchDesc;
    }
}
