/*
 * One dimension of the before/after score comparison of an optimised resume. It serialises to the
 * same {dimension_name, before, score} shape as the map form used when there is no optimisation.
 */
package kd.tsc.recru.common.vo;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 简历优化评分对比
 */
public class ResumeEvalVo {
    @JSONField(name = "dimension_name")
    private String dimensionName;
    private String before;
    private String score;

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
