/*
 * One language skill of the resume detail view.
 */
package kd.tsc.recru.common.vo;

/**
 * 语言能力
 */
public class LanguageSkillVo {
    /**
     * All three fields are strings with no validation, and each setter stores null as readily as
     * text.
     */
    private String id;
    private String language;
    /**
     * Ability is free text; no level scale is enforced.
     */
    private String ability;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAbility() {
        return ability;
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }
}
