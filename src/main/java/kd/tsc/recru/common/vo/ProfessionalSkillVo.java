/*
 * One professional skill of the resume detail view.
 */
package kd.tsc.recru.common.vo;

/**
 * 专业技能
 */
public class ProfessionalSkillVo {
    /**
     * All three fields are strings, and the setters store any value, null included.
     */
    private String id;
    private String skill;
    /**
     * Level description is free text; no grading scale is enforced.
     */
    private String levelDesc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSkill() {
        return skill;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public String getLevelDesc() {
        return levelDesc;
    }

    public void setLevelDesc(String levelDesc) {
        this.levelDesc = levelDesc;
    }
}
