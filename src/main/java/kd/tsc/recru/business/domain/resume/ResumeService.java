/*
 * Reads, builds and saves recruitment resume data across five entities (resumes, parsed resume
 * text, structured resumes, standard resumes and resume scores), each reached through its own
 * static helper. Uploaded or entered resume text goes to AI prompts through AIPromptService, and
 * the replies become score rows, structured resumes and summary fields. A standard resume groups
 * every resume that shares a name and phone or a name and email, and keeps a history of those
 * resumes in its stmdresumerel entries. Background work runs on two shared executors and waits
 * with join, so most public methods return only after their AI calls finish. Most multi-entity
 * writes run inside a TX.required transaction that is rolled back on any save error.
 */
package kd.tsc.recru.business.domain.resume;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.DesensitizeDataUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.dto.AbilityScoreDto;
import kd.tsc.recru.common.dto.BasicInfoDto;
import kd.tsc.recru.common.dto.BasicInfoSimpleDto;
import kd.tsc.recru.common.dto.ClientParseStatusEnum;
import kd.tsc.recru.common.dto.EducationDto;
import kd.tsc.recru.common.dto.ExperienceScoreDto;
import kd.tsc.recru.common.dto.KnowledgeScoreDto;
import kd.tsc.recru.common.dto.MDFormatStatusEnum;
import kd.tsc.recru.common.dto.OneWordSummaryDto;
import kd.tsc.recru.common.dto.ParseStatusEnum;
import kd.tsc.recru.common.dto.ProjectDto;
import kd.tsc.recru.common.dto.ResumeDto;
import kd.tsc.recru.common.dto.ResumeOfProjectDto;
import kd.tsc.recru.common.dto.ResumeSaveDto;
import kd.tsc.recru.common.dto.ResumeSimpleDto;
import kd.tsc.recru.common.dto.ScoreInfoDto;
import kd.tsc.recru.common.dto.SkillScoreDto;
import kd.tsc.recru.common.dto.StructStatusEnum;
import kd.tsc.recru.common.dto.SyncstrucEnum;
import kd.tsc.recru.common.enums.airecruit.agent.GenerationTypeEnum;
import kd.tsc.recru.common.vo.ResponseVo;
import kd.tsc.recru.common.vo.ResumeVo;

public class ResumeService {
    private static final Log LOG = LogFactory.getLog(ResumeService.class);

    /**
     * Patterns parseBirthdate tries in this order, so a full date is tried first and a bare year
     * last.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd",  // 格式1
            "yyyy-MM",     // 格式2
            "yyyy"         // 格式3
    };

    /**
     * One helper per entity, built once in the static block and shared by every instance and
     * thread that uses this class.
     */
    private static final HRBaseServiceHelper PARSE_RESUME_HELPER;
    private static final HRBaseServiceHelper RESUME_HELPER;
    private static final HRBaseServiceHelper STRUCT_RESUME_HELPER;
    private static final HRBaseServiceHelper STAND_RESUME_HELPER;
    private static final HRBaseServiceHelper RESUME_SCORE_HELPER;
    /**
     * Runs the inner AI calls of buildStructResumeData and the parallel calls of
     * formatMarkdown(List).
     */
    private static final ExecutorService POOL_SERVICE;
    /**
     * Runs the label tasks, the two AI calls of callGptGetResumeInfoV2 and the outer per-resume
     * tasks of buildStructResumeData.
     */
    private static final ExecutorService EXECUTOR_SERVICE;

    static {
        PARSE_RESUME_HELPER = new HRBaseServiceHelper("recru_parseresume");
        RESUME_HELPER = new HRBaseServiceHelper("recru_resume");
        STRUCT_RESUME_HELPER = new HRBaseServiceHelper("recru_structresume");
        STAND_RESUME_HELPER = new HRBaseServiceHelper("recru_standardresume");
        RESUME_SCORE_HELPER = new HRBaseServiceHelper("recru_resumescore");
        POOL_SERVICE = ThreadPools.newCachedExecutorService("RecruResumeServiceThreadPool", 5, 10);
        EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("RecruResumeServicePool", 8, 20);

    }

    /**
     * Builds the reply for a missing resume: code 200 but success false, an empty ResumeVo as
     * data, and a localized message that asks the user to refresh.
     */
    private ResponseVo noData() {
        ResponseVo responseVo = new ResponseVo();
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        responseVo.setTimeStamp(timestamp.getTime());
        responseVo.setCode(200);
        responseVo.setData(new ResumeVo());
        responseVo.setSuccess(false);
        responseVo.setErrorMsg(ResManager.loadKDString("简历数据不存在，请刷新", "ResumeService_0", "tsc-recru-business"));
        return responseVo;
    }


    /**
     * Builds the detail view of one resume. It reads the resume row, then the linked structured
     * resume if that still exists, then the newest parsed text, and then lets ResumeDetailService
     * fill the points, empty cards and score data. A null id or a missing row gives the noData
     * reply instead.
     */
    public ResponseVo getResumeDetailById(Long resumeId) {
        if (resumeId == null) {
            return noData();
        }
        DynamicObject resumeDy = RESUME_HELPER.queryOne("id,name,cellphone,lastemployer,lastjobtitle,contactemail,parsestatus,structresume.id,goodpoint.id,goodpoint.goodpointdesc,goodpoint.goodpointlabel,focuspoint.id,focuspoint.focusdesc,focuspoint.focuslabel,topeducation,summary,structstatus,birthday,gender,topeducation,workingseniority", new QFilter[]{
                new QFilter("id", "=", resumeId)
        });
        if (resumeDy == null) {
            LOG.info("getResumeDetailById resume is null");
            return noData();
        }
        ResumeDetailService resumeDetailService = new ResumeDetailService();
        ResumeVo resumeVo = new ResumeVo();
        resumeVo.setId(String.valueOf(resumeDy.getLong("id")));
        resumeVo.setName(resumeDy.getString("name"));
        resumeVo.setStructStatus(resumeDy.getString("structstatus"));
        String cellPhone = resumeDy.getString("cellphone");
        // Phones that begin with P are the form saveResumeData and buildResumeBasicData write when
        // no phone was given, so these and a lone "-" are shown as empty.
        if ((cellPhone != null) && (cellPhone.startsWith("P") || "-".equals(cellPhone))) {
            cellPhone = "";
        }
        resumeVo.setCellPhone(cellPhone);
        resumeVo.setContactEmail(resumeDy.getString("contactemail"));
        resumeVo.setParseStatus(
                resumeDy.getString("parsestatus"));
        Date date = resumeDy.getDate("birthday");
        Integer age = calculateAge(date);
        resumeVo.setAge(age);
        resumeVo.setGender(resumeDy.getString("gender"));
        resumeVo.setMaxEducation(resumeDy.getString("topeducation"));

        resumeVo.setSummary(resumeDy.getString("summary"));

        String lastEmployer = resumeDy.getString("lastemployer");
        if (!HRStringUtils.isBlank(lastEmployer) && !"-".equals(lastEmployer)) {
            resumeVo.setRecentCompany(lastEmployer);
        }
        String lastJobTitle = resumeDy.getString("lastjobtitle");
        if (!HRStringUtils.isBlank(lastJobTitle) && !"-".equals(lastJobTitle)) {
            resumeVo.setRecentJob(lastJobTitle);
        }
        // stripTrailingZeros with toPlainString gives a short plain figure: 5.50 becomes "5.5" and
        // 10.0 becomes "10", not "1E+1".
        BigDecimal workingSeniority = resumeDy.getBigDecimal("workingseniority");
        if (workingSeniority != null) {
            resumeVo.setWorkingSeniority(workingSeniority.stripTrailingZeros().toPlainString());
        }

        long structResumeId = resumeDy.getLong("structresume.id");

        DynamicObject structResumeDy = null;
        // The structured resume id can point at a deleted or never-built row, so existence is
        // checked before loading; without a row, all fields that come from the structured resume
        // stay unset.
        if (STRUCT_RESUME_HELPER.isExists(structResumeId)) {
            structResumeDy = STRUCT_RESUME_HELPER.loadSingle(structResumeId);
        }

        if (structResumeDy != null) {
            String dateOfBirth = structResumeDy.getString("dateofbirth");
            resumeVo.setDateOfBirth(dateOfBirth);
            resumeVo.setCity(structResumeDy.getString("city"));
            resumeVo.setCountry(structResumeDy.getString("country"));
            resumeVo.setNation(structResumeDy.getString("nation"));
            resumeVo.setPersonId(structResumeDy.getString("personid"));
            resumeVo.setRegisteredResidence(structResumeDy.getString("registeredresidence"));
            resumeVo.setPolitical(structResumeDy.getString("political"));
            resumeVo.setMarital(structResumeDy.getString("marital"));
            resumeVo.setNativePlace(structResumeDy.getString("nativeplace"));
            resumeVo.setPostalCode(structResumeDy.getString("postalcode"));

            resumeVo.setTopEducation(structResumeDy.getString("topeducation"));

            resumeDetailService.dealWorkExperienceVo(structResumeDy, resumeVo);
            resumeDetailService.dealEduVo(structResumeDy, resumeVo);
            resumeDetailService.dealLangVo(structResumeDy, resumeVo);
            resumeDetailService.dealCertificateVo(structResumeDy, resumeVo);
            resumeDetailService.dealProjectVo(structResumeDy, resumeVo);
            resumeDetailService.dealProSkillVo(structResumeDy, resumeVo);
        }

        // Starts with a localized "still parsing" text, which stays when no parsed row exists or
        // when formatting has not finished.
        String msg = ResManager.loadKDString("文本简历解析中。", "ResumeService_19", "tsc-recru-business");
        resumeVo.setMarkdown(msg);
        QFilter parseMarkDownFilter = new QFilter("resume", "in", resumeId);
        // Sorting by modifytime descending makes element zero the most recently changed parsed row
        // when a resume has several.
        DynamicObject[] parseResumeDys = PARSE_RESUME_HELPER.query("id,formatstatus,markdowncontent_tag", new QFilter[]{parseMarkDownFilter}, "modifytime desc");
        if (parseResumeDys != null && parseResumeDys.length > 0) {
            String markdown = parseResumeDys[0].getString("markdowncontent_tag");
            String formatStatus = parseResumeDys[0].getString("formatstatus");
            // Formatted text is shown only once formatting has succeeded; a blank status is
            // treated as success, so rows that never had a status still show their text.
            if (HRStringUtils.isBlank(formatStatus) || formatStatus.equals(MDFormatStatusEnum.SUCCESS.getStatus())) {
                resumeVo.setMarkdown(markdown);
            }
            // The parsed row id is set even when its text is held back, so the caller can still
            // refer to that row.
            resumeVo.setMarkdownId("" + parseResumeDys[0].getLong("id"));
        }
        // These three steps run last and need the ResumeVo already filled above.
        resumeDetailService.dealHeaderPoint(resumeDy, resumeVo);
        resumeDetailService.dealEmptyCard(resumeVo);
        resumeDetailService.dealResumeScoreInfo(resumeId, resumeVo);
        ResponseVo responseVo = new ResponseVo();
        responseVo.setData(resumeVo);
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        responseVo.setTimeStamp(timestamp.getTime());
        responseVo.setSuccess(true);
        responseVo.setCode(200);
        return responseVo;
    }


    /**
     * Builds a list-view map keyed by resume id, holding "goodPoint", "age" and "maxEducation".
     * Resume rows are read first, then their structured resumes in one query; structResumeIdMap
     * links each structured row back to its resume.
     */
    public Map<Long, Map<String, Object>> getResumeListDataById(List<Long> resumeIdList) {
        if (resumeIdList == null || resumeIdList.isEmpty()) {
            return new HashMap<>(16);
        }
        QFilter filter = new QFilter("id", "in", resumeIdList);
        DynamicObject[] resumeDys = RESUME_HELPER.query("id,structresume.id,goodpoint.id,goodpoint.goodpointdesc", new QFilter[]{filter});
        Map<Long, Map<String, Object>> resumeMap = new HashMap<>(16);
        Set<Long> structResumeIdSet = new HashSet<>(16);
        Map<Long, Long> structResumeIdMap = new HashMap<>(16);
        for (DynamicObject resumeDy : resumeDys) {
            if (resumeDy == null) {
                continue;
            }
            long resumeID = resumeDy.getLong("id");
            // Ids come from a single query, so each one is normally met only once; the lookup
            // keeps any data an earlier row added.
            Map<String, Object> dataMap = resumeMap.get(resumeID);
            if (dataMap == null) {
                dataMap = new HashMap<>(16);
            }
            long structResumeId = resumeDy.getLong("structresume.id");
            structResumeIdSet.add(structResumeId);
            // If two resumes share one structured resume, the later one wins this mapping and only
            // it gets age and education.
            structResumeIdMap.put(structResumeId, resumeID);

            // "-" stays only when the collection itself is null; an empty collection gives an
            // empty string, and each description is followed by a newline, so ["a","b"] gives
            // "a\nb\n".
            String goodPointDesc = "-";
            DynamicObjectCollection goodPointColl = resumeDy.getDynamicObjectCollection("goodpoint");
            if (goodPointColl != null) {
                StringBuilder goodPointBuilder = new StringBuilder();

                for (DynamicObject goodPointDy : goodPointColl) {
                    if (goodPointDy == null) {
                        continue;
                    }
                    String desc = goodPointDy.getString("goodpointdesc");
                    goodPointBuilder.append(desc).append("\n");
                }
                goodPointDesc = goodPointBuilder.toString();
            }
            dataMap.put("goodPoint", goodPointDesc);
            resumeMap.put(resumeID, dataMap);
        }

        // One query for all structured resumes avoids a lookup per resume.
        QFilter structFilter = new QFilter("id", "in", structResumeIdSet);
        DynamicObject[] structResumeDys = STRUCT_RESUME_HELPER.query("id,dateofbirth,workexperience.id,workexperience.employer,workexperience.workstartdate,workexperience.workendate,workexperience.jobtitle,eduexperience.id,eduexperience.education,eduexperience.highestdegree,eduexperience.edustartdate", new QFilter[]{structFilter});
        for (DynamicObject structResumeDy : structResumeDys) {
            if (structResumeDy == null) {
                continue;
            }
            long structResumeId = structResumeDy.getLong("id");
            // The reverse map built in the first loop turns each structured row back into its
            // resume id.
            Long resumeId = structResumeIdMap.get(structResumeId);
            Map<String, Object> dataMap = resumeMap.get(resumeId);
            if (dataMap == null) {
                dataMap = new HashMap<>(16);
            }

            String dateOfBirth = structResumeDy.getString("dateofbirth");
            // Age comes from the structured birth date text, not the resume birthday column; text
            // that none of the patterns can read gives "-".
            Date date = parseBirthdate(dateOfBirth);
            Integer age = calculateAge(date);
            String ageStr = "-";
            if (age != null) {
                ageStr = age.toString();
            }
            dataMap.put("age", ageStr);
            DynamicObjectCollection eduExperienceColl = structResumeDy.getDynamicObjectCollection("eduexperience");
            ResumeDetailService resumeDetailService = new ResumeDetailService();
            // ResumeDetailService chooses the highest education entry; when it finds none,
            // maxEducation is left out of the map.
            DynamicObject heightestEdu = resumeDetailService.getHighestEdu(eduExperienceColl);
            if (heightestEdu != null) {
                String education = heightestEdu.getString("education");
                dataMap.put("maxEducation", education);
            }

            resumeMap.put(resumeId, dataMap);
        }

        return resumeMap;

    }

    /**
     * 根据标准简历列表，获取标准简历id与简历id的对应关系
     *
     * @param standerResumeList 标准简历列表
     * @return map(标准简历id, 简历id)
     */
    public Map<Long, Long> getStanderResumeIdMap(List<DynamicObject> standerResumeList) {
        // The map is keyed by standard resume id. Its values are resume ids, so two standard
        // resumes can map to the same resume.
        Map<Long, Long> standerResumeMap = new HashMap<>(16);

        if (standerResumeList == null || standerResumeList.isEmpty()) {
            return standerResumeMap;
        }
        for (DynamicObject standerResume : standerResumeList) {
            if (standerResume == null) {
                continue;
            }
            long standerResumeId = standerResume.getLong("id");
            Object resume = standerResume.get("resume");
            // The resume field may hold a raw id or a loaded object, depending on how the standard
            // resume was built; any other value, null included, leaves that entry out.
            if (resume instanceof Long) {
                standerResumeMap.put(standerResumeId, (Long) resume);
            } else if (resume instanceof DynamicObject) {
                long resumeId = ((DynamicObject) resume).getLong("id");
                standerResumeMap.put(standerResumeId, resumeId);
            }
        }
        return standerResumeMap;
    }


    /**
     * 对标准简历生成标签
     *
     * @param standerResumeList 标准简历列表
     */
    public void labelStanderResume(List<DynamicObject> standerResumeList) {
        // Loads the inputs for every pair up front, then creates and saves labels in parallel, and
        // returns only after every task has ended.
        long totalStartTime = System.currentTimeMillis();
        Map<Long, Long> standerResumeIdMap = getStanderResumeIdMap(standerResumeList);
        if (standerResumeIdMap == null || standerResumeIdMap.isEmpty()) {
            return;
        }
        Set<Long> resumeIdSet = new HashSet<>(16);
        Collection<Long> values = standerResumeIdMap.values();
        for (Long resumeId : values) {
            if (resumeId == null) {
                continue;
            }
            resumeIdSet.add(resumeId);
        }

        // When a resume has several parsed rows, the last row returned wins, since each put
        // replaces the earlier one.
        Map<Long, String> resumeMarkDownMap = new HashMap<>(16);
        QFilter parseMarkDownFilter = new QFilter("resume", "in", resumeIdSet);
        DynamicObject[] parsedDys = PARSE_RESUME_HELPER.query("id,resume.id,markdowncontent_tag", new QFilter[]{parseMarkDownFilter});
        for (DynamicObject parsedDy : parsedDys) {
            if (parsedDy == null) {
                continue;
            }
            long resumeId = parsedDy.getLong("resume.id");
            String markdownContentTag = parsedDy.getString("markdowncontent_tag");

            resumeMarkDownMap.put(resumeId, markdownContentTag);
        }

        Map<Long, String> resumeLastJobMap = new HashMap<>(16);
        QFilter resumeIdQFilter = new QFilter("id", "in", resumeIdSet);
        DynamicObject[] resumeDys = RESUME_HELPER.query("id,lastjobtitle", new QFilter[]{resumeIdQFilter});
        for (DynamicObject resumeDy : resumeDys) {
            if (resumeDy == null) {
                continue;
            }
            resumeLastJobMap.put(resumeDy.getLong("id"), resumeDy.getString("lastjobtitle"));
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>(standerResumeIdMap.size());
        // Pairs with a null key or value are skipped; the label task still runs when markdown or
        // the last job title is missing, and gets null for that input.
        for (Map.Entry<Long, Long> next : standerResumeIdMap.entrySet()) {
            Long standerId = next.getKey();
            Long resumeId = next.getValue();
            if (resumeId == null || standerId == null) {
                continue;
            }
            String markdown = resumeMarkDownMap.get(resumeId);
            String lastJob = resumeLastJobMap.get(resumeId);

            // Each failure is logged with its standard resume id and turned into a normal
            // completion, so one bad label neither stops the others nor makes the join below
            // throw.
            CompletableFuture<Void> future = CompletableFuture.runAsync(() -> StdRsmFeatureService.createAndSaveLabel(standerId, markdown, lastJob), EXECUTOR_SERVICE)
                    .exceptionally(exception -> {
                        LOG.warn("AiRecruitStdRsmFeatureService.createAndSaveLabel has error:" + standerId, exception);
                        return null;
                    });
            futures.add(future);
        }
        // 等待所有任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        LOG.info("labelStanderResume total cost time:" + (System.currentTimeMillis() - totalStartTime));
    }

    /**
     * Writes nothing for a null or empty collection; otherwise saves the whole collection in one
     * call.
     */
    public void saveResumeInfo(DynamicObjectCollection resumeColl) {

        if (resumeColl == null || resumeColl.isEmpty()) {
            return;
        }
        RESUME_HELPER.save(resumeColl);
    }

    /**
     * 根据AI招聘返回的匹配分结果，查询数据库中存在的候选人简历
     *
     * @param stdIdToDimensionScore map(stdRsmId, Map(dimension, 各维度的分数))
     * @return 标准简历id
     */
    public static Set<Long> getExistsStandResumeIdList(Map<Long, Map<String, List<BigDecimal>>> stdIdToDimensionScore) {
        // Maps standard resume ids from an AI match result to their resume ids, keeps only resumes
        // that are enabled, and returns the matching standard ids. An empty or null input, or no
        // rows at any step, gives an empty set.
        if (null == stdIdToDimensionScore || stdIdToDimensionScore.isEmpty()) {
            return new HashSet<>();
        }
        Set<Long> stdIdSet = stdIdToDimensionScore.keySet();

        DynamicObject[] aiStdRsms = STAND_RESUME_HELPER.query("id,resume.id", new QFilter[]{
                new QFilter("id", "in", stdIdSet)
        });
        // 判断数据库存在的候选人简历id
        if (null == aiStdRsms || aiStdRsms.length == 0) {
            return new HashSet<>();
        }

        // The map is keyed by resume id and holds the standard id, despite its name; when one
        // resume has several standard resumes, the first one read is kept.
        Map<Long, Long> aiStdRsmToResumeMap = Arrays.stream(aiStdRsms).collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getLong("resume.id"),
                        dynamicObject -> dynamicObject.getLong("id"), (v1,v2) -> v1)
        );
        // Only resumes with enable "1" pass, so standard resumes whose resume is disabled drop out
        // of the result.
        DynamicObject[] resumeExpArrays = RESUME_HELPER.query("id", new QFilter[]{
                new QFilter("id", "in", aiStdRsmToResumeMap.keySet()),
                new QFilter("enable", "=", "1")
        });
        if (null == resumeExpArrays || resumeExpArrays.length == 0) {
            return new HashSet<>();
        }
        Set<Long> existsStandResumeIdList = new HashSet<>();
        Arrays.stream(resumeExpArrays).forEach(dynamicObject -> {
            long resumeId = dynamicObject.getLong("id");
            Long stdRsmId = aiStdRsmToResumeMap.get(resumeId);
            // A missing or zero standard id is skipped instead of being added to the result.
            if (null == stdRsmId || 0 == stdRsmId) {
                return;
            }
            existsStandResumeIdList.add(stdRsmId);
        });
        return existsStandResumeIdList;
    }

    /**
     * 根据标准简历id与匹配分查询候选人信息
     *
     * @param stdRsmIdToScoreMap map（标准简历Id，分数）
     * @return 候选人信息列表
     */
    public static List<Map<String, Object>> getResumeInfo(Map<Long, BigDecimal> stdRsmIdToScoreMap) {
        // Turns standard resume ids with match scores into candidate cards. Only resumes that are
        // enabled, have status C and clientparsestatus "20" are kept; a null map, or no rows at
        // either lookup, returns an empty list.
        List<Map<String, Object>> resultList = new ArrayList<>();
        LOG.info("ResumeService#getResumeInfo  start by match reulst {}", JSONObject.toJSONString(stdRsmIdToScoreMap));
        if (stdRsmIdToScoreMap == null) {
            return resultList;
        }
        LOG.info("ResumeService#getResumeInfo  second");
        List<Long> aiStdRsmIdList = new ArrayList<>(stdRsmIdToScoreMap.keySet());
        DynamicObject[] aiStdRsms = STAND_RESUME_HELPER.query("id,resume.id", new QFilter[]{
                new QFilter("id", "in", aiStdRsmIdList)
        });
        if (null == aiStdRsms || aiStdRsms.length == 0) {
            LOG.warn("ResumeService#getResumeInfo  standerServiceHelper get empty {} ", aiStdRsmIdList);
            return resultList;
        }
        // Keyed by resume id so each resume row can find its standard id and, through it, its
        // score; duplicates keep the first value.
        Map<Long, Long> aiStdRsmToResumeMap = Arrays.stream(aiStdRsms).collect(
                Collectors.toMap(dynamicObject -> dynamicObject.getLong("resume.id"),
                        dynamicObject -> dynamicObject.getLong("id"), (v1, v2) -> v1)
        );

        DynamicObject[] resumeExpArrays = RESUME_HELPER.query("id,sessionid,reschannel,lastemployer,lastjobtitle,cellphone,name,contactemail,summary,goodpoint.goodpointlabel,condensedresume,condensedresume_tag", new QFilter[]{
                new QFilter("id", "in", aiStdRsmToResumeMap.keySet()),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("clientparsestatus", "=", "20")
        });
        if (null == resumeExpArrays || resumeExpArrays.length == 0) {
            LOG.warn("ResumeService#getResumeInfo  resumeExpArrays get empty {} ", aiStdRsmToResumeMap.keySet());
            return resultList;
        }
        DynamicObject[] parseResumeArrays = PARSE_RESUME_HELPER.query("markdowncontent,markdowncontent_tag,resume", new QFilter[]{
                new QFilter("resume", "in", aiStdRsmToResumeMap.keySet()),
        });
        Map<Long, String> resumeIdToMarkdownContentMap = new HashMap<>();
        if (null != parseResumeArrays && parseResumeArrays.length > 0) {
            // Parsed text is keyed by resume id; for a resume with several parsed rows the first
            // one read is kept.
            resumeIdToMarkdownContentMap.putAll(Arrays.stream(parseResumeArrays)
                    .collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("resume.id"),
                            dynamicObject -> dynamicObject.getString("markdowncontent_tag"), (v1, v2) -> v1)));

        }


        String prefixUrl = UrlService.getDomainContextUrl();
        // The %d slot takes the standard resume id, giving each card a link to the detail form for
        // that standard resume.
        String url = prefixUrl + "/?formId=recru_resumedetail&standerResumeId=%d";

        Map<Long, Map<String, String>> stdRsmIdToRecommendMap = new HashMap<>();
        Arrays.stream(resumeExpArrays).forEach(dynamicObject -> {
            long resumeId = dynamicObject.getLong("id");
            Long stdRsmId = aiStdRsmToResumeMap.get(resumeId);
            BigDecimal score = stdRsmIdToScoreMap.get(stdRsmId);
            DynamicObjectCollection goodPointCollection = dynamicObject.getDynamicObjectCollection("goodpoint");
            Map<String, Object> map = new HashMap<>(16);
            ILocaleString nameLocal = dynamicObject.getLocaleString("name");
            String candidateName = "";
            if (null != nameLocal) {
                candidateName = nameLocal.getLocaleValue();
            }
            String companyName = dynamicObject.getString("lastemployer");
            String jobName = dynamicObject.getString("lastjobtitle");
            String sessionId = dynamicObject.getString("sessionid");
            long channelTypeId = dynamicObject.getLong("reschannel.id");
            String channelTypeName = dynamicObject.getString("reschannel.name");
            // A phone counts only when it is not empty and does not start with P, the prefix
            // written when no real phone was given.
            boolean havePhone = HRStringUtils.isNotEmpty(dynamicObject.getString("cellphone")) && !dynamicObject.getString("cellphone").startsWith("P");
            boolean haveEmail = HRStringUtils.isNotEmpty(dynamicObject.getString("contactemail"));
            map.put("stdRsmId", String.valueOf(stdRsmId));
            map.put("name", candidateName);
            map.put("companyName", companyName);
            map.put("positionName", jobName);
            map.put("score", score);
            map.put("type", "2");
            map.put("url", String.format(url, stdRsmId));
            map.put("channelType", String.valueOf(channelTypeId));
            map.put("channelTypeName", channelTypeName);
            map.put("havePhone", havePhone);
            map.put("haveEmail", haveEmail);
            map.put("sessionid", sessionId);
            map.put("resumeId", resumeId);
            map.put("candidateResume", dynamicObject.getString("condensedresume_tag"));
            // The localized warning is set only when the candidate has neither a phone nor an
            // email; otherwise the field is an empty string.
            map.put("warningTips", !havePhone && !haveEmail ? ResManager.loadKDString("该候选人无联系方式，无法发起面试邀约，您可以通过其他方式联系候选人。", "ResumeService_4", "tsc-recru-business") : "");
            if (!CollectionUtils.isEmpty(goodPointCollection)) {
                List<String> labelList = goodPointCollection.stream()
                        .map(dy -> dy.getString("goodpointlabel")).collect(Collectors.toList());
                // At most the first five good-point labels are shown; subList returns a view of
                // the label list, not a copy.
                map.put("tags", labelList.size() > 5 ? labelList.subList(0, 5) : labelList);
            }
            map.put("email", dynamicObject.getString("contactemail"));
            map.put("phone", dynamicObject.getString("cellphone"));
            Map<String, String> stdRsmParam = new HashMap<>();
            String markDownContent = resumeIdToMarkdownContentMap.get(resumeId);

            if (!HRStringUtils.isBlank(markDownContent)) {
                LOG.info("ResumeService#getResumeInfo markdown is not empty");
                stdRsmParam.put("var001", markDownContent);
                stdRsmIdToRecommendMap.put(stdRsmId, stdRsmParam);
            }
            resultList.add(map);
        });
        LOG.info("ResumeService#getResumeInfo by AiRecruitRecommendService.getRecommend  param {} ", JSONObject.toJSONString(stdRsmIdToRecommendMap));
        return resultList;
    }


    /**
     * Tries each pattern in DATE_FORMATS and returns the first that parses, for example "1990-05"
     * fails "yyyy-MM-dd" and then parses as "yyyy-MM". A null input, or text no pattern reads,
     * gives null; each failed pattern only logs a warning.
     */
    public Date parseBirthdate(String birthdateStr) {
        if (birthdateStr == null) {
            return null;
        }
        // A new SimpleDateFormat is made for each attempt because that class keeps state while it
        // parses.
        for (String format : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            try {
                return sdf.parse(birthdateStr);
            } catch (ParseException e) {
                LOG.warn("ResumeService#parseBirthdate  parseBirthdate error {} ", e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns whole years between the birth date and now using the default Calendar, or null for a
     * null date.
     */
    public Integer calculateAge(Date birthdate) {
        if (birthdate == null) {
            return null;
        }
        Calendar birthCal = Calendar.getInstance();
        birthCal.setTime(birthdate);
        Calendar nowCal = Calendar.getInstance();

        // Subtracts years, then takes one off when this year's month and day have not yet reached
        // the birth month and day: born on 1990-07-19 and checked on 2024-05-29 gives 34 - 1 = 33.
        int age = nowCal.get(Calendar.YEAR) - birthCal.get(Calendar.YEAR);
        if (nowCal.get(Calendar.MONTH) < birthCal.get(Calendar.MONTH)
                || (nowCal.get(Calendar.MONTH) == birthCal.get(Calendar.MONTH)
                && nowCal.get(Calendar.DAY_OF_MONTH) < birthCal.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Splits the map into two new maps, filling the first half in the source's iteration order.
     */
    public Map<Long, String>[] splitMap(Map<Long, String> resumeIdMarkdownMap) {
        int size = resumeIdMarkdownMap.size();
        // Integer division puts the extra entry in the second half: 5 entries give 2 and 3, and 1
        // entry gives an empty first half.
        int halfSize = size / 2;

        Map<Long, String> firstHalf = new HashMap<>(halfSize);
        Map<Long, String> secondHalf = new HashMap<>(size - halfSize);

        int count = 0;
        for (Map.Entry<Long, String> entry : resumeIdMarkdownMap.entrySet()) {
            if (count < halfSize) {
                firstHalf.put(entry.getKey(), entry.getValue());
            } else {
                secondHalf.put(entry.getKey(), entry.getValue());
            }
            count++;
        }
        return new Map[]{firstHalf, secondHalf};
    }


    /**
     * 异步获取简历基本信息和简历评分信息
     *
     * @param markdown 简历
     * @return 结果map（success、ResumeSimpleDto、errorMsg）
     */
    public Map<String, Object> callGptGetResumeInfoV2(Long baseInfoAIId, Long scoreInfoAIId, String markdown) {
        // Runs the base-info prompt and the score prompt on the same markdown in parallel and
        // merges the answers. Each task yields either a parsed DTO or an error message, which is
        // why both are typed Object. The map returned has keys success, ResumeSimpleDto and
        // errorMsg.
        long startMis = System.currentTimeMillis();
        // 1. 异步获取简历基本信息
        CompletableFuture<Object> resumeSimpleDtoFuture = CompletableFuture.supplyAsync(() -> {
            long baseStartMis = System.currentTimeMillis();
            // callWithRetry is given 2 as its retry argument and a check that accepts only a
            // result whose success entry is true.
            Map<String, Object> gptResultMap = CommonUtils.callWithRetry(
                    () -> AIPromptService.dealSyncGPTResult2(baseInfoAIId, markdown, new HashMap<>(16)),
                    r -> r.get("success") != null && (boolean) r.get("success"),
                    2
            );

            // A failed call yields the prompt's errMsg instead of throwing, so the merge step
            // below reports it as a plain message.
            if (gptResultMap.get("success") == null || !(boolean) gptResultMap.get("success")) {
                return gptResultMap.get("errMsg");
            }
            String gptResultStr = (String) gptResultMap.get("data");
            // Replies may wrap the JSON in markdown, so the JSON part is taken out before fastjson
            // parses it.
            gptResultStr = CommonUtils.extractJsonFromMarkdown(gptResultStr);
            LOG.info("resumeSimpleDtoFuture cost time:{}", System.currentTimeMillis() - baseStartMis);
            return JSON.parseObject(gptResultStr, ResumeSimpleDto.class);
        }, EXECUTOR_SERVICE).exceptionally(ex -> {
            LOG.warn("resumeSimpleDtoFuture dealSyncGPTResult has Error:", ex);
            return ResManager.loadKDString("简历解析失败。", "ResumeService_23", "tsc-recru-business");
        });

        // 2. 异步获取简历评分信息
        CompletableFuture<Object> scoreInfoDtoFuture = CompletableFuture.supplyAsync(() -> {
            long baseStartMis = System.currentTimeMillis();
            Map<String, Object> gptResultMap = CommonUtils.callWithRetry(
                    () -> AIPromptService.dealSyncGPTResult2(scoreInfoAIId, markdown, new HashMap<>(16)),
                    r -> r.get("success") != null && (boolean) r.get("success"),
                    2
            );

            if (gptResultMap.get("success") == null || !(boolean) gptResultMap.get("success")) {
                return gptResultMap.get("errMsg");
            }

            String scoreResultStr = (String) gptResultMap.get("data");
            scoreResultStr = CommonUtils.extractJsonFromMarkdown(scoreResultStr);
            ScoreInfoDto scoreInfoDto = JSON.parseObject(scoreResultStr, ScoreInfoDto.class);
            // Keeps the raw JSON text on the DTO; buildResumeScoreCollV2 later stores it in
            // parsedata_tag.
            scoreInfoDto.setParseData(scoreResultStr);
            LOG.info("scoreInfoDtoFuture cost time:{}", System.currentTimeMillis() - baseStartMis);
            return scoreInfoDto;
        }, EXECUTOR_SERVICE).exceptionally(ex -> {
            LOG.warn("scoreInfoDtoFuture has error:", ex);
            return ResManager.loadKDString("简历解析评分失败。", "ResumeService_22", "tsc-recru-business");
        });

        // 等待两个异步任务完成
        CompletableFuture.allOf(resumeSimpleDtoFuture, scoreInfoDtoFuture).join();

        // 组装结果
        Map<String, Object> resultMap = new HashMap<>(16);
        // Defaults mean failure; the two checks below return early, and success is set true only
        // after both results are DTOs.
        resultMap.put("success", false);
        resultMap.put("ResumeSimpleDto", null);
        resultMap.put("errorMsg", "");

        // 获取简历基本信息结果
        Object simpleResultMap = resumeSimpleDtoFuture.join();
        // The base-info result is checked first, so when both calls fail only the base-info
        // message is returned.
        if (!(simpleResultMap instanceof ResumeSimpleDto)) {
            resultMap.put("errorMsg", simpleResultMap);
            return resultMap;
        }
        ResumeSimpleDto resumeSimpleDto = (ResumeSimpleDto) simpleResultMap;

        // 获取简历评分信息结果
        Object scoreResultMap = scoreInfoDtoFuture.join();
        // A score failure also fails the whole call, even though the base info was parsed.
        if (!(scoreResultMap instanceof ScoreInfoDto)) {
            resultMap.put("errorMsg", scoreResultMap);
            return resultMap;
        }
        resumeSimpleDto.setScoreInfoDto((ScoreInfoDto) scoreResultMap);

        // 设置成功状态
        resultMap.put("success", true);
        resultMap.put("ResumeSimpleDto", resumeSimpleDto);
        LOG.info("callGptGetResumeInfoV2 total use time:{}", System.currentTimeMillis() - startMis);
        return resultMap;
    }


    /**
     * 构建简历评分 dy，并加入 resumeScoreColl
     *
     * @param scoreInfoDto 简历评分信息
     */
    public void buildResumeScoreCollV2(DynamicObjectCollection resumeScoreColl, long resumeId, ScoreInfoDto scoreInfoDto) {
        // Builds one score row for a resume from the AI score DTO and adds it to the given
        // collection; a null DTO adds nothing. Knowledge, ability, experience and skill each
        // become their own entry collection, and a null DTO list becomes an empty collection.
        if (scoreInfoDto != null) {
            DynamicObject resumeScoreDy = RESUME_SCORE_HELPER.generateEmptyDynamicObject();
            resumeScoreDy.set("resume", resumeId);
            resumeScoreDy.set("parsedata_tag", scoreInfoDto.getParseData());
            resumeScoreDy.set("scoredatetime", new Date());
            resumeScoreDy.set("enable", "1");
            resumeScoreDy.set("status", "C");

            List<KnowledgeScoreDto> knowledgeList = scoreInfoDto.getKnowledge() == null ? new ArrayList<>(16) : scoreInfoDto.getKnowledge();
            DynamicObjectCollection newEntryColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "knowledge");
            for (KnowledgeScoreDto knowledge : knowledgeList) {
                if (knowledge == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("knowledge");
                newEntryDy.set("knowdimension", knowledge.getDimension());
                newEntryDy.set("knowlevel", knowledge.getLevel());
                String score = knowledge.getScore();
                // A score is stored only when it is not blank and StringUtils.isNumeric accepts
                // it; otherwise the score column is left unset and the dimension and level are
                // still saved.
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("knowscore", new BigDecimal(score));
                }

                // Each basis line gets a trailing newline, so ["a","b"] is stored as "a\nb\n" and
                // a null list as an empty string.
                StringBuilder builder = new StringBuilder();
                List<String> basisList = knowledge.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }

                newEntryDy.set("knowbasis_tag", builder.toString());
                newEntryColl.add(newEntryDy);
            }
            resumeScoreDy.set("knowledge", newEntryColl);

            List<AbilityScoreDto> abilitiesList = scoreInfoDto.getAbilities() == null ? new ArrayList<>(16) : scoreInfoDto.getAbilities();
            DynamicObjectCollection abilityColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "ability");
            for (AbilityScoreDto ability : abilitiesList) {
                if (ability == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("ability");
                newEntryDy.set("abilitydimension", ability.getDimension());
                newEntryDy.set("abilitylevel", ability.getLevel());
                String score = ability.getScore();
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("abilityscore", new BigDecimal(score));
                }
                StringBuilder builder = new StringBuilder();
                List<String> basisList = ability.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }
                newEntryDy.set("abilitybasis_tag", builder.toString());
                abilityColl.add(newEntryDy);
            }
            resumeScoreDy.set("ability", abilityColl);

            List<ExperienceScoreDto> expericeScoreList = scoreInfoDto.getExperience() == null ? new ArrayList<>(16) : scoreInfoDto.getExperience();
            DynamicObjectCollection experienceColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "experience");
            for (ExperienceScoreDto experienceScoreDto : expericeScoreList) {
                if (experienceScoreDto == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("experience");
                newEntryDy.set("expdimension", experienceScoreDto.getDimension());
                newEntryDy.set("explevel", experienceScoreDto.getLevel());
                String score = experienceScoreDto.getScore();
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("expscore", new BigDecimal(score));
                }
                StringBuilder builder = new StringBuilder();
                List<String> basisList = experienceScoreDto.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }
                newEntryDy.set("expbasis_tag", builder.toString());
                experienceColl.add(newEntryDy);
            }
            resumeScoreDy.set("experience", experienceColl);

            List<SkillScoreDto> skills = scoreInfoDto.getSkills() == null ? new ArrayList<>(16) : scoreInfoDto.getSkills();
            DynamicObjectCollection skillColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "skill");
            for (SkillScoreDto skillScoreDto : skills) {
                if (skillScoreDto == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("skill");
                newEntryDy.set("skilldimension", skillScoreDto.getDimension());
                newEntryDy.set("skilllevel", skillScoreDto.getLevel());
                String score = skillScoreDto.getScore();
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("skillscore", new BigDecimal(score));
                }
                StringBuilder builder = new StringBuilder();
                List<String> basisList = skillScoreDto.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }
                newEntryDy.set("skillbasis_tag", builder.toString());
                skillColl.add(newEntryDy);
            }
            resumeScoreDy.set("skill", skillColl);

            // The row is only added here; it is saved later by the caller, as saveResumeData does
            // with RESUME_SCORE_HELPER.save.
            resumeScoreColl.add(resumeScoreDy);
        }
    }

    /**
     * Builds the same score row as buildResumeScoreCollV2, with the same four entry collections
     * and rules, but adds it to a queue the caller supplies.
     */
    public void buildResumeScoreQueue(Queue<DynamicObject> resumeScoreQueue, long resumeId, ScoreInfoDto scoreInfoDto) {
        if (scoreInfoDto != null) {
            DynamicObject resumeScoreDy = RESUME_SCORE_HELPER.generateEmptyDynamicObject();
            resumeScoreDy.set("resume", resumeId);
            resumeScoreDy.set("parsedata_tag", scoreInfoDto.getParseData());
            resumeScoreDy.set("scoredatetime", new Date());
            resumeScoreDy.set("enable", "1");
            resumeScoreDy.set("status", "C");

            List<KnowledgeScoreDto> knowledgeList = scoreInfoDto.getKnowledge() == null ? new ArrayList<>(16) : scoreInfoDto.getKnowledge();
            DynamicObjectCollection newEntryColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "knowledge");
            for (KnowledgeScoreDto knowledge : knowledgeList) {
                if (knowledge == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("knowledge");
                newEntryDy.set("knowdimension", knowledge.getDimension());
                newEntryDy.set("knowlevel", knowledge.getLevel());
                String score = knowledge.getScore();
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("knowscore", new BigDecimal(score));
                }

                StringBuilder builder = new StringBuilder();
                List<String> basisList = knowledge.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }

                newEntryDy.set("knowbasis_tag", builder.toString());
                newEntryColl.add(newEntryDy);
            }
            resumeScoreDy.set("knowledge", newEntryColl);

            List<AbilityScoreDto> abilitiesList = scoreInfoDto.getAbilities() == null ? new ArrayList<>(16) : scoreInfoDto.getAbilities();
            DynamicObjectCollection abilityColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "ability");
            for (AbilityScoreDto ability : abilitiesList) {
                if (ability == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("ability");
                newEntryDy.set("abilitydimension", ability.getDimension());
                newEntryDy.set("abilitylevel", ability.getLevel());
                String score = ability.getScore();
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("abilityscore", new BigDecimal(score));
                }
                StringBuilder builder = new StringBuilder();
                List<String> basisList = ability.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }
                newEntryDy.set("abilitybasis_tag", builder.toString());
                abilityColl.add(newEntryDy);
            }
            resumeScoreDy.set("ability", abilityColl);

            List<ExperienceScoreDto> expericeScoreList = scoreInfoDto.getExperience() == null ? new ArrayList<>(16) : scoreInfoDto.getExperience();
            DynamicObjectCollection experienceColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "experience");
            for (ExperienceScoreDto experienceScoreDto : expericeScoreList) {
                if (experienceScoreDto == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("experience");
                newEntryDy.set("expdimension", experienceScoreDto.getDimension());
                newEntryDy.set("explevel", experienceScoreDto.getLevel());
                String score = experienceScoreDto.getScore();
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("expscore", new BigDecimal(score));
                }
                StringBuilder builder = new StringBuilder();
                List<String> basisList = experienceScoreDto.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }
                newEntryDy.set("expbasis_tag", builder.toString());
                experienceColl.add(newEntryDy);
            }
            resumeScoreDy.set("experience", experienceColl);

            List<SkillScoreDto> skills = scoreInfoDto.getSkills() == null ? new ArrayList<>(16) : scoreInfoDto.getSkills();
            DynamicObjectCollection skillColl = RESUME_SCORE_HELPER.generateEmptyEntryCollection(resumeScoreDy, "skill");
            for (SkillScoreDto skillScoreDto : skills) {
                if (skillScoreDto == null) {
                    continue;
                }
                DynamicObject newEntryDy = RESUME_SCORE_HELPER.generateEmptyEntryDynamicObject("skill");
                newEntryDy.set("skilldimension", skillScoreDto.getDimension());
                newEntryDy.set("skilllevel", skillScoreDto.getLevel());
                String score = skillScoreDto.getScore();
                if (!HRStringUtils.isBlank(score) && StringUtils.isNumeric(score)) {
                    newEntryDy.set("skillscore", new BigDecimal(score));
                }
                StringBuilder builder = new StringBuilder();
                List<String> basisList = skillScoreDto.getBasis();
                if (basisList != null) {
                    for (String basis : basisList) {
                        builder.append(basis).append("\n");
                    }
                }
                newEntryDy.set("skillbasis_tag", builder.toString());
                skillColl.add(newEntryDy);
            }
            resumeScoreDy.set("skill", skillColl);

            // The queue comes from the caller, so whether several threads can add to it at once
            // depends on the queue type passed in.
            resumeScoreQueue.add(resumeScoreDy);
        }
    }

    /**
     * 构建简历评分 dy
     *
     * @param scoreInfoDto 简历评分信息
     * @return ResumeScoreDy
     */
    public DynamicObject buildResumeScore(long resumeId, ScoreInfoDto scoreInfoDto) {
        // Builds and returns a score row without adding it anywhere; the entries come from
        // ResumeDetailService.
        DynamicObject resumeScoreDy = RESUME_SCORE_HELPER.generateEmptyDynamicObject();
        resumeScoreDy.set("resume", resumeId);
        // Stores the whole DTO serialized by fastjson, not the raw prompt reply that the two
        // builders above store.
        resumeScoreDy.set("parsedata_tag", JSON.toJSONString(scoreInfoDto));
        resumeScoreDy.set("scoredatetime", new Date());
        resumeScoreDy.set("enable", "1");
        resumeScoreDy.set("status", "C");

        ResumeDetailService resumeDetailService = new ResumeDetailService();
        resumeDetailService.buildScoreKnowledgeEntryEntity(RESUME_SCORE_HELPER, scoreInfoDto, resumeScoreDy);
        resumeDetailService.buildScoreAbilityEntryEntity(RESUME_SCORE_HELPER, scoreInfoDto, resumeScoreDy);
        resumeDetailService.buildScoreExperienceEntryEntity(RESUME_SCORE_HELPER, scoreInfoDto, resumeScoreDy);
        resumeDetailService.buildScoreSkillEntryEntity(RESUME_SCORE_HELPER, scoreInfoDto, resumeScoreDy);
        return resumeScoreDy;
    }

    /**
     * 添加或者更新标准简历
     *
     * @param standerResumeColl 标准简历集合
     */
    public void saveOrUpdateStanderResume(DynamicObjectCollection standerResumeColl) {
        // Merges incoming standard resumes with stored ones that share a name with a phone or an
        // email. Matched ones are folded into the stored row by prepareStanderResumeData;
        // unmatched ones are saved as new rows with a one-entry history. Both lists are saved, and
        // then labels are built for all of them.
        LOG.info("saveOrUpdateStanderResume start");

        List<String> nameList = new ArrayList<>(16);
        List<String> phoneList = new ArrayList<>(16);
        List<String> emailList = new ArrayList<>(16);
        for (DynamicObject standerResDy : standerResumeColl) {
            if (standerResDy == null) {
                continue;
            }
            nameList.add(standerResDy.getString("name"));
            phoneList.add(standerResDy.getString("cellphone"));
            emailList.add(standerResDy.getString("contactemail"));
        }

        // One OR query finds every stored row whose name, phone or email appears in any incoming
        // row; the exact name-with-contact match is done in memory below.
        QFilter filter = new QFilter("name", "in", nameList);
        filter.or(new QFilter("cellphone", "in", phoneList));
        filter.or(new QFilter("contactemail", "in", emailList));
        LOG.info("saveOrUpdateStanderResume filter:" + DesensitizeDataUtils.maskLog(filter.toString()));
        DynamicObject[] standerDys = STAND_RESUME_HELPER.query("id,name,cellphone,contactemail,syncstruc,resume.id,resume.uploadtime,stmdresumerel.id,stmdresumerel.resumehis", new QFilter[]{filter});
        LOG.info("saveOrUpdateStanderResume standerDys length" + standerDys.length);

        // Maps every unique code of a stored row to that row, so a match on either name with phone
        // or name with email finds it.
        Map<String, DynamicObject> existMap = new HashMap<>(16);
        for (DynamicObject standerDy : standerDys) {
            if (standerDy == null) {
                continue;
            }
            String name = standerDy.getString("name");
            String cellphone = standerDy.getString("cellphone");
            String contactEmail = standerDy.getString("contactemail");

            // getUniqueCodeSet always returns at least one code, so this check never skips a row.
            Set<String> uniqueCodeSet = getUniqueCodeSet(name, cellphone, contactEmail);
            if (uniqueCodeSet.isEmpty()) {
                continue;
            }
            for (String uniqueCode : uniqueCodeSet) {
                existMap.put(uniqueCode, standerDy);
            }

        }
        LOG.info("saveOrUpdateStanderResume existMap" + DesensitizeDataUtils.maskLog(existMap.keySet().toString()));

        List<DynamicObject> newStanderDyList = new ArrayList<>(16);
        List<DynamicObject> updateStanderDyList = new ArrayList<>(16);

        // Incoming rows are matched in order, and each new row is put into existMap, so a later
        // row in the same batch with the same person merges into it instead of making a second new
        // row.
        for (DynamicObject standerDy : standerResumeColl) {
            if (standerDy == null) {
                continue;
            }
            String name = standerDy.getString("name");
            String cellphone = standerDy.getString("cellphone");
            String contactEmail = standerDy.getString("contactemail");

            if (HRStringUtils.isBlank(name) && HRStringUtils.isBlank(cellphone)) {
                // With no name and no phone the key is the plain concatenation, and it matches the
                // code getUniqueCodeSet makes when phone and email are both blank.
                String uniqueCodeParam = (name + "_" + cellphone);
                if (existMap.containsKey(uniqueCodeParam) && existMap.get(uniqueCodeParam) != null) {
                    prepareStanderResumeData(existMap, updateStanderDyList, standerDy, uniqueCodeParam);
                } else {
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    DynamicObject entryDy = STAND_RESUME_HELPER.generateEmptyEntryDynamicObject("stmdresumerel");
                    entryDy.set("resumehis", standerDy.get("resume"));
                    dynamicObjectCollection.add(entryDy);
                    standerDy.set("syncstruc", SyncstrucEnum.YES.getCode());
                    standerDy.set("stmdresumerel", dynamicObjectCollection);
                    newStanderDyList.add(standerDy);
                    // Registering the new row lets later rows in this batch with the same key
                    // update it.
                    existMap.put(uniqueCodeParam, standerDy);
                }
            } else {
                // Each code is empty when its contact is blank, and the phone code is also empty
                // for phones that begin with P, so such phones never match on phone.
                String namePhoneUniqueCode = getNamePhoneUniqueCode(name, cellphone);
                String nameEmailUniqueCode = getNameEmailUniqueCode(name, contactEmail);
                // The phone match is tried before the email match, so a row that matches both is
                // merged into the row found by phone.
                if (existMap.containsKey(namePhoneUniqueCode) && existMap.get(namePhoneUniqueCode) != null) {
                    prepareStanderResumeData(existMap, updateStanderDyList, standerDy, namePhoneUniqueCode);
                } else if (existMap.containsKey(nameEmailUniqueCode) && existMap.get(nameEmailUniqueCode) != null) {
                    prepareStanderResumeData(existMap, updateStanderDyList, standerDy, nameEmailUniqueCode);
                } else {
                    // A new standard resume starts with one history entry pointing at its own
                    // resume, and syncstruc is set to YES.
                    DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
                    DynamicObject entryDy = STAND_RESUME_HELPER.generateEmptyEntryDynamicObject("stmdresumerel");
                    entryDy.set("resumehis", standerDy.get("resume"));
                    dynamicObjectCollection.add(entryDy);
                    standerDy.set("syncstruc", SyncstrucEnum.YES.getCode());
                    standerDy.set("stmdresumerel", dynamicObjectCollection);
                    newStanderDyList.add(standerDy);
                    // Registers every code of the new row, so later rows match it on phone or
                    // email.
                    Set<String> uniqueCodeSet = getUniqueCodeSet(name, cellphone, contactEmail);
                    if (uniqueCodeSet.isEmpty()) {
                        continue;
                    }
                    for (String uniqueCode : uniqueCodeSet) {
                        existMap.put(uniqueCode, standerDy);
                    }
                }
            }

        }
        if (newStanderDyList.size() > 0) {
            // Only logs each new row's id and resume id; the resume may be a loaded object or a
            // raw id.
            for (DynamicObject newS : newStanderDyList) {
                if (newS == null) {
                    continue;
                }
                long id = newS.getLong("id");
                Object resumeValue = newS.get("resume");
                long rId = 0L;
                if (resumeValue instanceof DynamicObject) {
                    LOG.info("saveOrUpdateStanderResume newS.get(resume) is DynamicObject");
                    try {
                        rId = ((DynamicObject) resumeValue).getLong("id");
                    } catch (Exception e) {
                        LOG.warn("saveOrUpdateStanderResume newS.get(resume) is DynamicObject but getLong error", e);
                    }
                } else if (resumeValue instanceof Long) {
                    LOG.info("saveOrUpdateStanderResume newS.get(resume) is Long");
                    rId = (Long) resumeValue;
                }
                LOG.info("saveOrUpdateStanderResume newStanderDyList id：" + id + " resumeid:" + rId);
            }
            // New rows are saved before updated ones; both are saved as arrays in one call each.
            STAND_RESUME_HELPER.save(newStanderDyList.toArray(new DynamicObject[0]));
        }
        if (updateStanderDyList.size() > 0) {
            STAND_RESUME_HELPER.save(updateStanderDyList.toArray(new DynamicObject[0]));
        }

        List<DynamicObject> standerResumeList = new ArrayList<>(16);
        standerResumeList.addAll(newStanderDyList);
        standerResumeList.addAll(updateStanderDyList);
        // Labels are built for new and updated rows together; labelStanderResume waits until all
        // label tasks end.
        labelStanderResume(standerResumeList);
        LOG.info("saveOrUpdateStanderResume end");
    }

    /**
     * Folds an incoming standard resume into the stored one found under the given key and queues
     * the stored row for saving. Both branches add the incoming resume to the stored history when
     * it is not there yet. Only when the incoming resume is newer, or the stored resume has no
     * upload time, is the stored row repointed to the incoming resume, with syncstruc set to NO.
     */
    public void prepareStanderResumeData(Map<String, DynamicObject> existMap, List<DynamicObject> updateStanderDyList, DynamicObject standerDy, String namePhoneUniqueCode) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DynamicObject standerDbDy = existMap.get(namePhoneUniqueCode);
        DynamicObject resumeDbDy = standerDbDy.getDynamicObject("resume");
        Date upDateOfDbResume = null;
        if (resumeDbDy != null) {
            upDateOfDbResume = resumeDbDy.getDate("uploadtime");
        }
        Date upDateOfParam = null;
        DynamicObject resumeDy = standerDy.getDynamicObject("resume");
        if (resumeDy != null) {
            upDateOfParam = resumeDy.getDate("uploadtime");
        }
        // Keeps the stored resume when it has an upload time and the incoming one has none or is
        // not later; for example, stored 10:00 and incoming 09:00 takes this branch, while
        // incoming 11:00 goes to the else branch.
        if (upDateOfDbResume != null && (upDateOfParam == null || !upDateOfParam.after(upDateOfDbResume))) {
            LOG.info("saveOrUpdateStanderResume upDateOfDbResume ###");
            DynamicObjectCollection stmdResumerelColl = standerDbDy.getDynamicObjectCollection("stmdresumerel");
            if (stmdResumerelColl == null) {
                stmdResumerelColl = new DynamicObjectCollection();
            }

            // The resume may be a loaded object or a raw id; zero means it could not be read, and
            // then nothing is added to the history.
            long ready2Add = 0;
            Object resumeValue = standerDy.get("resume");
            if (resumeValue instanceof DynamicObject) {
                ready2Add = ((DynamicObject) resumeValue).getLong("id");
            } else if (resumeValue instanceof Long) {
                ready2Add = (Long) resumeValue;
            }

            // Collects the resume ids already in the history, so one resume is never listed twice.
            Set<Long> entryIdSet = new HashSet<>(16);
            for (DynamicObject dy : stmdResumerelColl) {
                if (dy == null) {
                    continue;
                }
                long resumehisId = 0L;
                Object resumehis = dy.get("resumehis");
                if (resumehis instanceof DynamicObject) {
                    resumehisId = ((DynamicObject) resumehis).getLong("id");
                } else if (resumehis instanceof Long) {
                    resumehisId = (Long) resumehis;
                }
                if (resumehisId != 0) {
                    entryIdSet.add(resumehisId);
                }
            }
            if (ready2Add != 0 && !entryIdSet.contains(ready2Add)) {
                DynamicObject newResumeRelEntryDy = stmdResumerelColl.addNew();
                newResumeRelEntryDy.set("resumehis", standerDy.get("resume"));
            }

            standerDbDy.set("stmdresumerel", stmdResumerelColl);
        } else {
            // Reached when the stored resume has no upload time or the incoming one is later; the
            // log just states which case.
            if (upDateOfDbResume == null) {
                LOG.info("saveOrUpdateStanderResume upDateOfDbResume is null");
            } else {
                LOG.info("saveOrUpdateStanderResume upDateOfDbResume " + simpleDateFormat.format(upDateOfDbResume) + " upDateOfParam " + simpleDateFormat.format(upDateOfParam));
            }
            DynamicObjectCollection stmdResumerelColl = standerDbDy.getDynamicObjectCollection("stmdresumerel");
            if (stmdResumerelColl == null) {
                stmdResumerelColl = new DynamicObjectCollection();
            }

            long ready2Add = 0L;
            Object resumeValue = standerDy.get("resume");
            if (resumeValue instanceof DynamicObject) {
                ready2Add = ((DynamicObject) resumeValue).getLong("id");
            } else if (resumeValue instanceof Long) {
                ready2Add = (Long) resumeValue;
            }

            Set<Long> entryIdSet = new HashSet<>(16);
            for (DynamicObject dy : stmdResumerelColl) {
                if (dy == null) {
                    continue;
                }
                long resumehisId = 0L;
                Object resumehis = dy.get("resumehis");
                if (resumehis instanceof DynamicObject) {
                    resumehisId = ((DynamicObject) resumehis).getLong("id");
                } else if (resumehis instanceof Long) {
                    resumehisId = (Long) resumehis;
                }
                if (resumehisId != 0) {
                    entryIdSet.add(resumehisId);
                }
            }
            if (ready2Add != 0 && !entryIdSet.contains(ready2Add)) {
                DynamicObject newResumeRelEntryDy = stmdResumerelColl.addNew();
                newResumeRelEntryDy.set("resumehis", standerDy.get("resume"));
            }

            standerDbDy.set("stmdresumerel", stmdResumerelColl);
            // Repointing marks the row syncstruc NO, which differs from new rows, saved with YES.
            standerDbDy.set("resume", standerDy.get("resume"));
            standerDbDy.set("syncstruc", SyncstrucEnum.NO.getCode());
        }

        // Checks ids already queued, so a stored row matched by several incoming rows is added to
        // the save list only once.
        Set<Long> updateIdSet = new HashSet<>(16);
        for (DynamicObject updateStdDy : updateStanderDyList) {
            if (updateStdDy == null) {
                continue;
            }
            long id = updateStdDy.getLong("id");
            updateIdSet.add(id);
        }

        long dbExistId = standerDbDy.getLong("id");
        if (!updateIdSet.contains(dbExistId)) {
            updateStanderDyList.add(standerDbDy);
        }
    }

    /**
     * Builds the codes a person can be matched by: name_email and name_phone for each non-blank
     * contact. When both contacts are blank a single name_phone code is made anyway, so every row
     * has at least one code.
     */
    private Set<String> getUniqueCodeSet(String name, String cellphone, String email) {
        Set<String> uniqueCodeSet = new HashSet<>(16);
        if (HRStringUtils.isBlank(cellphone) && HRStringUtils.isBlank(email)) {
            uniqueCodeSet.add(name + "_" + cellphone);
            return uniqueCodeSet;
        }
        if (!HRStringUtils.isBlank(email)) {
            uniqueCodeSet.add(name + "_" + email);
        }
        if (!HRStringUtils.isBlank(cellphone)) {
            uniqueCodeSet.add(name + "_" + cellphone);
        }
        return uniqueCodeSet;
    }

    /**
     * Returns an empty string when the email is blank, so the caller's map lookup finds nothing
     * for it.
     */
    private String getNameEmailUniqueCode(String name, String email) {
        String uniqueCode = "";
        if (!HRStringUtils.isBlank(email)) {
            uniqueCode = name + "_" + email;
        }
        return uniqueCode;
    }

    /**
     * Returns an empty string for a blank phone or one that begins with P, so those phones never
     * match on phone.
     */
    private String getNamePhoneUniqueCode(String name, String cellphone) {
        String uniqueCode = "";
        if (!HRStringUtils.isBlank(cellphone) && !cellphone.startsWith("P")) {
            uniqueCode = name + "_" + cellphone;
        }
        return uniqueCode;
    }

    /**
     * 异步对解析简历进行数据格式化处理
     *
     * @param parseResumeColl 解析简历集合
     */
    public void syncFormatMarkdown(DynamicObjectCollection parseResumeColl) {
        // Formats the markdown of parsed resumes on a separate thread and returns at once. The
        // thread name carries a millisecond timestamp, so each call gets its own name.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssS");
        String formatted = format.format(new Date());
        String threadName = "syncFormatMD" + formatted;
        // Every exception inside the task is caught and logged by the outer catch, so a failure
        // never reaches the caller, who cannot tell whether formatting worked.
        ThreadPools.executeOnce(threadName, () -> {
            try {
                if (parseResumeColl == null) {
                    return;
                }
                List<Long> parseResumeIdList = new ArrayList<>(16);
                for (DynamicObject parseResumeDy : parseResumeColl) {
                    if (parseResumeDy == null) {
                        continue;
                    }
                    long id = parseResumeDy.getLong("id");
                    parseResumeIdList.add(id);
                }
                QFilter filter = new QFilter("id", "in", parseResumeIdList);
                // Rows are reloaded by id, so the task works on stored values, not on the caller's
                // objects.
                DynamicObject[] parseDys = PARSE_RESUME_HELPER.query("id,resume.id,formatstatus,markdowncontent_tag", new QFilter[]{filter});
                LOG.info("syncFormatMarkdown filter:" + filter + " parseDys length:" + parseDys.length);
                for (DynamicObject parseDy : parseDys) {
                    if (parseDy == null) {
                        continue;
                    }
                    String markdown = parseDy.getString("markdowncontent_tag");
                    if (HRStringUtils.isBlank(markdown)) {
                        LOG.info("syncFormatMarkdown markdown is null");
                        continue;
                    }

                    // The prompt id is looked up again for every row, inside the loop.
                    long resumeMarkdownPromptId = AIPromptService.getPromptId("resume_markdown");

                    Map<String, String> param = new HashMap<>();
                    param.put("content", markdown);
                    Map<String, Object> promptResultMap = AIPromptService.dealSyncGPTResult2(resumeMarkdownPromptId, null, param);
                    // The cast throws if the result has no success entry, which ends the whole
                    // task through the outer catch.
                    boolean success = (boolean) promptResultMap.get("success");
                    if (!success) {
                        LOG.warn("syncFormatMarkdown may be error. result is isBlank");
                    }
                    // The status becomes SUCCESS whether or not the call worked; the text is
                    // replaced only when the call worked and returned data.
                    parseDy.set("formatstatus", MDFormatStatusEnum.SUCCESS.getStatus());
                    if (success && promptResultMap.get("data") != null) {
                        parseDy.set("markdowncontent_tag", promptResultMap.get("data"));
                    } else {
                        LOG.warn("syncFormatMarkdown may be error. result is isBlank ", JSONObject.toJSONString(promptResultMap));
                    }

                }
                // Collects resumes whose parsed row now has status SUCCESS; rows skipped for blank
                // markdown keep the status they were loaded with.
                Map<Long, Boolean> formatFinishMap = new HashMap<>(16);
                if (parseDys.length > 0) {
                    LOG.info("syncFormatMarkdown enter");

                    List<Long> resumeIds = new ArrayList<>(16);
                    for (DynamicObject parseDy : parseDys) {
                        if (parseDy == null) {
                            continue;
                        }
                        long resumeId = parseDy.getLong("resume.id");
                        resumeIds.add(resumeId);
                        String formatStatus = (String) parseDy.get("formatstatus");
                        if (MDFormatStatusEnum.SUCCESS.getStatus().equals(formatStatus)) {
                            formatFinishMap.put(resumeId, true);
                        }
                    }
                    LOG.info("syncFormatMarkdown syncFormatMarkdown formatFinishMap:" + JSON.toJSONString(formatFinishMap));
                    LOG.info("syncFormatMarkdown syncFormatMarkdown resumeIds:" + resumeIds);
                    QFilter resumeQFilter = new QFilter("id", "in", resumeIds);
                    DynamicObject[] resumeDys = RESUME_HELPER.query("id,structstatus,parsestatus", new QFilter[]{resumeQFilter});
                    List<DynamicObject> changedResumeDys = new ArrayList<>(16);

                    for (DynamicObject resumeDy : resumeDys) {
                        if (resumeDy == null) {
                            continue;
                        }

                        long resumeID = resumeDy.getLong("id");
                        String structStatus = resumeDy.getString("structstatus");
                        Boolean formatSuccess = formatFinishMap.get(resumeID) == null ? false : formatFinishMap.get(resumeID);
                        LOG.info("syncFormatMarkdown syncFormatMarkdown resumeID:" + resumeID + ",structStatus:" + structStatus + ",formatSuccess:" + formatSuccess);
                        // A resume is marked COMPLETED only when formatting succeeded and
                        // structuring has also reached SUCCESS; otherwise its parse status is left
                        // as it was.
                        if (formatSuccess && StructStatusEnum.SUCCESS.getStatus().equals(structStatus)) {
                            resumeDy.set("parsestatus", ParseStatusEnum.COMPLETED.getStatus());
                            changedResumeDys.add(resumeDy);
                        }
                    }

                    // Resume and parsed rows are saved in one transaction, so a failed save rolls
                    // back both.
                    TXHandle txHandle = TX.required();
                    try {
                        if (!changedResumeDys.isEmpty()) {
                            RESUME_HELPER.save(changedResumeDys.toArray(new DynamicObject[0]));
                        }
                        PARSE_RESUME_HELPER.save(parseDys);
                    } catch (Exception e) {
                        LOG.warn("syncFormatMarkdown save has error:", e);
                        txHandle.markRollback();
                    } finally {
                        txHandle.close();
                    }
                }
            } catch (Exception e) {
                LOG.warn("syncFormatMarkdown error:", e);
            }
        });

    }


    /**
     * Reformats the original markdown of the given parsed rows in parallel on POOL_SERVICE. On
     * success it saves the new text and marks the linked resumes completed and structured. It
     * returns false only when no rows are found, and true otherwise, even when every AI call
     * failed.
     */
    public boolean formatMarkdown(List<Long> parseResumeIds) {
        LOG.info("formatMarkdown parseResumeIds:" + parseResumeIds);
        DynamicObject[] parseDys = PARSE_RESUME_HELPER.query("id,resume.id,formatstatus,markdowncontent_tag,originmarkdown_tag", new QFilter[]{new QFilter("id", "in", parseResumeIds)});
        if (parseDys == null || parseDys.length == 0) {
            LOG.info("formatMarkdown parseDys is null");
            return false;
        }
        long resumeMarkdownFormatPromptId = AIPromptService.getPromptId("talentProfileResumeMarkdownFormatPromptId");
        LOG.info("resumeMarkdownFormatPromptId:{}", resumeMarkdownFormatPromptId);
        List<CompletableFuture<Boolean>> futures = new ArrayList<>(parseDys.length);
        // A synchronized list, because the worker threads add to it at the same time.
        List<DynamicObject> successParseResumeDyList = Collections.synchronizedList(new ArrayList<>());
        for (DynamicObject parseDy : parseDys) {
            String originMarkdown = parseDy.getString("originmarkdown_tag");
            futures.add(
                    CompletableFuture.supplyAsync(() -> {
                        // Uses the original markdown, not the current text, so running this again
                        // starts from the same input.
                        String markdown = AIPromptService.callGptParse(resumeMarkdownFormatPromptId, originMarkdown, new HashMap<>(), String.class);
                        if (HRStringUtils.isNotBlank(markdown)) {
                            parseDy.set("markdowncontent_tag", markdown);
                            parseDy.set("formatstatus", MDFormatStatusEnum.SUCCESS.getStatus());
                            successParseResumeDyList.add(parseDy);
                            return true;
                        }
                        return false;
                    }, POOL_SERVICE).exceptionally(ex -> {
                        LOG.warn("formatMarkdown error:", ex);
                        return false;
                    })
            );

        }
        // Waits for all calls; each failure was already turned into false, so this join does not
        // throw for them.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        LOG.info("formatMarkdown successParseResumeDyList size:{}", successParseResumeDyList.size());
        if (CollectionUtils.isNotEmpty(successParseResumeDyList)) {
            // Only resumes whose parsed row succeeded are updated.
            List<Long> resumeIds = successParseResumeDyList.stream().map(p -> p.getLong("resume.id")).collect(Collectors.toList());
            DynamicObject[] resumeDys = RESUME_HELPER.query("parsestatus,structstatus", new QFilter[]{new QFilter("id", "in", resumeIds)});
            try {
                // Resume and parsed rows are saved together; on error the transaction is rolled
                // back and the error is only logged.
                TXHandle txHandle = TX.required();
                try {
                    if (resumeDys != null && resumeDys.length > 0) {
                        Arrays.stream(resumeDys).forEach(resumeDy -> {
                            resumeDy.set("parsestatus", ParseStatusEnum.COMPLETED.getStatus());
                            resumeDy.set("structstatus", StructStatusEnum.SUCCESS.getStatus());
                        });
                        RESUME_HELPER.save(resumeDys);
                    }

                    PARSE_RESUME_HELPER.save(successParseResumeDyList.toArray(new DynamicObject[0]));
                    LOG.info("formatMarkdown save success");
                } catch (Exception e) {
                    LOG.warn("formatMarkdown save has error:", e);
                    txHandle.markRollback();
                } finally {
                    txHandle.close();
                }
            } catch (Exception e) {
                LOG.warn("formatMarkdown error:", e);
            }
        }
        return true;
    }


    /**
     * Formats one parsed row in place and returns the same object without saving it. When the AI
     * call returns blank text the row is left unchanged; a null row gives null.
     */
    public DynamicObject formatMarkdown(long resumeMarkdownFormatPromptId, DynamicObject parseResume) {
        if (parseResume == null) {
            LOG.info("formatMarkdown parseResume is null");
            return null;
        }
        LOG.info("formatMarkdown parseResumeId:" + parseResume.getLong("id"));
        String originMarkdown = parseResume.getString("originmarkdown_tag");
        String markdown = AIPromptService.callGptParse(resumeMarkdownFormatPromptId, originMarkdown, new HashMap<>(), String.class);
        if (HRStringUtils.isNotBlank(markdown)) {
            parseResume.set("markdowncontent_tag", markdown);
            parseResume.set("formatstatus", MDFormatStatusEnum.SUCCESS.getStatus());
        }
        return parseResume;
    }


    /**
     * Returns false while any resume of the session still has client parse status PROGRESSING. A
     * blank session id, or a session with no resumes, counts as finished.
     */
    public boolean isParseFinishBySessionId(String sessionId) {
        if (HRStringUtils.isBlank(sessionId)) {
            return true;
        }
        QFilter filter = new QFilter("sessionid", "=", sessionId);
        DynamicObject[] resumeDys = RESUME_HELPER.query("id,clientparsestatus", new QFilter[]{filter});
        for (DynamicObject resumeDy : resumeDys) {
            String clientParseStatus = resumeDy.getString("clientparsestatus");
            if (ClientParseStatusEnum.PROGRESSING.getStatus().equals(clientParseStatus)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds structured resumes from each resume's original markdown and links them to the resume
     * and its standard resume. Each resume runs as an outer task on EXECUTOR_SERVICE that starts
     * two AI calls on POOL_SERVICE and waits for both. All rows are saved together at the end in
     * one transaction.
     */
    public void buildStructResumeData(Map<Long, String> resumeIdMarkdownMap) {
        final long startTime = System.currentTimeMillis();
        LOG.info("ResumeService.buildStructResumeData resumeIdMarkdownMap start");
        if (resumeIdMarkdownMap == null || resumeIdMarkdownMap.isEmpty()) {
            LOG.info("ResumeService.buildStructResumeData resumeIdMarkdownMap is empty");
            return;
        }
        Set<Long> resumeIdSet = resumeIdMarkdownMap.keySet();
        LOG.info("ResumeService.buildStructResumeData resumeIdSet:{}", resumeIdSet);
        // Loads whole resume objects, because this method updates and saves them.
        DynamicObject[] resumeDyArr = RESUME_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", resumeIdSet)});
        if (resumeDyArr == null || resumeDyArr.length == 0) {
            LOG.info("ResumeService.buildStructResumeData resumeDyArr is empty");
            return;
        }
        final long structuredBasicInfoPromptId = AIPromptService.getPromptId("talentProfileStructuredBasicInfoPromptId");
        final long structuredProjectSummaryPromptId = AIPromptService.getPromptId("talentProfileStructuredProjectSummaryPromptId");
        LOG.info("ResumeService.buildStructResumeData structuredBasicInfoPromptId:{},structuredProjectSummaryPromptId:{}", structuredBasicInfoPromptId, structuredProjectSummaryPromptId);

        // Finds standard resumes through their history entries, so a resume is linked even when
        // the standard now points at a newer resume.
        DynamicObject[] standardResumeArr = STAND_RESUME_HELPER.query("id,stmdresumerel.resumehis,structresume",
                new QFilter[]{new QFilter("stmdresumerel.resumehis", "in", resumeIdSet)});
        // Flattens each standard resume into one pair per history entry, keyed by the resume id;
        // when a resume appears in several standards, the first one read is kept.
        Map<Long, DynamicObject> resumeId2StandardResumeMap = Arrays.stream(standardResumeArr)
                .flatMap(standard ->
                        standard.getDynamicObjectCollection("stmdresumerel")
                                .stream()
                                .map(rel -> new AbstractMap.SimpleEntry<>(rel.getLong("resumehis.id"), standard))
                )
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (v1, v2) -> v1
                ));

        // One outer task per loaded resume; a resume with no markdown in the map yields null and
        // is dropped later.
        List<CompletableFuture<DynamicObject>> futures = Arrays.stream(resumeDyArr)
                .map(resumeDy -> CompletableFuture.supplyAsync(() -> {
                    long resumeId = resumeDy.getLong("id");
                    String originMarkdown = resumeIdMarkdownMap.get(resumeId);
                    if (HRStringUtils.isBlank(originMarkdown)) {
                        LOG.info("ResumeService.buildStructResumeData resumeId:{} originMarkdown is empty", resumeId);
                        return null;
                    }
                    // The two prompts read the same markdown and do not depend on each other, so
                    // they run in parallel. Because they use POOL_SERVICE, an outer task blocked
                    // in join does not hold a slot they need.
                    CompletableFuture<ResumeDto> resumeDtoFuture = CompletableFuture.supplyAsync(() -> AIPromptService.callGptParse(structuredBasicInfoPromptId, originMarkdown, new HashMap<>(), ResumeDto.class), POOL_SERVICE);
                    CompletableFuture<ResumeOfProjectDto> projectDtoFuture = CompletableFuture.supplyAsync(() -> AIPromptService.callGptParse(structuredProjectSummaryPromptId, originMarkdown, new HashMap<>(), ResumeOfProjectDto.class), POOL_SERVICE);
                    CompletableFuture.allOf(resumeDtoFuture, projectDtoFuture).join();
                    ResumeDto resumeDto = resumeDtoFuture.join();
                    ResumeOfProjectDto projectDto = projectDtoFuture.join();
                    // Projects come from the second prompt and are attached to the base-info DTO
                    // only when both replies are present.
                    if (projectDto != null) {
                        List<ProjectDto> projects = projectDto.getProjects();
                        if (resumeDto != null) {
                            resumeDto.setProjects(projects);
                        }
                    }
                    DynamicObject structResume = buildStructResume(resumeDto, resumeDy);
                    if (structResume == null) {
                        LOG.info("ResumeService.buildStructResumeData resumeId:{} structResume is null", resumeId);
                        return null;
                    }
                    // Points the standard resume and the resume at the new structured resume id,
                    // and marks the resume structured.
                    DynamicObject standardResume = resumeId2StandardResumeMap.get(resumeId);
                    if (standardResume != null) {
                        standardResume.set("structresume", structResume.getLong("id"));
                    }
                    resumeDy.set("structstatus", StructStatusEnum.SUCCESS.getStatus());
                    resumeDy.set("structresume", structResume.getLong("id"));
                    // The summary comes from the project prompt; when it is missing the stored
                    // summary becomes an empty string.
                    String summary = (projectDto != null && projectDto.getOneWordSummary() != null) ? projectDto.getOneWordSummary().getSummary() : "";
                    resumeDy.set("summary", summary);
                    return structResume;
                }, EXECUTOR_SERVICE)).collect(Collectors.toList());
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Drops the nulls left by resumes with blank markdown or no structured resume.
        DynamicObject[] structResumeDys = futures.stream().map(CompletableFuture::join)
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
        // save data
        TXHandle txhandle = TX.required();
        // All loaded resumes are saved, including ones that were skipped, together with the linked
        // standard rows and the new structured rows.
        try {
            RESUME_HELPER.save(resumeDyArr);
            STAND_RESUME_HELPER.save(standardResumeArr);
            STRUCT_RESUME_HELPER.save(structResumeDys);
            LOG.info("buildStructResumeData save data success");
        } catch (Exception exc) {
            LOG.warn("buildStructResumeData save data has error", exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
        LOG.info("ResumeService.buildStructResumeData resumeIdMarkdownMap end. cost time: {}", System.currentTimeMillis() - startTime);
    }


    /**
     * Builds an unsaved structured resume: contact fields come from the resume row, personal
     * fields from the AI basic info, and the entries from ResumeDetailService. A null resume, DTO
     * or basic info gives null.
     */
    public DynamicObject buildStructResume(ResumeDto resumeDto, DynamicObject resumeDy) {
        if (resumeDy == null || resumeDto == null || resumeDto.getBasicInfo() == null) {
            LOG.info("resumeDy or resumeDto or basicInfo is null");
            return null;
        }
        String name = resumeDy.getString("name");
        String cellphone = resumeDy.getString("cellphone");
        String contactEmail = resumeDy.getString("contactemail");
        DynamicObject structResumeEmptyDy = STRUCT_RESUME_HELPER.generateEmptyDynamicObject();

        // The id is chosen here instead of at save time, so the callers can link to it before the
        // row is saved.
        long structId = ID.genLongId();
        structResumeEmptyDy.set("id", structId);
        structResumeEmptyDy.set("number", structId);
        structResumeEmptyDy.set("name", name);
        structResumeEmptyDy.set("cellphone", cellphone);
        structResumeEmptyDy.set("contactemail", contactEmail);
        structResumeEmptyDy.set("status", "C");
        structResumeEmptyDy.set("enable", "1");
        structResumeEmptyDy.set("name", name);


        BasicInfoDto basicInfo = resumeDto.getBasicInfo();
        structResumeEmptyDy.set("city", basicInfo.getCity());
        structResumeEmptyDy.set("country", basicInfo.getCountry());
        structResumeEmptyDy.set("nation", basicInfo.getNation());
        structResumeEmptyDy.set("personid", basicInfo.getPersonId());
        structResumeEmptyDy.set("registeredresidence", basicInfo.getRegisteredResidence());
        structResumeEmptyDy.set("political", basicInfo.getPolitical());
        structResumeEmptyDy.set("marital", basicInfo.getMarital());
        structResumeEmptyDy.set("nativeplace", basicInfo.getNativePlace());
        structResumeEmptyDy.set("postalcode", basicInfo.getPostalCode());
        structResumeEmptyDy.set("dateofbirth", basicInfo.getDateOfBirth());
        EducationDto highestEducation = new ResumeDetailService().getHighestEducation(resumeDto.getEducation());
        if (highestEducation != null) {
            structResumeEmptyDy.set("topeducation", highestEducation.getEducation());
        }
        String workingSeniority = basicInfo.getWorkingSeniority();
        // Working seniority is stored only when StringUtils.isNumeric accepts it; other text
        // leaves the field unset.
        if (StringUtils.isNumeric(workingSeniority)) {
            structResumeEmptyDy.set("workingseniority", new BigDecimal(workingSeniority));
        }

        // entity data
        ResumeDetailService resumeDetailService = new ResumeDetailService();
        resumeDetailService.buildWorkExperienceEntry(STRUCT_RESUME_HELPER, resumeDto, structResumeEmptyDy);
        resumeDetailService.buildEduEntryEntity(STRUCT_RESUME_HELPER, resumeDto, structResumeEmptyDy);
        resumeDetailService.buildLangSkillEntry(STRUCT_RESUME_HELPER, resumeDto, structResumeEmptyDy);
        resumeDetailService.buildCertificateEntry(STRUCT_RESUME_HELPER, resumeDto, structResumeEmptyDy);
        resumeDetailService.buildProjectEntry(STRUCT_RESUME_HELPER, resumeDto, structResumeEmptyDy);
        resumeDetailService.buildSkillEntryEntity(STRUCT_RESUME_HELPER, resumeDto, structResumeEmptyDy);
        return structResumeEmptyDy;
    }

    /**
     * Counts resumes that are enabled, have status C and clientparsestatus "20", the same filter
     * getResumeInfo uses.
     */
    public int getTotalResumeCount() {
        return RESUME_HELPER.count("recru_resume", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("clientparsestatus", "=", "20")
        });
    }

    /**
     * Same count, limited to channel id 1020, the channel getResumeStatistic reports as
     * internalNum.
     */
    public int getInnerResumeCount() {
        return RESUME_HELPER.count("recru_resume", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("reschannel.id", "=", 1020L),
                new QFilter("clientparsestatus", "=", "20")
        });
    }

    /**
     * Saves one resume typed in by a user. It checks the input, gets base info and scores from AI,
     * and builds the resume, parsed, score and standard rows. It then saves them, starts async
     * formatting and builds the structured resume. Business errors are rethrown with their
     * message; any other error becomes a generic localized one.
     */
    public void saveResumeData(ResumeSaveDto resumeSaveParamDto, boolean isAddNew) {
        try {
            if (resumeSaveParamDto == null) {
                throw new KDBizException(ResManager.loadKDString("方法参数不能为空。", "ResumeService_24", "tsc-recru-business"));
            }
            if (resumeSaveParamDto.getResumeId() == null) {
                throw new KDBizException(ResManager.loadKDString("简历ID不能为空。", "ResumeService_27", "tsc-recru-business"));
            }
            if (HRStringUtils.isBlank(resumeSaveParamDto.getName())) {
                throw new KDBizException(ResManager.loadKDString("姓名不能为空。", "ResumeService_28", "tsc-recru-business"));
            }
            if (HRStringUtils.isBlank(resumeSaveParamDto.getCellPhone()) && HRStringUtils.isBlank(resumeSaveParamDto.getEmail())) {
                throw new KDBizException(ResManager.loadKDString("联系电话和电子邮箱不能同时为空。", "ResumeService_29", "tsc-recru-business"));
            }
            if (resumeSaveParamDto.getResumeChannelId() == null || resumeSaveParamDto.getResumeChannelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("简历渠道不能为空。", "ResumeService_30", "tsc-recru-business"));
            }
            if (HRStringUtils.isBlank(resumeSaveParamDto.getResumeText())) {
                throw new KDBizException(ResManager.loadKDString("简历内容不能为空。", "ResumeService_31", "tsc-recru-business"));
            }
            Long resumeChannelId = resumeSaveParamDto.getResumeChannelId();
            QFilter ressumeChannelFilter = new QFilter("id", "=", resumeChannelId);
            HRBaseServiceHelper recruReschannelHelper = new HRBaseServiceHelper("recru_reschannel");
            // The channel must exist as a recru_reschannel row, not just be non-zero.
            boolean resumeChannelExists = recruReschannelHelper.isExists(ressumeChannelFilter);
            if (!resumeChannelExists) {
                throw new KDBizException(ResManager.loadKDString("简历渠道不存在。", "ResumeService_32", "tsc-recru-business"));
            }

            DynamicObjectCollection resumeColl = new DynamicObjectCollection();
            DynamicObjectCollection parseResumeColl = new DynamicObjectCollection();
            DynamicObjectCollection standerResumeColl = new DynamicObjectCollection();
            DynamicObjectCollection resumeScoreColl = new DynamicObjectCollection();
            // Holds one entry, this resume's markdown, for buildStructResumeData at the end.
            Map<Long, String> resumeIdMarkdownMap = new ConcurrentHashMap<>(16);

            long resumeId = resumeSaveParamDto.getResumeId();
            String originMarkdown = resumeSaveParamDto.getResumeText();
            String markdown = resumeSaveParamDto.getResumeText();

            ResumeSimpleDto resumeDto = null;
            Long resumeBaseV2AIId = AIPromptService.getPromptId("aiRecruitResumeparsebasev2");
            Long resumeScoreV2AIId = AIPromptService.getPromptId("aiRecruitResumeparsescore");
            // Blocks until both AI calls end; their errors come back in the map rather than as
            // exceptions.
            Map<String, Object> reMap = callGptGetResumeInfoV2(resumeBaseV2AIId, resumeScoreV2AIId, markdown);

            Boolean successGpt = (Boolean) reMap.get("success");
            if (successGpt != null && successGpt) {
                resumeDto = (ResumeSimpleDto) reMap.get("ResumeSimpleDto");
            } else {
                // A failure with a blank error message does not throw here; resumeDto stays null
                // and the check below throws instead.
                if (!HRStringUtils.isBlank((String) reMap.get("errorMsg"))) {
                    throw new KDBizException((String) reMap.get("errorMsg"));
                }

            }

            if (resumeDto == null) {
                LOG.warn("saveResumeData has Error,resumeDto is null");
                throw new KDBizException(ResManager.loadKDString("简历结构化处理失败。", "ResumeService_25", "tsc-recru-business"));
            }
            // Without basic info nothing is saved and the method returns silently.
            if (resumeDto.getBasicInfo() == null) {
                return;
            }
            DynamicObject resumeEmptyDy;
            BasicInfoSimpleDto basicInfo = resumeDto.getBasicInfo();
            // A new resume uses the id the caller gave; otherwise the stored row with that id is
            // loaded and overwritten.
            if (isAddNew) {
                resumeEmptyDy = RESUME_HELPER.generateEmptyDynamicObject();
                resumeEmptyDy.set("id", resumeId);
            } else {
                resumeEmptyDy = RESUME_HELPER.loadSingle(resumeId);
            }
            resumeIdMarkdownMap.put(resumeId, markdown);
            resumeEmptyDy.set("name", resumeSaveParamDto.getName());
            // The number is always "N" plus the resume id, so editing an existing resume sets it
            // to the same value again.
            resumeEmptyDy.set("number", "N" + resumeId);

            String email = resumeSaveParamDto.getEmail();
            if (HRStringUtils.isBlank(email) || "-".equals(email)) {
                email = "";
            }
            resumeEmptyDy.set("contactemail", email);
            String phone = resumeSaveParamDto.getCellPhone();
            // With no phone, "P" plus the resume id is stored; other methods treat phones that
            // begin with P as having no phone.
            if (HRStringUtils.isBlank(phone) || "-".equals(phone)) {
                phone = "P" + resumeId;
            }
            resumeEmptyDy.set("gender", basicInfo.getGender());
            resumeEmptyDy.set("cellphone", phone);
            resumeEmptyDy.set("lastemployer", basicInfo.getLastEmployer());
            resumeEmptyDy.set("lastjobtitle", basicInfo.getLastJobTitle());
            resumeEmptyDy.set("uploadtime", new Date());
            resumeEmptyDy.set("enable", "1");
            resumeEmptyDy.set("status", "C");
            resumeEmptyDy.set("generationtype", resumeSaveParamDto.getGenerationType());
            resumeEmptyDy.set("parsestatus", ParseStatusEnum.IN_PROGRESS.getStatus());

            resumeEmptyDy.set("reschannel", resumeSaveParamDto.getResumeChannelId());
            resumeEmptyDy.set("districhannel", resumeSaveParamDto.getDistributeChannelId());
            resumeEmptyDy.set("clientparsestatus", ClientParseStatusEnum.FINISHED.getStatus());
            resumeEmptyDy.set("structstatus", StructStatusEnum.PROCESSING.getStatus());
            // parsestatus is set twice; this later value wins, so the resume is saved as
            // COMPLETED.
            resumeEmptyDy.set("parsestatus", ParseStatusEnum.COMPLETED.getStatus());

            // Another blocking AI call; a failure here gives an empty condensed resume instead of
            // an error.
            String condensedResumeInfo = getCondensedResumeInfoByAI(markdown);
            resumeEmptyDy.set("condensedresume_tag", condensedResumeInfo);

            OneWordSummaryDto oneWordSummary = resumeDto.getOneWordSummary();
            if (oneWordSummary != null) {
                resumeEmptyDy.set("summary", oneWordSummary.getSummary());
            }
            ResumeDetailService resumeDetailService = new ResumeDetailService();
            resumeDetailService.buildGoodPointEntry(RESUME_HELPER, resumeEmptyDy, resumeDto.getGoodPoints());
            resumeDetailService.buildFocusEntry(RESUME_HELPER, resumeEmptyDy, resumeDto.getFocusPoints());
            resumeColl.add(resumeEmptyDy);

            // The standard resume holds the resume object, not only its id;
            // saveOrUpdateStanderResume may merge it into a stored one.
            DynamicObject standerResumeDy = STAND_RESUME_HELPER.generateEmptyDynamicObject();
            long standerResumeId = ID.genLongId();
            standerResumeDy.set("name", resumeEmptyDy.getString("name"));
            standerResumeDy.set("cellphone", resumeEmptyDy.getString("cellphone"));
            standerResumeDy.set("contactemail", resumeEmptyDy.getString("contactemail"));
            standerResumeDy.set("resume", resumeEmptyDy);
            standerResumeDy.set("enable", "1");
            standerResumeDy.set("status", "C");
            standerResumeDy.set("number", "N" + standerResumeId);
            standerResumeDy.set("id", standerResumeId);

            standerResumeColl.add(standerResumeDy);

            DynamicObject parseResumeDy = PARSE_RESUME_HELPER.generateEmptyDynamicObject();
            parseResumeDy.set("resume", resumeId);
            // The plain column keeps only the first 255 characters; the full text goes into the
            // tag columns.
            if (markdown != null && markdown.length() > 255) {
                parseResumeDy.set("markdowncontent", markdown.substring(0, 255));
            } else {
                parseResumeDy.set("markdowncontent", markdown);
            }
            parseResumeDy.set("markdowncontent_tag", markdown);
            parseResumeDy.set("originmarkdown_tag", originMarkdown);
            parseResumeDy.set("enable", "1");
            parseResumeDy.set("status", "C");
            parseResumeDy.set("id", ID.genLongId());
            // Formatting starts as PROGRESSING; syncFormatMarkdown later sets it to SUCCESS.
            parseResumeDy.set("formatstatus", MDFormatStatusEnum.PROGRESSING.getStatus());
            LOG.info("resumeId:{}, parseResumeDy formatstatus:{}", resumeId, parseResumeDy.get("formatstatus"));
            parseResumeColl.add(parseResumeDy);

            // Adds a score row only when the score DTO is present.
            buildResumeScoreCollV2(resumeScoreColl, resumeId, resumeDto.getScoreInfoDto());
            // save resume data
            saveResumeInfo(resumeColl);
            // Formatting is started only after the parsed row is saved, because syncFormatMarkdown
            // reloads rows by id.
            if (!parseResumeColl.isEmpty()) {
                PARSE_RESUME_HELPER.save(parseResumeColl);
                syncFormatMarkdown(parseResumeColl);
            }
            if (!resumeScoreColl.isEmpty()) {
                RESUME_SCORE_HELPER.save(resumeScoreColl);
            }
            // Runs after the resume is saved and also builds labels, waiting until they finish.
            saveOrUpdateStanderResume(standerResumeColl);

            // struct data
            Map<Long, String>[] splitMap = splitMap(resumeIdMarkdownMap);
            // The two halves run one after another; with one resume the first half is empty and
            // returns at once.
            buildStructResumeData(splitMap[0]);
            buildStructResumeData(splitMap[1]);

        } catch (KDBizException e) {
            // The caller gets a new exception that has only the original message.
            LOG.warn("kd.tsc.recru.business.airecruit.task.ResumeUploadTaskV2.execute uploadResume has Error:", e);
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            // Any other failure reaches the caller only as a generic localized message; details
            // are in the log.
            LOG.warn("importResume uploadResume has Error:", e);
            throw new KDBizException(ResManager.loadKDString("简历处理失败，请联系管理员。", "ResumeService_26", "tsc-recru-business"));
        }
    }


    /**
     * Builds an unsaved standard resume that copies the name and contacts of the resume and holds
     * the resume object itself; the new id is used for both id and number.
     */
    public DynamicObject genStanderResumeDyData(DynamicObject resumeEmptyDy) {
        DynamicObject standerResumeDy = STAND_RESUME_HELPER.generateEmptyDynamicObject();
        long standerResumeId = ID.genLongId();
        standerResumeDy.set("name", resumeEmptyDy.getString("name"));
        standerResumeDy.set("cellphone", resumeEmptyDy.getString("cellphone"));
        standerResumeDy.set("contactemail", resumeEmptyDy.getString("contactemail"));
        standerResumeDy.set("resume", resumeEmptyDy);
        standerResumeDy.set("enable", "1");
        standerResumeDy.set("status", "C");
        standerResumeDy.set("number", "N" + standerResumeId);
        standerResumeDy.set("id", standerResumeId);
        LOG.info("resumeId:{}, standerResumeId:{}", resumeEmptyDy.get("id"), standerResumeId);
        return standerResumeDy;
    }


    /**
     * Returns a condensed resume text made by the condensedResumePrompt prompt. It returns an
     * empty string when the markdown is blank, when the prompt id is zero, or when the call or
     * clean-up throws.
     */
    public String getCondensedResumeInfoByAI(String markdown) {
        long startTime = System.currentTimeMillis();
        LOG.info("getSimpleResumeInfoByAI start");
        if (HRStringUtils.isBlank(markdown)) {
            LOG.info("getSimpleResumeInfoByAI markdown is null");
            return "";
        }
        long condensedResumePrompt = AIPromptService.getPromptId("condensedResumePrompt");
        // A zero prompt id is treated as "no prompt configured", and no AI call is made.
        if (condensedResumePrompt == 0) {
            LOG.warn("getSimpleResumeInfoByAI condensedResumePrompt is null");
            return "";
        }
        String result = "";
        Map<String, String> aiParamMap = new HashMap<>(16);
        try {
            aiParamMap.put("var001", markdown);
            result = AIPromptService.dealSyncGPTResult(condensedResumePrompt, null, aiParamMap);
            LOG.info("getSimpleResumeInfoByAI aiParamMap：{} result:{}", DesensitizeDataUtils.maskLog(JSON.toJSONString(aiParamMap)), result);
            // Removes a markdown code fence, then one pair of outer quotes, leaving the plain
            // text.
            result = CommonUtils.extractJsonFromMarkdown(result);
            result = LLMJsonUtils.removeFirstAndLastQuotes(result);
        } catch (Exception e) {
            // Logs the masked input and any partial result before clearing the result.
            LOG.info("getSimpleResumeInfoByAI aiParamMap：{} result:{}", DesensitizeDataUtils.maskLog(JSON.toJSONString(aiParamMap)), result);
            result = "";
            LOG.warn("getSimpleResumeInfoByAI has Error:", e);
        }
        LOG.info("getCondensedResumeInfoByAI end cost time: {}ms", System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * Rebuilds the condensed resume of the given resumes from their parsed markdown and saves the
     * changed resumes. Resumes not yet FINISHED on the client side are left out; blank AI results
     * leave a resume unchanged.
     */
    public void updateCondensedResume(List<Long> resumeIdList) {
        if (resumeIdList == null || resumeIdList.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", resumeIdList);
        // Only resumes whose client parse status is FINISHED are refreshed.
        filter.and(new QFilter("clientparsestatus", "=", ClientParseStatusEnum.FINISHED.getStatus()));
        DynamicObject[] resumeDys = RESUME_HELPER.query("id,condensedresume,condensedresume_tag", new QFilter[]{filter});
        Map<Long, DynamicObject> resumeMap = new HashMap<>(16);
        Set<Long> resumeIdSet = new HashSet<>(16);
        for (DynamicObject resumeDy : resumeDys) {
            if (resumeDy == null) {
                continue;
            }
            resumeIdSet.add(resumeDy.getLong("id"));
            resumeMap.put(resumeDy.getLong("id"), resumeDy);
        }

        final QFilter pareseResumeFilter = new QFilter("resume", "in", resumeIdSet);

        DynamicObject[] parseResumeDys = PARSE_RESUME_HELPER.query("id,resume.id,markdowncontent,markdowncontent_tag", new QFilter[]{pareseResumeFilter});
        DynamicObjectCollection resumeColl = new DynamicObjectCollection();
        for (DynamicObject parseResumeDy : parseResumeDys) {
            if (parseResumeDy == null) {
                continue;
            }
            String markdowncontentTag = parseResumeDy.getString("markdowncontent_tag");
            long resumeId = parseResumeDy.getLong("resume.id");
            // One blocking AI call per parsed row, made one after another.
            String condensedResume = getCondensedResumeInfoByAI(markdowncontentTag);
            if (HRStringUtils.isBlank(condensedResume)) {
                continue;
            }
            DynamicObject resumeDy = resumeMap.get(resumeId);
            if (resumeDy == null) {
                continue;
            }
            resumeDy.set("condensedresume_tag", condensedResume);
            resumeColl.add(resumeDy);
        }
        if (resumeColl.size() > 0) {
            RESUME_HELPER.save(resumeColl);
        }
    }


    /**
     * Counts all resumes, then those on channel 1010 as externalNum and those on channel 1020 as
     * internalNum.
     */
    public Map<String, Integer> getResumeStatistic() {
        int totalNum = RESUME_HELPER.count("recru_resume", new QFilter[]{QFilter.isNotNull("id")});
        int externalNum = RESUME_HELPER.count("recru_resume", new QFilter[]{new QFilter("reschannel.id", "=", 1010L)});
        int internalNum = RESUME_HELPER.count("recru_resume", new QFilter[]{new QFilter("reschannel.id", "=", 1020L)});
        Map<String, Integer> map = new HashMap<>(16);
        map.put("totalNum", totalNum);
        map.put("externalNum", externalNum);
        map.put("internalNum", internalNum);
        LOG.info("getResumeStatistic totalNum:{},externalNum:{},internalNum:{}", totalNum, externalNum, internalNum);
        return map;
    }


    /**
     * Returns null for null or empty input and writes nothing; otherwise returns what the helper's
     * save returns.
     */
    public Object[] save(DynamicObject[] resumeDys) {
        if (resumeDys == null || resumeDys.length == 0) {
            return null;
        }
        return RESUME_HELPER.save(resumeDys);
    }

    /**
     * Builds an unsaved resume row for an uploaded file, with client parse status PROGRESSING,
     * taking the session, channel and link data from params. Parsing fills the rest later, for
     * example through buildResumeBasicData.
     */
    public DynamicObject buildResumeByUpload(String resumeFileName, Map<String, Object> params) {
        params = params == null ? new HashMap<>() : params;
        // Missing values get defaults: a new session id, empty strings, and channel 1010.
        String sessionId = String.valueOf(params.getOrDefault("sessionId", ID.genStringId()));
        String resumeChannelUrl = String.valueOf(params.getOrDefault("resumeChannelUrl", ""));
        String distributeChannelId = String.valueOf(params.getOrDefault("distributeChannelId", ""));
        String downLoadType = String.valueOf(params.getOrDefault("downLoadType", ""));
        // A channelID value that is not a number makes parseLong throw NumberFormatException.
        long channelID =  Long.parseLong(String.valueOf(params.getOrDefault("channelID", 1010L)));
        DynamicObject resumeDy = RESUME_HELPER.generateEmptyDynamicObject();
        long resumeId = ID.genLongId();
        long currUserId = RequestContext.get().getCurrUserId();
        resumeDy.set("id", resumeId);
        resumeDy.set("number", "N" + resumeId);
        resumeDy.set("enable", "1");
        resumeDy.set("status", "C");
        resumeDy.set("uploadtime", new Date());
        resumeDy.set("generationtype", GenerationTypeEnum.ORIGIN_UPLOAD.getCode());
        resumeDy.set("sessionid", sessionId);
        resumeDy.set("reschannel", channelID);
        resumeDy.set("resumefilename", resumeFileName);
        resumeDy.set("clientparsestatus", ClientParseStatusEnum.PROGRESSING.getStatus());
        resumeDy.set("resumechannelurl", resumeChannelUrl);
        resumeDy.set("creator",currUserId);
        resumeDy.set("modifier",currUserId);
        // The distribution channel is set only when the text is numeric, so a bad value is ignored
        // instead of throwing.
        if (HRStringUtils.isNotBlank(distributeChannelId) && StringUtils.isNumeric(distributeChannelId)) {
            resumeDy.set("districhannel", Long.parseLong(distributeChannelId));
        }
        // Download types longer than 50 characters are dropped.
        if (downLoadType != null && downLoadType.length() <= 50) {
            resumeDy.set("downloadtype", downLoadType);
        }

        return resumeDy;
    }

    /**
     * Fills an uploaded resume from the AI result and marks parsing finished without scoring. It
     * returns the same object unsaved, or null when the resume, DTO or basic info is null.
     */
    public DynamicObject buildResumeBasicData(DynamicObject resumeDy, ResumeDto resumeDto, String markdownContentTag) {
        if (resumeDy == null || resumeDto == null || resumeDto.getBasicInfo() == null) {
            LOG.info("buildResumeBasicData resumeDy is null or resumeDto is null or basicInfo is null");
            return null;
        }
        ResumeDetailService resumeDetailService = new ResumeDetailService();
        BasicInfoDto basicInfo = resumeDto.getBasicInfo();

        long resumeId = resumeDy.getLong("id");
        resumeDy.set("name", basicInfo.getName());

        String email = basicInfo.getEmail();
        if (HRStringUtils.isBlank(email) || "-".equals(email)) {
            email = "";
        }
        resumeDy.set("contactemail", email);
        String phone = basicInfo.getPhone();
        // A blank or "-" phone becomes "P" plus the resume id, the same rule saveResumeData uses.
        if (HRStringUtils.isBlank(phone) || "-".equals(phone)) {
            phone = "P" + resumeId;
        }
        resumeDy.set("cellphone", phone);
        resumeDy.set("lastemployer", basicInfo.getLastEmployer());
        resumeDy.set("lastjobtitle", basicInfo.getLastJobTitle());
        resumeDy.set("gender", basicInfo.getGender());
        resumeDy.set("dateofbirth", basicInfo.getDateOfBirth());
        String workingSeniority = basicInfo.getWorkingSeniority();
        if (StringUtils.isNumeric(workingSeniority)) {
            resumeDy.set("workingseniority", new BigDecimal(workingSeniority));
        }
        // The birthday is parsed with the DATE_FORMATS patterns; text none of them reads stores
        // null.
        resumeDy.set("birthday", parseBirthdate(basicInfo.getDateOfBirth()));

        if (resumeDto.getOneWordSummary() != null) {
            resumeDy.set("summary", resumeDto.getOneWordSummary().getSummary());
        }
        List<EducationDto> educationDtoList = resumeDto.getEducation();
        // ResumeDetailService chooses the highest education; when it finds none, topeducation
        // keeps its previous value.
        EducationDto highestEducation = resumeDetailService.getHighestEducation(educationDtoList);
        if (highestEducation != null) {
            resumeDy.set("topeducation", highestEducation.getEducation());
        }



        resumeDetailService.buildGoodPointEntry(RESUME_HELPER, resumeDy, resumeDto.getGoodPoints());
        resumeDetailService.buildFocusEntry(RESUME_HELPER, resumeDy, resumeDto.getFocusPoints());
        // 不打分，修改简历解析状态
        resumeDy.set("parsestatus", ParseStatusEnum.COMPLETED.getStatus());
        // Marking the client parse FINISHED makes isParseFinishBySessionId stop waiting for this
        // resume.
        resumeDy.set("clientparsestatus", ClientParseStatusEnum.FINISHED.getStatus());
        String condensedResumeInfo = getCondensedResumeInfoByAI(markdownContentTag);

        resumeDy.set("condensedresume_tag", condensedResumeInfo);
        return resumeDy;
    }


    /**
     * Builds an unsaved standard resume with the same fields as genStanderResumeDyData, but
     * without the log line.
     */
    public DynamicObject buildStandardResume(DynamicObject resumeDy) {
        long standerResumeId = ID.genLongId();
        DynamicObject standerResumeDy = STAND_RESUME_HELPER.generateEmptyDynamicObject();
        standerResumeDy.set("id", standerResumeId);
        standerResumeDy.set("name", resumeDy.getString("name"));
        standerResumeDy.set("cellphone", resumeDy.getString("cellphone"));
        standerResumeDy.set("contactemail", resumeDy.getString("contactemail"));
        standerResumeDy.set("resume", resumeDy);
        standerResumeDy.set("enable", "1");
        standerResumeDy.set("status", "C");
        standerResumeDy.set("number", "N" + standerResumeId);
        return standerResumeDy;
    }

    /**
     * Builds an unsaved parsed row whose formatted text starts as a copy of the original;
     * formatstatus PROGRESSING holds back the text in getResumeDetailById until formatting
     * succeeds.
     */
    public DynamicObject buildParseResume(long resumeId, String originMarkdown) {
        DynamicObject parseResumeDy = PARSE_RESUME_HELPER.generateEmptyDynamicObject();
        parseResumeDy.set("id", ID.genLongId());
        parseResumeDy.set("resume", resumeId);
        parseResumeDy.set("originmarkdown_tag", originMarkdown);
        parseResumeDy.set("markdowncontent_tag", originMarkdown);
        parseResumeDy.set("formatstatus", MDFormatStatusEnum.PROGRESSING.getStatus());
        parseResumeDy.set("enable", "1");
        parseResumeDy.set("status", "C");
        return parseResumeDy;
    }

    /**
     * Returns brief views of the given resumes whose parse status is COMPLETED, newest first.
     */
    public List<ResumeVo> getBriefResumeList(List<Long> resumeIds) {
        QFilter qFilter = new QFilter("id", "in", resumeIds);
        qFilter.and("parsestatus", "=", ParseStatusEnum.COMPLETED.getStatus());
        DynamicObject[] resumeDys = RESUME_HELPER.query("id, name,birthday,gender,topeducation,lastemployer,lastjobtitle,goodpoint.id,goodpoint.goodpointdesc,goodpoint.goodpointlabel,focuspoint.id,focuspoint.focusdesc,focuspoint.focuslabel,structstatus,createtime", qFilter.toArray(), "createtime desc");
        List<ResumeVo> resumeVoList = buildBriefResumeList(resumeDys);
        return resumeVoList;
    }




    /**
     * Lists the resumes the current user created, plus those whose number matches the "%_Preset_S"
     * pattern. Only enabled resumes whose structuring is SUCCESS or PROCESSING are kept. They are
     * sorted by structstatus, then newest first.
     */
    public List<ResumeVo> getBriefResumeForProfile() {
        DynamicObject[] resumeDys = RESUME_HELPER.query("id, name,birthday,gender,topeducation,lastemployer,lastjobtitle,goodpoint.id,goodpoint.goodpointdesc,goodpoint.goodpointlabel,focuspoint.id,focuspoint.focusdesc,focuspoint.focuslabel,structstatus,createtime",
                new QFilter[]{new QFilter("creator.id", "=", RequestContext.get().getCurrUserId())
                        .or("number", "like", "%_Preset_S"),
                        new QFilter("enable", "=", "1"),
                        new QFilter("structstatus", "=", StructStatusEnum.SUCCESS.getStatus())
                                .or("structstatus", "=", StructStatusEnum.PROCESSING.getStatus())
                }, "structstatus asc, createtime desc");
        return buildBriefResumeList(resumeDys);
    }


    /**
     * Maps each resume row to a brief ResumeVo with age, gender, education and the latest employer
     * and job; a blank or "-" employer or job is left unset.
     */
    public List<ResumeVo> buildBriefResumeList(DynamicObject[] resumeDys) {
        List<ResumeVo> resumeVoList = new ArrayList<>(resumeDys.length);
        if(resumeDys.length == 0){ return resumeVoList;}
        ResumeDetailService resumeDetailService = new ResumeDetailService();
        for (DynamicObject resumeDy : resumeDys) {
            ResumeVo resumeVo = new ResumeVo();
            resumeVo.setId(resumeDy.getString("id"));
            resumeVo.setName(resumeDy.getString("name"));
            resumeVo.setStructStatus(resumeDy.getString("structstatus"));
            Date date = resumeDy.getDate("birthday");
            Integer age = calculateAge(date);
            resumeVo.setAge(age);
            resumeVo.setGender(resumeDy.getString("gender"));
            resumeVo.setMaxEducation(resumeDy.getString("topeducation"));
            String lastEmployer = resumeDy.getString("lastemployer");
            if (!HRStringUtils.isBlank(lastEmployer) && !"-".equals(lastEmployer)) {
                resumeVo.setRecentCompany(lastEmployer);
            }
            String lastJobTitle = resumeDy.getString("lastjobtitle");
            if (!HRStringUtils.isBlank(lastJobTitle) && !"-".equals(lastJobTitle)) {
                resumeVo.setRecentJob(lastJobTitle);
            }
            resumeDetailService.dealHeaderPoint(resumeDy, resumeVo);
            resumeVoList.add(resumeVo);
        }

        return resumeVoList;
    }

    /**
     * Lists enabled, structured resumes of the current user, plus those whose number matches the
     * "%_S" pattern, dropping rows with a blank name. Unlike buildBriefResumeList, no good or
     * focus points are filled.
     */
    public List<ResumeVo> getAllResumeList() {
        LOG.info("getAllParsedResumeList start");
        DynamicObject[] resumeDys = RESUME_HELPER.query("id, name, birthday, gender, topeducation, lastemployer, lastjobtitle",
                new QFilter[]{new QFilter("creator", "=", RequestContext.get().getCurrUserId())
                        .or("number", "like", "%_S"),
                        new QFilter("enable", "=", "1"),
                        new QFilter("structstatus", "=", StructStatusEnum.SUCCESS.getStatus())
                }, "structstatus asc, createtime desc");
        // 过滤空数据
        resumeDys = Arrays.stream(resumeDys)
                .filter(resumeDy -> HRStringUtils.isNotBlank(resumeDy.getString("name")))
                .toArray(DynamicObject[]::new);

        // The list is sized after rows with a blank name were removed.
        List<ResumeVo> resumeVoList = new ArrayList<>(resumeDys.length);
        if (resumeDys == null || resumeDys.length == 0) {
            LOG.info("getAllParsedResumeList result is empty");
            return resumeVoList;
        }
        LOG.info("getAllParsedResumeList.size : {}", resumeDys.length);
        for (DynamicObject resumeDy : resumeDys) {
            ResumeVo resumeVo = new ResumeVo();
            resumeVo.setId(resumeDy.getString("id"));
            resumeVo.setName(resumeDy.getString("name"));

            Date date = resumeDy.getDate("birthday");
            Integer age = calculateAge(date);
            resumeVo.setAge(age);
            resumeVo.setGender(resumeDy.getString("gender"));
            resumeVo.setMaxEducation(resumeDy.getString("topeducation"));
            String lastEmployer = resumeDy.getString("lastemployer");
            if (!HRStringUtils.isBlank(lastEmployer) && !"-".equals(lastEmployer)) {
                resumeVo.setRecentCompany(lastEmployer);
            }
            String lastJobTitle = resumeDy.getString("lastjobtitle");
            if (!HRStringUtils.isBlank(lastJobTitle) && !"-".equals(lastJobTitle)) {
                resumeVo.setRecentJob(lastJobTitle);
            }

            resumeVoList.add(resumeVo);
        }
        LOG.info("getAllParsedResumeList end. resumeVoList is {}", JSON.toJSONString(resumeVoList));
        return resumeVoList;
    }


    /**
     * Returns null for a null or empty list instead of an empty array.
     */
    public DynamicObject[] getResumes(List<Long> resumeIdList) {
        if (resumeIdList == null || resumeIdList.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", resumeIdList);
        return RESUME_HELPER.query("id,number,name,cellphone,contactemail,lastemployer,lastjobtitle", new QFilter[]{filter});
    }


    /**
     * Returns one resume with the given number, with a small set of fields.
     */
    public DynamicObject getResumeByNumber(String number) {
        QFilter filter = new QFilter("number", "=", number);
        return RESUME_HELPER.queryOne("id,number,name,cellphone,contactemail,lastemployer,lastjobtitle", new QFilter[]{filter});
    }


    /**
     * Finds standard resumes whose current resume is in the list; the history entries are not
     * searched.
     */
    public DynamicObject[] getStandardResumes(List<Long> resumeIdList) {
        QFilter filter = new QFilter("resume", "in", resumeIdList);
        return STAND_RESUME_HELPER.query("id,name,cellphone,contactemail,resume", new QFilter[]{filter});
    }


    /**
     * Same fields as getStandardResumes, looked up by standard resume id.
     */
    public DynamicObject[] getStandardResumesByPkId(List<Long> pkIds) {
        QFilter filter = new QFilter("id", "in", pkIds);
        return STAND_RESUME_HELPER.query("id,name,cellphone,contactemail,resume", new QFilter[]{filter});
    }

    /**
     * Disables the given resumes by setting enable to "0" instead of deleting the rows. If any of
     * them has a number ending in "_S", it changes nothing and returns false.
     */
    public boolean deleteProfile(List<Long> resumeIds) {
        DynamicObject[] resumeDys = RESUME_HELPER.query("enable,number", new QFilter[]{new QFilter("id", "in", resumeIds)});
        // One matching resume blocks the whole batch, so no resume in the list is disabled.
        boolean exists = Arrays.stream(resumeDys)
                .anyMatch(p -> p.get("number") != null && p.getString("number").endsWith("_S"));
        if (exists) {
            return false;
        }
        // Ids with no row are simply absent from the array, and the method still returns true.
        Arrays.stream(resumeDys).forEach(resumeDy -> {
            resumeDy.set("enable", "0");
        });
        RESUME_HELPER.update(resumeDys);
        return true;
    }
}
