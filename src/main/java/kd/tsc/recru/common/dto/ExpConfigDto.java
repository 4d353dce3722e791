/*
 * One experience band of the person-job match settings: scores above expLow and up to expHigh get
 * expPercent (a fraction, 0.80 for 80%). The setters return the DTO so they can be chained.
 */
package kd.tsc.recru.common.dto;

import java.math.BigDecimal;

public class ExpConfigDto {
    // 经验下限（不含）
    private BigDecimal expLow;
    // 经验上限（含）
    private BigDecimal expHigh;
    // 占比
    private BigDecimal expPercent;

    public BigDecimal getExpLow() {
        return expLow;
    }

    public ExpConfigDto setExpLow(BigDecimal expLow) {
        this.expLow = expLow;
        return this;
    }

    public BigDecimal getExpHigh() {
        return expHigh;
    }

    public ExpConfigDto setExpHigh(BigDecimal expHigh) {
        this.expHigh = expHigh;
        return this;
    }

    public BigDecimal getExpPercent() {
        return expPercent;
    }

    public ExpConfigDto setExpPercent(BigDecimal expPercent) {
        this.expPercent = expPercent;
        return this;
    }
}
