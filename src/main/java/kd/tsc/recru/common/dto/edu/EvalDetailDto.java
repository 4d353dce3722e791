/*
 * One dimension of a resume-to-job match: the dimension name, its score as text and the evidence.
 */
package kd.tsc.recru.common.dto.edu;

public class EvalDetailDto {
    // 评估维度
    private String dimension;
    // 分数
    private String score;
    // 依据
    private String evidence;

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getEvidence() {
        return evidence;
    }

    public void setEvidence(String evidence) {
        this.evidence = evidence;
    }
}
