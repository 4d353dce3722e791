/*
 * The AI score of a resume: score time and the items of its four dimensions.
 */
package kd.tsc.recru.common.vo;

import java.util.List;

/**
 * 简历评分
 */
public class ScoreInfoVo {
    /**
     * Identifier held as text; nothing in this class checks or parses it.
     */
    private String id;
    /**
     * Kept as plain text, so no date format is enforced here.
     */
    private String scoreDateTime;
    /**
     * Each of the four dimension lists starts null until its setter runs. The setter stores the
     * caller's own list rather than a copy, so later changes to that list show through the getter.
     */
    private List<ScoreItemVo> knowledge;
    private List<ScoreItemVo> skills;
    private List<ScoreItemVo> abilities;
    private List<ScoreItemVo> experience;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScoreDateTime() {
        return scoreDateTime;
    }

    public void setScoreDateTime(String scoreDateTime) {
        this.scoreDateTime = scoreDateTime;
    }

    public List<ScoreItemVo> getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(List<ScoreItemVo> knowledge) {
        this.knowledge = knowledge;
    }

    public List<ScoreItemVo> getSkills() {
        return skills;
    }

    public void setSkills(List<ScoreItemVo> skills) {
        this.skills = skills;
    }

    public List<ScoreItemVo> getAbilities() {
        return abilities;
    }

    public void setAbilities(List<ScoreItemVo> abilities) {
        this.abilities = abilities;
    }

    public List<ScoreItemVo> getExperience() {
        return experience;
    }

    public void setExperience(List<ScoreItemVo> experience) {
        this.experience = experience;
    }
}
