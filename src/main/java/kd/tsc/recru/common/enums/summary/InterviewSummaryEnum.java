/*
 * Counters of the recruiting summary; each field key is an integer field of recru_summary and the
 * key of that counter in the summary card.
 */
package kd.tsc.recru.common.enums.summary;

import java.util.ArrayList;
import java.util.List;

/**
 * 招聘总结统计指标
 */
public enum InterviewSummaryEnum {
    /** 人才匹配数 */
    MATCHE_COUNT("matchcount"),
    /** 匹配内部人才数 */
    INNER_COUNT("innercount"),
    /** 匹配外部人才数 */
    OUTER_COUNT("outercount"),
    /** 岗位画像数 */
    PORTRAIT("portrait"),
    /** 面试邀约数 */
    INTERVEW_INVITATION("interviewinvitation"),
    /** JD生成数 */
    JD("jd"),
    /** 已面试人数 */
    INTERVIEW_COUNT("interviewcount"),
    /** 面试报告数 */
    INTERVIEW_REPORT("interviewreport");

    private final String fieldKey;

    InterviewSummaryEnum(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public static List<String> getFieldKeyList() {
        List<String> keys = new ArrayList<>(values().length);
        for (InterviewSummaryEnum item : values()) {
            keys.add(item.fieldKey);
        }
        return keys;
    }
}
