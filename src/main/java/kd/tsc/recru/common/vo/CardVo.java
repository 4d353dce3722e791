/*
 * One summary card of the resume detail view: the section key, its value (a count or the
 * school) and, for education, a level.
 */
package kd.tsc.recru.common.vo;

/**
 * 简历卡片
 */
public class CardVo {
    private String cardKey;
    private String carValue;
    private String level;

    public String getCardKey() {
        return cardKey;
    }

    public void setCardKey(String cardKey) {
        this.cardKey = cardKey;
    }

    public String getCarValue() {
        return carValue;
    }

    public void setCarValue(String carValue) {
        this.carValue = carValue;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
