/*
 * One point to look at in a candidate: a short label and its description (JSON keys label, desc).
 */
package kd.tsc.recru.common.dto;

public class FocusPointDto {
    // 关注点标签
    private String label;
    // 关注点描述
    private String desc;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
