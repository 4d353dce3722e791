/*
 * An original job of the career coach: a pasted JD or an external job found by search. labels is
 * the comma-separated label text stored with the job.
 */
package kd.tsc.recru.common.dto.edu;

public class EduJobsDto {
    // 岗位ID
    private Long id;
    // 岗位名称
    private String name;
    // 岗位原文
    private String rawText;
    // 岗位要点
    private String keyPoints;
    // 来源
    private String source;
    // 来源链接
    private String sourceUrl;
    // 标签
    private String labels;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public String getKeyPoints() {
        return keyPoints;
    }

    public void setKeyPoints(String keyPoints) {
        this.keyPoints = keyPoints;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }
}
