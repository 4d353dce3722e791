/*
 * Converts between stored resume records and the view and transfer objects that carry them in both
 * directions. The deal methods read the child collections of a loaded resume (work, education,
 * languages, certificates, projects, skills, highlights, focus points) into a ResumeVo and append
 * one summary card per non-empty section. dealEmptyCard should run after them, because it only
 * fills placeholder cards for sections that added none. The build methods go the other way: each
 * hands a DTO list and a field-mapping lambda to buildEntryEntity, which replaces the named
 * collection on the target record. dealResumeScoreInfo loads the score record for a resume and
 * turns its four dimension collections into score items through mapScoreCollection.
 */
package kd.tsc.recru.business.domain.resume;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.EducationDto;
import kd.tsc.recru.common.dto.FocusPointDto;
import kd.tsc.recru.common.dto.GoodPointDto;
import kd.tsc.recru.common.dto.ResumeDto;
import kd.tsc.recru.common.dto.ScoreInfoDto;
import kd.tsc.recru.common.vo.CardVo;
import kd.tsc.recru.common.vo.CertificateVo;
import kd.tsc.recru.common.vo.EducationVo;
import kd.tsc.recru.common.vo.KeypointVo;
import kd.tsc.recru.common.vo.LanguageSkillVo;
import kd.tsc.recru.common.vo.ProfessionalSkillVo;
import kd.tsc.recru.common.vo.ProjectExperienceVo;
import kd.tsc.recru.common.vo.ResumeVo;
import kd.tsc.recru.common.vo.ScoreInfoVo;
import kd.tsc.recru.common.vo.ScoreItemVo;
import kd.tsc.recru.common.vo.WorkExperienceVo;

/**
 * Keeps no state in fields apart from the logger; every date formatter is created inside the
 * method that uses it.
 */
public class ResumeDetailService {

    private static final Log LOG = LogFactory.getLog(ResumeDetailService.class);

    /**
     * Renders a date as yyyy-MM-dd and passes null through, so a missing start or end date becomes
     * a null string in the VO rather than an exception.
     */
    private String getFormatDate(Date date) {
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dateFormat.format(date);
        }
        return null;
    }

    /**
     * Reverse of getFormatDate, used by the build methods: null, blank and the "-" placeholder
     * that dealEmptyCard writes for missing values all map to a null date, and an unparseable
     * string is logged and also gives null.
     */
    public Date coverStrToDate(String dateStr) {
        if (HRStringUtils.isBlank(dateStr) || "-".equals(dateStr)) {
            return null;
        }
        // SimpleDateFormat keeps mutable parse state, so a fresh instance per call avoids sharing
        // one across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // The format is lenient by default and parses only a leading match, so "2023-13-01"
            // rolls over to 2024-01-01 instead of failing.
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            LOG.warn("coverStrToDate dateFormat ParseException:", e);
            return null;
        }
    }

    /**
     * Maps each non-null workexperience row to a WorkExperienceVo, then adds a "workExperiences"
     * card whose value is the number of mapped rows; a null or empty collection returns early and
     * adds neither list nor card.
     */
    public void dealWorkExperienceVo(DynamicObject resumeDy, ResumeVo resumeVo) {
        DynamicObjectCollection workExperienceColl = resumeDy.getDynamicObjectCollection("workexperience");
        if (workExperienceColl == null || workExperienceColl.isEmpty()) {
            return;
        }
        List<WorkExperienceVo> workExperienceVoList = new ArrayList<>(16);
        for (DynamicObject workExperienceDy : workExperienceColl) {
            if (workExperienceDy == null) {
                continue;
            }
            WorkExperienceVo workExperienceVo = new WorkExperienceVo();
            // The numeric id is carried as a string; concatenating with "" turns 0 into "0" rather
            // than null.
            workExperienceVo.setId("" + workExperienceDy.getLong("id"));
            workExperienceVo.setDepartment(workExperienceDy.getString("department"));
            workExperienceVo.setEmployer(workExperienceDy.getString("employer"));
            workExperienceVo.setJobTitle(workExperienceDy.getString("jobtitle"));
            workExperienceVo.setJobDescription(workExperienceDy.getString("jobdescription"));

            // 格式化日期
            workExperienceVo.setStartDate(getFormatDate(workExperienceDy.getDate("workstartdate")));
            // The stored key is spelled "workendate", and buildWorkExperienceEntry writes the same
            // key, so the two must change together.
            workExperienceVo.setEndDate(getFormatDate(workExperienceDy.getDate("workendate")));
            workExperienceVoList.add(workExperienceVo);
        }
        resumeVo.setWorkExperiences(workExperienceVoList);

        // 设置卡片
        List<CardVo> cardVoList = resumeVo.getCards() == null ? new ArrayList<>(16) : resumeVo.getCards();
        CardVo cardVo = new CardVo();
        cardVo.setCardKey("workExperiences");
        // Counts only the rows that were mapped: three rows with one null give a card value of
        // "2".
        cardVo.setCarValue("" + workExperienceVoList.size());
        cardVoList.add(cardVo);
        resumeVo.setCards(cardVoList);
    }

    /**
     * Maps education rows like the other deal methods, but its card summarises the highest degree
     * (school as value, education level as level) rather than a row count.
     */
    public void dealEduVo(DynamicObject resumeDy, ResumeVo resumeVo) {
        DynamicObjectCollection eduExperienceColl = resumeDy.getDynamicObjectCollection("eduexperience");
        if (eduExperienceColl == null || eduExperienceColl.isEmpty()) {
            return;
        }
        List<EducationVo> educationVoList = new ArrayList<>(16);
        // Declared outside the loop so that the card survives it; it stays null unless some row is
        // flagged as highest degree.
        CardVo cardVo = null;
        for (DynamicObject eduDy : eduExperienceColl) {
            if (eduDy == null) {
                continue;
            }
            EducationVo educationVo = new EducationVo();
            educationVo.setId("" + eduDy.getLong("id"));
            educationVo.setSchool(eduDy.getString("school"));

            // 格式化日期
            educationVo.setStartDate(getFormatDate(eduDy.getDate("edustartdate")));
            educationVo.setEndDate(getFormatDate(eduDy.getDate("eduenddate")));

            educationVo.setMajor(eduDy.getString("major"));
            educationVo.setMajorDesc(eduDy.getString("majordesc"));
            educationVo.setDegree(eduDy.getString("degree"));
            educationVo.setEducation(eduDy.getString("education"));

            // 构建卡片
            boolean isHighestDegree = eduDy.getBoolean("highestdegree");
            // Every flagged row replaces the card, so with several flagged rows the one that comes
            // last in the collection wins.
            if (isHighestDegree) {
                cardVo = new CardVo();
                cardVo.setCardKey("educations");
                cardVo.setCarValue(eduDy.getString("school"));
                cardVo.setLevel(eduDy.getString("education"));
            }
            educationVoList.add(educationVo);
        }
        resumeVo.setEducations(educationVoList);

        // With no flagged row, no "educations" card is added here, and dealEmptyCard later
        // supplies one with "-" for both value and level.
        if (cardVo != null) {
            List<CardVo> cardVoList = resumeVo.getCards() == null ? new ArrayList<>(16) : resumeVo.getCards();
            cardVoList.add(cardVo);
            resumeVo.setCards(cardVoList);
        }
    }

    /**
     * Maps langability rows to language and ability pairs and adds a "languageSkills" card with
     * the mapped row count; an empty collection adds nothing.
     */
    public void dealLangVo(DynamicObject resumeDy, ResumeVo resumeVo) {
        DynamicObjectCollection langAbilityColl = resumeDy.getDynamicObjectCollection("langability");
        if (langAbilityColl == null || langAbilityColl.isEmpty()) {
            return;
        }
        List<LanguageSkillVo> languageSkillVoList = new ArrayList<>(16);
        for (DynamicObject langDy : langAbilityColl) {
            if (langDy == null) {
                continue;
            }
            LanguageSkillVo languageSkillVo = new LanguageSkillVo();
            languageSkillVo.setId("" + langDy.getLong("id"));
            languageSkillVo.setLanguage(langDy.getString("language"));
            languageSkillVo.setAbility(langDy.getString("ability"));
            languageSkillVoList.add(languageSkillVo);
        }
        resumeVo.setLanguageSkills(languageSkillVoList);

        // 构建卡片
        List<CardVo> cardVoList = resumeVo.getCards() == null ? new ArrayList<>(16) : resumeVo.getCards();
        CardVo cardVo = new CardVo();
        cardVo.setCardKey("languageSkills");
        cardVo.setCarValue("" + languageSkillVoList.size());
        cardVoList.add(cardVo);
        resumeVo.setCards(cardVoList);
    }

    /**
     * Maps certificate rows, formatting the issuance date as yyyy-MM-dd, and adds a "certificates"
     * card with the mapped row count.
     */
    public void dealCertificateVo(DynamicObject resumeDy, ResumeVo resumeVo) {
        DynamicObjectCollection certificatesColl = resumeDy.getDynamicObjectCollection("certificates");
        if (certificatesColl == null || certificatesColl.isEmpty()) {
            return;
        }
        List<CertificateVo> certificateVoList = new ArrayList<>(16);
        for (DynamicObject certificateDy : certificatesColl) {
            if (certificateDy == null) {
                continue;
            }
            CertificateVo certificateVo = new CertificateVo();
            certificateVo.setId("" + certificateDy.getLong("id"));
            certificateVo.setCertificate(certificateDy.getString("certificate"));
            certificateVo.setIssuanceAuth(certificateDy.getString("issuanceauthority"));

            // 格式化日期
            certificateVo.setIssuedDate(getFormatDate(certificateDy.getDate("issuancedate")));

            certificateVo.setValidityPeriod(certificateDy.getString("validityperiod"));
            certificateVoList.add(certificateVo);
        }
        resumeVo.setCertificates(certificateVoList);

        // 构建卡片
        List<CardVo> cardVoList = resumeVo.getCards() == null ? new ArrayList<>(16) : resumeVo.getCards();
        CardVo cardVo = new CardVo();
        cardVo.setCardKey("certificates");
        cardVo.setCarValue("" + certificateVoList.size());
        cardVoList.add(cardVo);
        resumeVo.setCards(cardVoList);
    }

    /**
     * Maps project rows and adds a "projectExperiences" card with the mapped row count; an empty
     * collection adds no card.
     */
    public void dealProjectVo(DynamicObject resumeDy, ResumeVo resumeVo) {
        DynamicObjectCollection projectExperienceColl = resumeDy.getDynamicObjectCollection("projectexperience");
        if (projectExperienceColl == null || projectExperienceColl.isEmpty()) {
            return;
        }
        List<ProjectExperienceVo> projectExperienceVoList = new ArrayList<>(16);
        for (DynamicObject proExperienceDy : projectExperienceColl) {
            if (proExperienceDy == null) {
                continue;
            }
            ProjectExperienceVo projectExperienceVo = new ProjectExperienceVo();
            projectExperienceVo.setId("" + proExperienceDy.getLong("id"));
            // Project keys carry a "p" prefix (pemployer, pstartdate, penddate) that
            // buildProjectEntry writes with the same names.
            projectExperienceVo.setEmployer(proExperienceDy.getString("pemployer"));
            projectExperienceVo.setProjectName(proExperienceDy.getString("projectname"));
            projectExperienceVo.setRole(proExperienceDy.getString("role"));
            projectExperienceVo.setProjectDescription(proExperienceDy.getString("projectdescription"));

            // 格式化日期
            projectExperienceVo.setStartDate(getFormatDate(proExperienceDy.getDate("pstartdate")));
            projectExperienceVo.setEndDate(getFormatDate(proExperienceDy.getDate("penddate")));
            projectExperienceVoList.add(projectExperienceVo);
        }
        resumeVo.setProjectExperiences(projectExperienceVoList);

        // 构建卡片
        List<CardVo> cardVoList = resumeVo.getCards() == null ? new ArrayList<>(16) : resumeVo.getCards();
        CardVo cardVo = new CardVo();
        cardVo.setCardKey("projectExperiences");
        cardVo.setCarValue("" + projectExperienceVoList.size());
        cardVoList.add(cardVo);
        resumeVo.setCards(cardVoList);
    }

    /**
     * Maps professionalskills rows to skill and level description pairs and adds a
     * "professionalSkills" card.
     */
    public void dealProSkillVo(DynamicObject resumeDy, ResumeVo resumeVo) {
        DynamicObjectCollection proSkillColl = resumeDy.getDynamicObjectCollection("professionalskills");
        // Unlike the other deal methods, only a null collection returns early; an empty one still
        // sets an empty list and adds a card with value "0", so dealEmptyCard will not add a "-"
        // placeholder for this section.
        if (proSkillColl == null) {
            return;
        }
        List<ProfessionalSkillVo> professionalSkillVoList = new ArrayList<>(16);
        for (DynamicObject proSkillDy : proSkillColl) {
            if (proSkillDy == null) {
                continue;
            }
            ProfessionalSkillVo professionalSkillVo = new ProfessionalSkillVo();
            professionalSkillVo.setId("" + proSkillDy.getLong("id"));
            professionalSkillVo.setSkill(proSkillDy.getString("skill"));
            professionalSkillVo.setLevelDesc(proSkillDy.getString("leveldesc"));
            professionalSkillVoList.add(professionalSkillVo);
        }
        resumeVo.setProfessionalSkills(professionalSkillVoList);

        // 构建卡片
        List<CardVo> cardVoList = resumeVo.getCards() == null ? new ArrayList<>(16) : resumeVo.getCards();
        CardVo cardVo = new CardVo();
        cardVo.setCardKey("professionalSkills");
        cardVo.setCarValue("" + professionalSkillVoList.size());
        cardVoList.add(cardVo);
        resumeVo.setCards(cardVoList);
    }

    /**
     * Builds at most two key-point areas, "goodPoint" then "focusPoint", each holding the
     * descriptions and labels of its rows, and always replaces the VO's key points, with an empty
     * list when both collections are empty.
     */
    public void dealHeaderPoint(DynamicObject resumeDy, ResumeVo resumeVo) {
        List<KeypointVo> keypointVoList = new ArrayList<>(16);
        KeypointVo keypointVo;

        // 识别人才亮点
        DynamicObjectCollection goodPointColl = resumeDy.getDynamicObjectCollection("goodpoint");
        if (goodPointColl != null && !goodPointColl.isEmpty()) {
            keypointVo = new KeypointVo();
            keypointVo.setKey("goodPoint");
            keypointVo.setAreaTitle(ResManager.loadKDString("人才亮点", "ResumeService_5", "tsc-recru-business"));
            // Descriptions and labels are collected in step and null rows are skipped in both, so
            // index i of each list belongs to the same row.
            List<String> descList = new ArrayList<>(16);
            List<String> labelList = new ArrayList<>(16);
            for (DynamicObject goodPointDy : goodPointColl) {
                if (goodPointDy == null) {
                    continue;
                }
                String goodPointDesc = goodPointDy.getString("goodpointdesc");
                descList.add(goodPointDesc);
                String label = goodPointDy.getString("goodpointlabel");
                labelList.add(label);
            }
            keypointVo.setLabel(labelList);
            keypointVo.setAreaDesc(descList);
            keypointVoList.add(keypointVo);
        }

        // 识别重点关注
        DynamicObjectCollection focusPointColl = resumeDy.getDynamicObjectCollection("focuspoint");
        if (focusPointColl != null && !focusPointColl.isEmpty()) {
            keypointVo = new KeypointVo();
            keypointVo.setKey("focusPoint");
            // Area titles are localised strings loaded by resource key, with the given text as the
            // default.
            keypointVo.setAreaTitle(ResManager.loadKDString("需特别关注", "ResumeService_6", "tsc-recru-business"));
            List<String> descList = new ArrayList<>(16);
            List<String> labelList = new ArrayList<>(16);
            for (DynamicObject focusDy : focusPointColl) {
                if (focusDy == null) {
                    continue;
                }
                String goodPointDesc = focusDy.getString("focusdesc");
                descList.add(goodPointDesc);
                String label = focusDy.getString("focuslabel");
                labelList.add(label);
            }
            keypointVo.setLabel(labelList);
            keypointVo.setAreaDesc(descList);
            keypointVoList.add(keypointVo);
        }
        // Set even when no area was built, so any key points already on the VO are cleared.
        resumeVo.setKeypoints(keypointVoList);
    }

    /**
     * Adds a placeholder card with value "-" for each of the six section keys that has no card
     * yet, leaving existing cards untouched; run it after the deal methods, or their real cards
     * will be appended next to placeholders.
     */
    public void dealEmptyCard(ResumeVo resumeVo) {
        List<CardVo> cards = resumeVo.getCards();
        Set<String> cardSet = new HashSet<>(16);
        if (cards != null) {
            for (CardVo card : cards) {
                if (card == null) {
                    continue;
                }
                cardSet.add(card.getCardKey());
            }
        }

        List<String> cardKeyList = new ArrayList<>(16);
        cardKeyList.add("workExperiences");
        cardKeyList.add("educations");
        cardKeyList.add("languageSkills");
        cardKeyList.add("certificates");
        cardKeyList.add("projectExperiences");
        cardKeyList.add("professionalSkills");

        // A VO with no card list gets a new one, so after this call it always holds at least one
        // card for every section key.
        if (cards == null) {
            cards = new ArrayList<>(16);
        }
        // Placeholders follow the fixed key order, after all existing cards; if only "educations"
        // is present, five placeholders are appended in the remaining order.
        for (String carStr : cardKeyList) {
            if (cardSet.contains(carStr)) {
                continue;
            }
            CardVo cardVo = new CardVo();
            cardVo.setCarValue("-");
            cardVo.setCardKey(carStr);
            // Only the education card has a level, so only its placeholder gets a "-" level,
            // matching the shape dealEduVo produces.
            if ("educations".equals(carStr)) {
                cardVo.setLevel("-");
            }
            cards.add(cardVo);
        }
        resumeVo.setCards(cards);
    }

    /**
     * Collects the non-null rows flagged as highest degree, sorts them by start date with the
     * comparator below, and returns the first; a null collection is treated like an empty one.
     */
    public DynamicObject getHighestEdu(DynamicObjectCollection eduExperienceColl) {
        List<DynamicObject> eduHeightList = new ArrayList<>(16);
        if (eduExperienceColl != null) {
            for (DynamicObject eduDy : eduExperienceColl) {
                if (eduDy == null) {
                    continue;
                }
                boolean highestDegree = eduDy.getBoolean("highestdegree");
                if (highestDegree) {
                    eduHeightList.add(eduDy);
                }
            }

        }
        eduHeightList.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return compareDates(o1.getDate("edustartdate"), o2.getDate("edustartdate"));
            }

            private int compareDates(Date d1, Date d2) {
                if (d1 == null && d2 == null) {
                    return 0; // 均为 null，视为相等
                } else if (d1 == null) {
                    return 1; // d1 为 null，排在最后
                } else if (d2 == null) {
                    return -1; // d2 为 null，排在最后
                } else {
                    return d2.compareTo(d1); // 降序排列
                }
            }
        });
        // Null when no row carries the highest-degree flag.
        if (!eduHeightList.isEmpty()) {
            return eduHeightList.get(0);
        }
        return null;
    }

    /**
     * Keeps DTOs whose highest-degree marker is "Y" in any case and returns the one with the latest
     * start date (yyyy-MM-dd, yyyy-MM or yyyy; a missing or unreadable date ranks lowest); returns null
     * for a null or empty list or when nothing passes the filter.
     */
    public EducationDto getHighestEducation(List<EducationDto> educationList) {
        if (educationList == null || educationList.isEmpty()) {
            return null;
        }
        return educationList.stream()
                .filter(e -> "Y".equalsIgnoreCase(e.getHighestDegree()))
                .max(Comparator.comparing(e -> new ResumeService().parseBirthdate(e.getStartDate()), Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    /**
     * Replaces the workexperience collection on the record with rows built from the DTO's work
     * experience list; date strings go through coverStrToDate.
     */
    public void buildWorkExperienceEntry(HRBaseServiceHelper structResumeHelper, ResumeDto resumeDto, DynamicObject resumeEmptyDy) {
        this.buildEntryEntity(structResumeHelper, resumeEmptyDy, "workexperience", resumeDto.getWorkExperience(), (workExperienceDto, dy) -> {
            // A blank, "-" or unparseable date string is stored as a null date, not rejected.
            dy.set("workstartdate", coverStrToDate(workExperienceDto.getStartDate()));
            dy.set("workendate", coverStrToDate(workExperienceDto.getEndDate()));
            dy.set("department", workExperienceDto.getDepartment());
            dy.set("employer", workExperienceDto.getEmployer());
            dy.set("jobtitle", workExperienceDto.getJobTitle());
            dy.set("jobdescription", workExperienceDto.getJobDescription());
        });
    }

    /**
     * Replaces the eduexperience collection with rows built from the DTO's education list.
     */
    public void buildEduEntryEntity(HRBaseServiceHelper structResumeHelper, ResumeDto resumeDto, DynamicObject resumeEmptyDy) {
        this.buildEntryEntity(structResumeHelper, resumeEmptyDy, "eduexperience", resumeDto.getEducation(), (educationDto, dy) -> {
            dy.set("school", educationDto.getSchool());
            dy.set("major", educationDto.getMajor());
            dy.set("education", educationDto.getEducation());
            dy.set("degree", educationDto.getDegree());
            dy.set("edustartdate", coverStrToDate(educationDto.getStartDate()));
            dy.set("eduenddate", coverStrToDate(educationDto.getEndDate()));
            String highestDegree = educationDto.getHighestDegree();
            // Only an exact, case-sensitive "Y" sets the flag; any other value leaves the field as
            // the new row had it.
            if ("Y".equals(highestDegree)) {
                dy.set("highestdegree", "1");
            }
        });
    }

    /**
     * Replaces the langability collection with language and ability pairs.
     */
    public void buildLangSkillEntry(HRBaseServiceHelper structResumeHelper, ResumeDto resumeDto, DynamicObject resumeEmptyDy) {
        this.buildEntryEntity(structResumeHelper, resumeEmptyDy, "langability", resumeDto.getLanguageSkills(), (languageSkill, dy) -> {
            dy.set("language", languageSkill.getLanguage());
            dy.set("ability", languageSkill.getAbility());
        });
    }

    /**
     * Replaces the certificates collection; the DTO's issuance authority is stored under
     * "issuanceauthority", which dealCertificateVo reads back.
     */
    public void buildCertificateEntry(HRBaseServiceHelper structResumeHelper, ResumeDto resumeDto, DynamicObject resumeEmptyDy) {
        this.buildEntryEntity(structResumeHelper, resumeEmptyDy, "certificates", resumeDto.getCertifications(), (certification, dy) -> {
            dy.set("certificate", certification.getCertificate());
            dy.set("issuanceauthority", certification.getIssuanceAuthority());
            dy.set("validityperiod", certification.getValidityPeriod());
            dy.set("issuancedate", coverStrToDate(certification.getIssuanceDate()));
        });
    }

    /**
     * Replaces the projectexperience collection; the DTO's project value goes to "projectname".
     */
    public void buildProjectEntry(HRBaseServiceHelper structResumeHelper, ResumeDto resumeDto, DynamicObject resumeEmptyDy) {
        this.buildEntryEntity(structResumeHelper, resumeEmptyDy, "projectexperience", resumeDto.getProjects(), (resumeDtoProject, dy) -> {
            dy.set("pstartdate", coverStrToDate(resumeDtoProject.getStartDate()));
            dy.set("penddate", coverStrToDate(resumeDtoProject.getEndDate()));
            dy.set("projectname", resumeDtoProject.getProject());
            dy.set("pemployer", resumeDtoProject.getEmployer());
            dy.set("role", resumeDtoProject.getRole());
            dy.set("projectdescription", resumeDtoProject.getProjectDescription());
        });
    }

    /**
     * Replaces the professionalskills collection; the DTO's level is stored as "leveldesc", which
     * dealProSkillVo reads back.
     */
    public void buildSkillEntryEntity(HRBaseServiceHelper structResumeHelper, ResumeDto resumeDto, DynamicObject resumeEmptyDy) {
        this.buildEntryEntity(structResumeHelper, resumeEmptyDy, "professionalskills", resumeDto.getSkills(), (skillDto, dy) -> {
            dy.set("skill", skillDto.getSkill());
            dy.set("leveldesc", skillDto.getLevel());
        });
    }

    /**
     * Replaces the "knowledge" collection on a score record, writing fields with the "know" prefix
     * that mapScoreCollection reads back with the same prefix.
     */
    public void buildScoreKnowledgeEntryEntity(HRBaseServiceHelper recruResumeScoreHelper, ScoreInfoDto scoreInfoDto, DynamicObject resumeScoreDy) {
        this.buildEntryEntity(recruResumeScoreHelper, resumeScoreDy, "knowledge", scoreInfoDto.getKnowledge(), (knowledge, dy) -> {
            dy.set("knowdimension", knowledge.getDimension());
            dy.set("knowlevel", knowledge.getLevel());
            // A score is stored only when it is non-blank and passes the numeric check; otherwise
            // the score field keeps the new row's default and the row is still added.
            Optional.ofNullable(knowledge.getScore())
                    .filter(s -> !HRStringUtils.isBlank(s) && StringUtils.isNumeric(s))
                    .ifPresent(s -> dy.set("knowscore", new BigDecimal(s)));
            // Multiple basis lines are joined with newlines into one text field, and
            // mapScoreCollection returns them as that single string, not as a list.
            List<String> basisList = knowledge.getBasis();
            if (basisList != null && !basisList.isEmpty()) {
                dy.set("knowbasis_tag", String.join("\n", basisList));
            }
        });
    }

    /**
     * Same pattern as the knowledge builder, for the "ability" collection with the "ability"
     * prefix.
     */
    public void buildScoreAbilityEntryEntity(HRBaseServiceHelper recruResumeScoreHelper, ScoreInfoDto scoreInfoDto, DynamicObject resumeScoreDy) {
        this.buildEntryEntity(recruResumeScoreHelper, resumeScoreDy, "ability", scoreInfoDto.getAbilities(), (ability, dy) -> {
            dy.set("abilitydimension", ability.getDimension());
            dy.set("abilitylevel", ability.getLevel());
            Optional.ofNullable(ability.getScore())
                    .filter(s -> !HRStringUtils.isBlank(s) && StringUtils.isNumeric(s))
                    .ifPresent(s -> dy.set("abilityscore", new BigDecimal(s)));
            List<String> basisList = ability.getBasis();
            if (basisList != null && !basisList.isEmpty()) {
                dy.set("abilitybasis_tag", String.join("\n", basisList));
            }
        });
    }

    /**
     * Same pattern for the "experience" collection, whose fields use the shorter "exp" prefix.
     */
    public void buildScoreExperienceEntryEntity(HRBaseServiceHelper recruResumeScoreHelper, ScoreInfoDto scoreInfoDto, DynamicObject resumeScoreDy) {
        this.buildEntryEntity(recruResumeScoreHelper, resumeScoreDy, "experience", scoreInfoDto.getExperience(), (exp, dy) -> {
            dy.set("expdimension", exp.getDimension());
            dy.set("explevel", exp.getLevel());
            Optional.ofNullable(exp.getScore())
                    .filter(s -> !HRStringUtils.isBlank(s) && StringUtils.isNumeric(s))
                    .ifPresent(s -> dy.set("expscore", new BigDecimal(s)));
            List<String> basisList = exp.getBasis();
            if (basisList != null && !basisList.isEmpty()) {
                dy.set("expbasis_tag", String.join("\n", basisList));
            }
        });
    }

    /**
     * Same pattern for the "skill" collection with the "skill" prefix.
     */
    public void buildScoreSkillEntryEntity(HRBaseServiceHelper recruResumeScoreHelper, ScoreInfoDto scoreInfoDto, DynamicObject resumeScoreDy) {
        this.buildEntryEntity(recruResumeScoreHelper, resumeScoreDy, "skill", scoreInfoDto.getSkills(), (skill, dy) -> {
            dy.set("skilldimension", skill.getDimension());
            dy.set("skilllevel", skill.getLevel());
            Optional.ofNullable(skill.getScore())
                    .filter(s -> !HRStringUtils.isBlank(s) && StringUtils.isNumeric(s))
                    .ifPresent(s -> dy.set("skillscore", new BigDecimal(s)));
            List<String> basisList = skill.getBasis();
            if (basisList != null && !basisList.isEmpty()) {
                dy.set("skillbasis_tag", String.join("\n", basisList));
            }
        });
    }


    /**
     * 通用实体构建方法,用于统一处理实体类数据到动态对象的转换
     *
     * @param serviceHelper 实体服务助手
     * @param resumeDy      主数据动态对象
     * @param fieldName     子实体字段名称
     * @param dtoList       数据传输对象列表
     * @param mapper        DTO到动态对象的映射函数
     */
    private <T> void buildEntryEntity(
            HRBaseServiceHelper serviceHelper,
            DynamicObject resumeDy,
            String fieldName,
            List<T> dtoList,
            BiConsumer<T, DynamicObject> mapper) {

        // 空值检查
        if (dtoList == null || dtoList.isEmpty()) {
            // A null or empty list leaves whatever collection the record already holds in place,
            // so an empty DTO list never clears stored rows.
            return;
        }

        // 创建实体集合
        DynamicObjectCollection newEntryColl = serviceHelper.generateEmptyEntryCollection(resumeDy, fieldName);

        // 遍历DTO列表,处理每个实体
        dtoList.stream()
                .filter(Objects::nonNull)   // 过滤空对象
                .forEach(dto -> {
                    // 创建新实体
                    DynamicObject newEntryDy = serviceHelper.generateEmptyEntryDynamicObject(fieldName);
                    // 执行字段映射
                    mapper.accept(dto, newEntryDy);
                    // 添加到集合
                    newEntryColl.add(newEntryDy);
                });

        // 设置集合到主数据
        resumeDy.set(fieldName, newEntryColl);
    }

    /**
     * 构建人才简历的亮点信息条目
     * 处理人才简历中的亮点信息，并将其转换为动态对象集合
     *
     * @param resumeServiceHelper 用于处理人才简历条目实体的助手类
     * @param resumeDy            人才简历的动态对象
     * @param goodPoints          亮点信息的数据传输对象列表
     */
    public void buildGoodPointEntry(HRBaseServiceHelper resumeServiceHelper, DynamicObject resumeDy, List<GoodPointDto> goodPoints) {
        // Writes goodpointdesc and goodpointlabel, the two fields dealHeaderPoint reads for the
        // "goodPoint" area.
        this.buildEntryEntity(resumeServiceHelper, resumeDy, "goodpoint", goodPoints, (gp, dy) -> {
            dy.set("goodpointdesc", gp.getDesc());
            dy.set("goodpointlabel", gp.getLabel());
        });
    }

    /**
     * 根据人才简历的关注点信息构建并填充关注点字段
     * 本方法将人才简历的关注点信息映射到动态对象的相应字段中
     *
     * @param resumeServiceHelper 人才简历服务助手，用于提供简历相关的操作支持
     * @param resumeDy            人才简历的动态对象，将被填充关注点信息
     * @param focusPoints         人才简历的关注点信息列表，包含了需要被映射到动态对象的数据
     */
    public void buildFocusEntry(HRBaseServiceHelper resumeServiceHelper, DynamicObject resumeDy, List<FocusPointDto> focusPoints) {
        // Writes focusdesc and focuslabel, the two fields dealHeaderPoint reads for the
        // "focusPoint" area.
        this.buildEntryEntity(resumeServiceHelper, resumeDy, "focuspoint", focusPoints, (gp, dy) -> {
            dy.set("focusdesc", gp.getDesc());
            dy.set("focuslabel", gp.getLabel());
        });
    }

    /**
     * 通用简历评分集合转换方法
     *
     * @param parent    父实体
     * @param fieldName 子实体字段名称
     * @param prefix    字段前缀
     * @return 评分VO列表
     */
    private List<ScoreItemVo> mapScoreCollection(DynamicObject parent, String fieldName, String prefix) {
        // Maps each non-null row of one score collection to a ScoreItemVo, reading fields named by
        // prefix plus suffix.
        DynamicObjectCollection collection = parent.getDynamicObjectCollection(fieldName);
        if (collection == null || collection.isEmpty()) {
            // Returns an empty list rather than null, so every dimension on ScoreInfoVo is
            // non-null after dealResumeScoreInfo.
            return new ArrayList<>();
        }

        return collection.stream()
                .filter(Objects::nonNull)
                .map(item -> {
                    ScoreItemVo vo = new ScoreItemVo();
                    vo.setId(String.valueOf(item.getLong("id")));
                    // With prefix "know", the fields read are knowlevel, knowscore, knowdimension
                    // and knowbasis_tag.
                    vo.setLevel(item.getString(prefix + "level"));

                    // 处理score字段(去除尾随0)
                    BigDecimal score = item.getBigDecimal(prefix + "score");
                    // Trailing zeros are stripped and plain notation is kept: 85.00 gives "85",
                    // and 100.00 gives "100" rather than "1E+2".
                    vo.setScore(score == null ? null :
                            score.stripTrailingZeros().toPlainString());

                    vo.setDimension(item.getString(prefix + "dimension"));
                    // The basis is returned as the newline-joined text the score builders stored.
                    vo.setBasis(item.getString(prefix + "basis_tag"));
                    return vo;
                })
                .collect(Collectors.toList());
    }

    /**
     * 处理简历评分信息
     * 1. 从简历评分表(recru_resumescore)中获取评分信息
     * 2. 转换为简历评分VO对象
     * 3. 处理时间格式
     *
     * @param resumeId 简历ID
     * @param resumeVo 简历VO对象
     */
    public void dealResumeScoreInfo(Long resumeId, ResumeVo resumeVo) {
        // 1. 查询简历评分记录
        HRBaseServiceHelper resumeScoreHelper = new HRBaseServiceHelper("recru_resumescore");
        // Filters score records on their "resume" field; the filter sets no ordering.
        DynamicObject[] resumeScoreDys = resumeScoreHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("resume", "=", resumeId)}
        );

        // 2. 如果没有评分记录直接返回
        if (resumeScoreDys == null || resumeScoreDys.length == 0 || resumeScoreDys[0] == null) {
            // No score info is set on the VO when nothing matches, so callers must allow a null
            // score info.
            return;
        }

        // 3. 获取第一条评分记录
        DynamicObject resumeScoreDy = resumeScoreDys[0];

        // 4. 构建简历评分VO对象
        ScoreInfoVo scoreInfoVo = new ScoreInfoVo();
        // Only the first loaded record is used, even if several match the resume.
        scoreInfoVo.setId(String.valueOf(resumeScoreDy.getLong("id")));
        Date scoreDateTime = resumeScoreDy.getDate("scoredatetime");
        if (scoreDateTime != null) {
            // The timestamp is formatted to the second; when it is absent the field stays unset.
            scoreInfoVo.setScoreDateTime(HRDateTimeUtils.format(scoreDateTime, "yyyy-MM-dd HH:mm:ss"));
        }

        // 5. 填充各个维度的评分信息
        scoreInfoVo.setKnowledge(mapScoreCollection(resumeScoreDy, "knowledge", "know"));
        // Collection names and prefixes here must match the ones the buildScore methods write:
        // knowledge and know, skill and skill, ability and ability, experience and exp.
        scoreInfoVo.setSkills(mapScoreCollection(resumeScoreDy, "skill", "skill"));
        scoreInfoVo.setAbilities(mapScoreCollection(resumeScoreDy, "ability", "ability"));
        scoreInfoVo.setExperience(mapScoreCollection(resumeScoreDy, "experience", "exp"));

        // 6. 设置到简历VO对象中
        resumeVo.setResumeScoreInfo(scoreInfoVo);
    }
}
