/*
 * Structured resume as the resume prompts answer it, parsed by fastjson (property names as the
 * getters: basicInfo, oneWordSummary, goodPoints, focusPoints, workExperience, education,
 * languageSkills, certifications, projects, skills). Each prompt fills only its part; projects
 * may come from a separate prompt and be set afterwards. Dates are text; the callers parse them.
 */
package kd.tsc.recru.common.dto;

import java.util.List;

/**
 * Each part is an independent field, and setting one never touches another. A reply that fills
 * only some parts leaves the rest null, not empty, so readers must check for null before they
 * iterate any list.
 */
public class ResumeDto {
    // 基本信息
    private BasicInfoDto basicInfo;
    // 一句话总结
    private OneWordSummaryDto oneWordSummary;
    // 亮点
    private List<GoodPointDto> goodPoints;
    // 关注点
    private List<FocusPointDto> focusPoints;
    // 工作经历
    private List<WorkExperienceDto> workExperience;
    // 教育经历
    private List<EducationDto> education;
    // 语言能力
    private List<LanguageSkillDto> languageSkills;
    // 证书
    private List<CertificationDto> certifications;
    // 项目经历
    private List<ProjectDto> projects;
    // 专业技能
    private List<SkillDto> skills;

    /**
     * Returns the stored object itself. No default is created, so this is null until a setter or
     * the JSON reader fills it.
     */
    public BasicInfoDto getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(BasicInfoDto basicInfo) {
        this.basicInfo = basicInfo;
    }

    public OneWordSummaryDto getOneWordSummary() {
        return oneWordSummary;
    }

    public void setOneWordSummary(OneWordSummaryDto oneWordSummary) {
        this.oneWordSummary = oneWordSummary;
    }

    /**
     * Returns the list held here, not a copy. Adding to or removing from it through this reference
     * changes the DTO for every later reader.
     */
    public List<GoodPointDto> getGoodPoints() {
        return goodPoints;
    }

    public void setGoodPoints(List<GoodPointDto> goodPoints) {
        this.goodPoints = goodPoints;
    }

    public List<FocusPointDto> getFocusPoints() {
        return focusPoints;
    }

    public void setFocusPoints(List<FocusPointDto> focusPoints) {
        this.focusPoints = focusPoints;
    }

    public List<WorkExperienceDto> getWorkExperience() {
        return workExperience;
    }

    public void setWorkExperience(List<WorkExperienceDto> workExperience) {
        this.workExperience = workExperience;
    }

    public List<EducationDto> getEducation() {
        return education;
    }

    public void setEducation(List<EducationDto> education) {
        this.education = education;
    }

    public List<LanguageSkillDto> getLanguageSkills() {
        return languageSkills;
    }

    public void setLanguageSkills(List<LanguageSkillDto> languageSkills) {
        this.languageSkills = languageSkills;
    }

    public List<CertificationDto> getCertifications() {
        return certifications;
    }

    public void setCertifications(List<CertificationDto> certifications) {
        this.certifications = certifications;
    }

    public List<ProjectDto> getProjects() {
        return projects;
    }

    /**
     * Replaces the whole project list by reference. The passed list is not copied, so later
     * changes the caller makes to it show through here, and passing null clears the projects.
     */
    public void setProjects(List<ProjectDto> projects) {
        this.projects = projects;
    }

    public List<SkillDto> getSkills() {
        return skills;
    }

    public void setSkills(List<SkillDto> skills) {
        this.skills = skills;
    }

    /**
     * 工作经历
     */
    public static class WorkExperienceDto {
        /**
         * Being a static nested class, it holds no reference to an enclosing ResumeDto. It can
         * therefore be built on its own through its implicit no-arg constructor, as a bean reader
         * like fastjson needs.
         */
        private String employer;
        private String department;
        private String jobTitle;
        private String jobDescription;
        private String startDate;
        private String endDate;

        public String getEmployer() {
            return employer;
        }

        public void setEmployer(String employer) {
            this.employer = employer;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getJobTitle() {
            return jobTitle;
        }

        public void setJobTitle(String jobTitle) {
            this.jobTitle = jobTitle;
        }

        public String getJobDescription() {
            return jobDescription;
        }

        public void setJobDescription(String jobDescription) {
            this.jobDescription = jobDescription;
        }

        /**
         * Both dates are kept as text in whatever format the reply used. An open end, such as a
         * current job, is kept as given and not turned into a date here.
         */
        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }
    }

    /**
     * 语言能力
     */
    public static class LanguageSkillDto {
        /**
         * Both values are free text. No fixed set of languages or ability grades is enforced, so
         * two entries for the same language are both kept.
         */
        private String language;
        private String ability;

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

    /**
     * 证书
     */
    public static class CertificationDto {
        /**
         * The issue date and the validity period are plain text. Nothing here checks that a
         * certificate is still valid or that the period follows the issue date.
         */
        private String certificate;
        private String issuanceAuthority;
        private String issuanceDate;
        private String validityPeriod;

        public String getCertificate() {
            return certificate;
        }

        public void setCertificate(String certificate) {
            this.certificate = certificate;
        }

        public String getIssuanceAuthority() {
            return issuanceAuthority;
        }

        public void setIssuanceAuthority(String issuanceAuthority) {
            this.issuanceAuthority = issuanceAuthority;
        }

        public String getIssuanceDate() {
            return issuanceDate;
        }

        public void setIssuanceDate(String issuanceDate) {
            this.issuanceDate = issuanceDate;
        }

        public String getValidityPeriod() {
            return validityPeriod;
        }

        public void setValidityPeriod(String validityPeriod) {
            this.validityPeriod = validityPeriod;
        }
    }

    /**
     * 专业技能
     */
    public static class SkillDto {
        /**
         * The level is free text with no fixed scale. Sorting or comparing skills by level needs
         * the caller's own mapping.
         */
        private String skill;
        private String level;

        public String getSkill() {
            return skill;
        }

        public void setSkill(String skill) {
            this.skill = skill;
        }

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }
    }
}
