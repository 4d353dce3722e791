/*
 * KSAE score of a resume as the score prompt answers it: the lists knowledge, skills, abilities and
 * experience. parseData is not part of the reply; the caller keeps the raw reply text there so that
 * it can be stored with the score record.
 */
package kd.tsc.recru.common.dto;

import java.util.List;

public class ScoreInfoDto {
    // 知识
    private List<KnowledgeScoreDto> knowledge;
    // 技能
    private List<SkillScoreDto> skills;
    // 能力
    private List<AbilityScoreDto> abilities;
    // 经验
    private List<ExperienceScoreDto> experience;
    // 评分原始结果
    private String parseData;

    public List<KnowledgeScoreDto> getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(List<KnowledgeScoreDto> knowledge) {
        this.knowledge = knowledge;
    }

    public List<SkillScoreDto> getSkills() {
        return skills;
    }

    public void setSkills(List<SkillScoreDto> skills) {
        this.skills = skills;
    }

    public List<AbilityScoreDto> getAbilities() {
        return abilities;
    }

    public void setAbilities(List<AbilityScoreDto> abilities) {
        this.abilities = abilities;
    }

    public List<ExperienceScoreDto> getExperience() {
        return experience;
    }

    public void setExperience(List<ExperienceScoreDto> experience) {
        this.experience = experience;
    }

    public String getParseData() {
        return parseData;
    }

    public void setParseData(String parseData) {
        this.parseData = parseData;
    }
}
