/*
 * A resume as shown to the caller: the detail view fills everything, the brief lists fill the
 * header fields and key points.
 */
package kd.tsc.recru.common.vo;

import java.util.List;

/**
 * 简历
 */
public class ResumeVo {
    /**
     * The id is text, so numeric ids must be converted before they are set.
     */
    private String id;
    private String name;
    /**
     * Two separate status strings; neither is derived from the other, and any code is accepted.
     */
    private String structStatus;
    private String parseStatus;
    /**
     * Lower-cased, the key cellPhone contains the fragment phone, so it counts as sensitive under
     * SensitiveEnum.PHONE.
     */
    private String cellPhone;
    /**
     * Lower-cased, contactEmail contains email, so it matches SensitiveEnum.EMAIL.
     */
    private String contactEmail;
    /**
     * A boxed Integer, so an unknown age stays null instead of reading as 0.
     */
    private Integer age;
    private String gender;
    /**
     * Max and top education are independent strings; nothing keeps them consistent with each other
     * or with the educations list.
     */
    private String maxEducation;
    private String topEducation;
    private String summary;
    /**
     * The most recent company and job are stored as given; they are not taken from the work
     * experience list here.
     */
    private String recentCompany;
    private String recentJob;
    /**
     * Seniority is text, so a value such as a year count arrives exactly as it was formatted by
     * the caller.
     */
    private String workingSeniority;
    /**
     * The date of birth is text and is not used to compute age; the two fields can disagree.
     */
    private String dateOfBirth;
    private String city;
    private String country;
    private String nation;
    /**
     * Lower-cased, the key personId becomes personid, which is one of the fragments of
     * SensitiveEnum.ID_CARD, so it counts as sensitive.
     */
    private String personId;
    private String registeredResidence;
    private String political;
    private String marital;
    private String nativePlace;
    private String postalCode;
    /**
     * The markdown text and its id are set separately; nothing checks that they belong together.
     */
    private String markdown;
    private String markdownId;
    /**
     * Every list field starts as null rather than empty, so readers must handle null when a view
     * has not set that section.
     */
    private List<WorkExperienceVo> workExperiences;
    private List<EducationVo> educations;
    private List<LanguageSkillVo> languageSkills;
    private List<CertificateVo> certificates;
    private List<ProjectExperienceVo> projectExperiences;
    private List<ProfessionalSkillVo> professionalSkills;
    /**
     * Summary cards, each with a key, a value and an optional level (see CardVo).
     */
    private List<CardVo> cards;
    /**
     * Key points, where index i of a point's label list matches index i of its description list.
     */
    private List<KeypointVo> keypoints;
    /**
     * A nested score object; it is null when no score has been set.
     */
    private ScoreInfoVo resumeScoreInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStructStatus() {
        return structStatus;
    }

    public void setStructStatus(String structStatus) {
        this.structStatus = structStatus;
    }

    public String getParseStatus() {
        return parseStatus;
    }

    public void setParseStatus(String parseStatus) {
        this.parseStatus = parseStatus;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getMaxEducation() {
        return maxEducation;
    }

    public void setMaxEducation(String maxEducation) {
        this.maxEducation = maxEducation;
    }

    public String getTopEducation() {
        return topEducation;
    }

    public void setTopEducation(String topEducation) {
        this.topEducation = topEducation;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRecentCompany() {
        return recentCompany;
    }

    public void setRecentCompany(String recentCompany) {
        this.recentCompany = recentCompany;
    }

    public String getRecentJob() {
        return recentJob;
    }

    public void setRecentJob(String recentJob) {
        this.recentJob = recentJob;
    }

    public String getWorkingSeniority() {
        return workingSeniority;
    }

    public void setWorkingSeniority(String workingSeniority) {
        this.workingSeniority = workingSeniority;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getRegisteredResidence() {
        return registeredResidence;
    }

    public void setRegisteredResidence(String registeredResidence) {
        this.registeredResidence = registeredResidence;
    }

    public String getPolitical() {
        return political;
    }

    public void setPolitical(String political) {
        this.political = political;
    }

    public String getMarital() {
        return marital;
    }

    public void setMarital(String marital) {
        this.marital = marital;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(String nativePlace) {
        this.nativePlace = nativePlace;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getMarkdown() {
        return markdown;
    }

    public void setMarkdown(String markdown) {
        this.markdown = markdown;
    }

    public String getMarkdownId() {
        return markdownId;
    }

    public void setMarkdownId(String markdownId) {
        this.markdownId = markdownId;
    }

    /**
     * Returns the live list, so changes made through it alter this resume.
     */
    public List<WorkExperienceVo> getWorkExperiences() {
        return workExperiences;
    }

    /**
     * Stores the caller's list reference; later changes to that list are visible here.
     */
    public void setWorkExperiences(List<WorkExperienceVo> workExperiences) {
        this.workExperiences = workExperiences;
    }

    public List<EducationVo> getEducations() {
        return educations;
    }

    public void setEducations(List<EducationVo> educations) {
        this.educations = educations;
    }

    public List<LanguageSkillVo> getLanguageSkills() {
        return languageSkills;
    }

    public void setLanguageSkills(List<LanguageSkillVo> languageSkills) {
        this.languageSkills = languageSkills;
    }

    public List<CertificateVo> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<CertificateVo> certificates) {
        this.certificates = certificates;
    }

    public List<ProjectExperienceVo> getProjectExperiences() {
        return projectExperiences;
    }

    public void setProjectExperiences(List<ProjectExperienceVo> projectExperiences) {
        this.projectExperiences = projectExperiences;
    }

    public List<ProfessionalSkillVo> getProfessionalSkills() {
        return professionalSkills;
    }

    public void setProfessionalSkills(List<ProfessionalSkillVo> professionalSkills) {
        this.professionalSkills = professionalSkills;
    }

    public List<CardVo> getCards() {
        return cards;
    }

    /**
     * Stores the reference as given, null included; no copy is made.
     */
    public void setCards(List<CardVo> cards) {
        this.cards = cards;
    }

    public List<KeypointVo> getKeypoints() {
        return keypoints;
    }

    public void setKeypoints(List<KeypointVo> keypoints) {
        this.keypoints = keypoints;
    }

    public ScoreInfoVo getResumeScoreInfo() {
        return resumeScoreInfo;
    }

    /**
     * Stores the reference; null leaves the score section empty.
     */
    public void setResumeScoreInfo(ScoreInfoVo resumeScoreInfo) {
        this.resumeScoreInfo = resumeScoreInfo;
    }
}
