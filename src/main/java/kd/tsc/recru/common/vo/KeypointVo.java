/*
 * One highlight area of a resume (talent highlights or points to watch): key, title, and the
 * labels and descriptions, index i of each belonging to the same point.
 */
package kd.tsc.recru.common.vo;

import java.util.List;

/**
 * 简历关键点
 */
public class KeypointVo {
    private String key;
    private String areaTitle;
    private List<String> label;
    private List<String> areaDesc;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getAreaTitle() {
        return areaTitle;
    }

    public void setAreaTitle(String areaTitle) {
        this.areaTitle = areaTitle;
    }

    public List<String> getLabel() {
        return label;
    }

    public void setLabel(List<String> label) {
        this.label = label;
    }

    public List<String> getAreaDesc() {
        return areaDesc;
    }

    public void setAreaDesc(List<String> areaDesc) {
        this.areaDesc = areaDesc;
    }
}
