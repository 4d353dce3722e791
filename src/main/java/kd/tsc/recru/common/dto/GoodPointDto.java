/*
 * One highlight of a candidate: a short label and its description (JSON keys label, desc).
 */
package kd.tsc.recru.common.dto;

public class GoodPointDto {
    // 亮点标签
    private String label;
    // 亮点描述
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
