/*
 * The one-sentence summary of a candidate (JSON object oneWordSummary, key summary).
 */
package kd.tsc.recru.common.dto;

public class OneWordSummaryDto {
    // 一句话总结
    private String summary;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
