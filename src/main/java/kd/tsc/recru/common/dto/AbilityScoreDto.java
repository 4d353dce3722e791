/*
 * One ability dimension of the KSAE resume score, parsed by fastjson from the score prompt's reply
 * (JSON keys dimension, level, score, basis). The score is kept as text; the callers store it only
 * when it is numeric, and each basis line becomes one line of the stored basis text.
 */
package kd.tsc.recru.common.dto;

import java.util.List;

public class AbilityScoreDto {
    // 评分维度
    private String dimension;
    // 等级
    private String level;
    // 分数（数字文本）
    private String score;
    // 评分依据
    private List<String> basis;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public List<String> getBasis() {
        return basis;
    }

    public void setBasis(List<String> basis) {
        this.basis = basis;
    }
}
