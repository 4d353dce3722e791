/*
 * Matching of the candidate in one KSAE dimension: its type code, score, tag and sub-matches.
 */
package kd.tsc.recru.common.dto.report;

import java.util.List;

/**
 * One dimension's entry in the report; every field is null until set, and matchType, matchingScore
 * and matchingTag are free text with no range or code checks.
 */
public class JobMatching {
    // 标题
    private String title;
    // 匹配类型
    private String matchType;
    // 匹配项名称
    private String matchingName;
    // 匹配分
    private String matchingScore;
    // 匹配标签
    private String matchingTag;
    // 子匹配项
    private List<SubMatch> matchList;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMatchType() {
        return matchType;
    }

    public void setMatchType(String matchType) {
        this.matchType = matchType;
    }

    public String getMatchingName() {
        return matchingName;
    }

    public void setMatchingName(String matchingName) {
        this.matchingName = matchingName;
    }

    /**
     * The score is a String, so any arithmetic or comparison first needs parsing, which fails on
     * null or non-numeric text.
     */
    public String getMatchingScore() {
        return matchingScore;
    }

    public void setMatchingScore(String matchingScore) {
        this.matchingScore = matchingScore;
    }

    public String getMatchingTag() {
        return matchingTag;
    }

    public void setMatchingTag(String matchingTag) {
        this.matchingTag = matchingTag;
    }

    /**
     * Returns the stored list of SubMatch objects itself, not a copy; it is null until set.
     */
    public List<SubMatch> getMatchList() {
        return matchList;
    }

    public void setMatchList(List<SubMatch> matchList) {
        this.matchList = matchList;
    }
}
