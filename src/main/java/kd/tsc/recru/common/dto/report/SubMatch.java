/*
 * One sub-item of a dimension's matching, with the average of its details.
 */
package kd.tsc.recru.common.dto.report;

import java.util.List;

/**
 * Mutable bean for one sub-item; its score is text set from outside, and no code here computes it
 * from subMatchDescList or keeps the two in step, so changing the details leaves the score as it
 * was.
 */
public class SubMatch {
    // 子匹配项名称
    private String subMatchingName;
    // 子匹配分
    private String subMatchingScore;
    // 子匹配标签
    private String subMatchingTag;
    // 匹配明细
    private List<SubMatchDetail> subMatchDescList;

    public String getSubMatchingName() {
        return subMatchingName;
    }

    public void setSubMatchingName(String subMatchingName) {
        this.subMatchingName = subMatchingName;
    }

    public String getSubMatchingScore() {
        return subMatchingScore;
    }

    public void setSubMatchingScore(String subMatchingScore) {
        this.subMatchingScore = subMatchingScore;
    }

    public String getSubMatchingTag() {
        return subMatchingTag;
    }

    public void setSubMatchingTag(String subMatchingTag) {
        this.subMatchingTag = subMatchingTag;
    }

    /**
     * Returns the stored list itself, so edits through the result change this sub-item; it is null
     * until set, not empty.
     */
    public List<SubMatchDetail> getSubMatchDescList() {
        return subMatchDescList;
    }

    public void setSubMatchDescList(List<SubMatchDetail> subMatchDescList) {
        this.subMatchDescList = subMatchDescList;
    }
}
