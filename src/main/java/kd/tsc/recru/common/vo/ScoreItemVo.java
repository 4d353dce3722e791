/*
 * One scored item of a resume score dimension; the score is plain number text.
 */
package kd.tsc.recru.common.vo;

/**
 * 评分项
 */
public class ScoreItemVo {
    private String id;
    private String level;
    /**
     * Nothing here converts the text to a number, and it stays null until set, so any caller that
     * parses it has to handle null or non-numeric text.
     */
    private String score;
    /**
     * Free text naming a dimension; the class does not tie it to the ScoreInfoVo list that holds
     * the item.
     */
    private String dimension;
    private String basis;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getBasis() {
        return basis;
    }

    public void setBasis(String basis) {
        this.basis = basis;
    }
}
