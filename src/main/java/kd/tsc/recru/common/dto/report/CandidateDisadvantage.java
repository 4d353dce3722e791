/*
 * Weaknesses of the candidate: a title and, index by index, a tag and its description.
 */
package kd.tsc.recru.common.dto.report;

import java.util.List;

public class CandidateDisadvantage {
    // 标题
    private String subTitle;
    // 标签
    private List<String> tags;
    // 描述
    private List<String> descList;

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getDescList() {
        return descList;
    }

    public void setDescList(List<String> descList) {
        this.descList = descList;
    }
}
