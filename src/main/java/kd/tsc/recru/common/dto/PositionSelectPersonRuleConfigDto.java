/*
 * One rule of how matched candidates are shown: the match level's display name and key (perfect,
 * relative, notmatch, absolutenotmatch), its score bounds and whether that level is shown. The
 * setters return the DTO so they can be chained.
 */
package kd.tsc.recru.common.dto;

import java.math.BigDecimal;

public class PositionSelectPersonRuleConfigDto {
    // 匹配等级名称
    private String matchName;
    // 匹配等级标识
    private String matchNameKey;
    // 分数下限
    private BigDecimal configRuleLow;
    // 分数上限
    private BigDecimal configRuleHigh;
    // 是否展示
    private Boolean show;

    public String getMatchName() {
        return matchName;
    }

    public PositionSelectPersonRuleConfigDto setMatchName(String matchName) {
        this.matchName = matchName;
        return this;
    }

    public String getMatchNameKey() {
        return matchNameKey;
    }

    public PositionSelectPersonRuleConfigDto setMatchNameKey(String matchNameKey) {
        this.matchNameKey = matchNameKey;
        return this;
    }

    public BigDecimal getConfigRuleLow() {
        return configRuleLow;
    }

    public PositionSelectPersonRuleConfigDto setConfigRuleLow(BigDecimal configRuleLow) {
        this.configRuleLow = configRuleLow;
        return this;
    }

    public BigDecimal getConfigRuleHigh() {
        return configRuleHigh;
    }

    public PositionSelectPersonRuleConfigDto setConfigRuleHigh(BigDecimal configRuleHigh) {
        this.configRuleHigh = configRuleHigh;
        return this;
    }

    public Boolean getShow() {
        return show;
    }

    public PositionSelectPersonRuleConfigDto setShow(Boolean show) {
        this.show = show;
        return this;
    }
}
