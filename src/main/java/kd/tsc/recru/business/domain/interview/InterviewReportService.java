/*
 * Builds the AI interview report for one interview from the stored report record, the interview,
 * its position and the candidate's resume chain, and collects it into an InterviewReport.
 * getInterviewReportCtrlData is the entry point: it loads the report and the interview, then fills
 * user info, job info, summary, replay and KSAE analysis in turn, and finally rounds the overall
 * match degree to one decimal. The KSAE scores are averaged upward, from detail scores to
 * sub-matches to each dimension, and every average gets a text label from getMatchingDegreeTag.
 * The other public methods look up reports for many interviews at once, save a video URL onto an
 * interview, and supply the question and answer pairs the replay is built from.
 */
package kd.tsc.recru.business.domain.interview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.report.CandidateAdvantage;
import kd.tsc.recru.common.dto.report.CandidateDisadvantage;
import kd.tsc.recru.common.dto.report.InterviewReplay;
import kd.tsc.recru.common.dto.report.InterviewReport;
import kd.tsc.recru.common.dto.report.InterviewSummarize;
import kd.tsc.recru.common.dto.report.JobInfo;
import kd.tsc.recru.common.dto.report.JobMatching;
import kd.tsc.recru.common.dto.report.SessionRecord;
import kd.tsc.recru.common.dto.report.SubMatch;
import kd.tsc.recru.common.dto.report.SubMatchDetail;
import kd.tsc.recru.common.dto.report.UserInfo;

/**
 * 面试报告服务类
 *
 * 提供面试报告查询功能
 */
public class InterviewReportService {

    /**
     * Instance logger that every method uses for its not-found warnings and trace lines.
     */
    private final Log LOGGER = LogFactory.getLog(InterviewReportService.class);

    /* 操作线程池 */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("kd.tsc.recru.business.application.interview.InterviewReportService", 1, 4);

    /* 面试报告表 */
    private static final String RECRU_INTERVIEWREPORT = "recru_interviewreport";

    /**
     * 查询AI面试报告
     *
     * @param interviewId 面试ID
     * @return 面试报告对象
     */
    public DynamicObject queryInterviewReport(Long interviewId) {
        // The field list below is the only data later steps can read from the report: setSummary
        // reads the strength and weakness entries, setInterviewReplay reads the label entry and
        // setKSAEModelAnalysis reads ksaeanalysis_tag, so a newly used field must also be added
        // here.
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper(RECRU_INTERVIEWREPORT);
        DynamicObject interviewReport = reportServiceHelper.queryOne("id,interview,matchdegree,summary,videourl,ksaeanalysis_tag," +
                "strengthentry.strengthtitle,strengthentry.strengthcontent,weaknessentry.weaknesstitle,weaknessentry.weaknesscontent," +
                "interviewlabelentry.interviewlabel", new QFilter("interview", "=", interviewId));
        
        // A missing report gives null rather than an empty object, so every caller must check for
        // it, as getInterviewReportCtrlData does.
        if (interviewReport == null) {
            LOGGER.warn("queryInterviewReport: interviewId={}, report not found", interviewId);
            return null;
        }
        LOGGER.info("queryInterviewReport: interviewId={}, reportId={}", interviewId, interviewReport.getLong("id"));
        return interviewReport;
    }

    /**
     * Runs one query with an "in" filter over all ids and reads only id, interview and
     * matchdegree; an interview without a report simply has no row, so callers match rows through
     * the interview field.
     */
    public DynamicObject[] getReportByInterviewId(Set<Long> interviewIds) {
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper(RECRU_INTERVIEWREPORT);
        QFilter filter = new QFilter("interview", "in", interviewIds);
        return reportServiceHelper.query("id,interview,matchdegree", new QFilter[]{filter});
    }


    /**
     * Builds the full report for one interview; when either the report or the interview record is
     * missing, it returns an empty InterviewReport rather than null.
     */
    public InterviewReport getInterviewReportCtrlData(Long interviewId) {
        // 1. 查询面试报告
        DynamicObject interviewReport = this.queryInterviewReport(interviewId);
        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);

        if (interviewReport == null || interview == null) {
            LOGGER.warn("getInterviewReportCtrlData: interviewId={}, report or interview not found", interviewId);
            return new InterviewReport();
        }
        // Each setter below fills its own section of the report from the records already loaded,
        // querying further entities where it needs them.
        InterviewReport report = new InterviewReport();
        this.setUserInfo(report, interview);
        this.setJobInfo(report, interview);
        this.setSummary(report, interviewReport, interview);
        this.setInterviewReplay(report, interviewReport, interview);
        this.setKSAEModelAnalysis(report, interviewReport);
        // matchdegree may be stored with a percent sign, which is removed before parsing; for
        // example "85.25%" becomes "85.25", and HALF_UP rounding to one decimal gives "85.3".
        String matchDegree = interviewReport.getString("matchdegree");
        if (!HRStringUtils.isBlank(matchDegree)) {
            if (matchDegree.contains("%")) {
                matchDegree = matchDegree.replace("%", "");
            }
            BigDecimal score = new BigDecimal(matchDegree).setScale(1, RoundingMode.HALF_UP);
            report.setOverallMatchingScore(score.toString());
        }
        LOGGER.info("getInterviewReportCtrlData: interviewId={}", interviewId);
        return report;
    }

    /**
     * Writes the URL onto the interview record and saves it through a helper bound to
     * "recru_ai_interview"; it returns false only when the interview is not found.
     */
    public boolean saveInterviewVideoUrl(Long interviewId, String videoUrl) {
        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);
        if (interview == null) {
            LOGGER.warn("saveInterviewVideoUrl: interviewId={}, interview not found", interviewId);
            return false;
        }
        interview.set("videourl", videoUrl);
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
        reportServiceHelper.saveOne(interview);
        LOGGER.info("saveInterviewVideoUrl: success, interviewId={}", interviewId);
        return true;
    }

    /**
     * Parses ksaeanalysis_tag as a JSON array, with one element per dimension, and turns each
     * element that has a non-blank matchingNumber into a JobMatching that carries nested
     * sub-matches and detail scores.
     */
    private void setKSAEModelAnalysis(InterviewReport report, DynamicObject interviewReport) {
        List<JobMatching> matchingList = new ArrayList<>(10);
        String ksaeAnalysis = interviewReport.getString("ksaeanalysis_tag");
        JSONArray ksaeMdoelJson = JSON.parseArray(ksaeAnalysis);
        // The position in this list sets the match type code: Knowledge gives 1 and Experience
        // gives 4, while a name not in the list gives indexOf -1 plus 1, which is 0.
        List<String> numbers = Arrays.asList("Knowledge", "Skill", "Ability", "Experience");

        for (int i = 0; ksaeMdoelJson != null && i < ksaeMdoelJson.size(); i++) {
            JSONObject ksaeModel = (JSONObject) ksaeMdoelJson.get(i);
            String number = ksaeModel.getString("matchingNumber");
            if (!HRStringUtils.isBlank(number)) {
                int matchingNumber = numbers.indexOf(number) + 1;
                JobMatching jobMatching = new JobMatching();
                jobMatching.setTitle(ksaeModel.getString("title"));
                jobMatching.setMatchType(String.valueOf(matchingNumber));
                jobMatching.setMatchingName(ksaeModel.getString("matchingName"));
                List<SubMatch> subMatchList = new ArrayList<>(10);
                // Without a matchList the JobMatching is still added, but with no score, tag or
                // sub-match list.
                if (ksaeModel.getJSONArray("matchList") != null) {
                    JSONArray subMatchingJsonArray = ksaeModel.getJSONArray("matchList");
                    BigDecimal twoSum = new BigDecimal(0);
                    for (int j = 0; j < subMatchingJsonArray.size(); j++) {
                        JSONObject subMatchingJson = (JSONObject) subMatchingJsonArray.get(j);
                        SubMatch subMatch = new SubMatch();
                        subMatch.setSubMatchingName(subMatchingJson.getString("subMatchingName"));
                        List<SubMatchDetail> subMatchDescList = new ArrayList<>(10);
                        if (subMatchingJson.getJSONArray("subMatchDescList") != null) {
                            JSONArray subMatchingDescJsonArray = subMatchingJson.getJSONArray("subMatchDescList");
                            BigDecimal threeSum = new BigDecimal(0);
                            for (int k = 0; k < subMatchingDescJsonArray.size(); k++) {
                                JSONObject subMatchingDescJson = (JSONObject) subMatchingDescJsonArray.get(k);
                                SubMatchDetail subMatchDetail = new SubMatchDetail();
                                subMatchDetail.setSubMatchTitle(subMatchingDescJson.getString("subMatchTitle"));
                                // A blank detail score counts as "0", so it still enters the
                                // average and lowers it.
                                String subMatchScore = subMatchingDescJson.getString("subMatchscore");
                                if (HRStringUtils.isBlank(subMatchScore)) {
                                    subMatchScore = "0";
                                }
                                // The stored detail score keeps any percent sign; only the copy
                                // that is summed has it removed below.
                                subMatchDetail.setSubMatchScore(subMatchScore);

                                subMatchDetail.setSubMatchDesc(subMatchingDescJson.getString("subMatchDesc"));
                                subMatchDescList.add(subMatchDetail);
                                if (subMatchScore.contains("%")) {
                                    subMatchScore = subMatchScore.replace("%", "");
                                }
                                threeSum = threeSum.add(new BigDecimal(subMatchScore));
                            }
                            // The sub-match score is the mean of its detail scores, rounded
                            // HALF_UP to one decimal; for example 80, 85 and 90 give 255 / 3 =
                            // 85.0.
                            BigDecimal threeAverage = threeSum.divide(new BigDecimal(subMatchingDescJsonArray.size()), 1, RoundingMode.HALF_UP);

                            String subMatchingScore = threeAverage.toString();
                            String subMatchingTag = this.getMatchingDegreeTag(subMatchingScore);
                            subMatch.setSubMatchingScore(subMatchingScore);
                            subMatch.setSubMatchingTag(subMatchingTag);
                            subMatch.setSubMatchDescList(subMatchDescList);
                            // The already rounded sub-match average is added here, so the
                            // dimension score is a mean of rounded means.
                            twoSum = twoSum.add(threeAverage);
                        }
                        subMatchList.add(subMatch);
                    }
                    // The divisor counts every sub-match, including one without subMatchDescList,
                    // which adds nothing to twoSum; for example sub-scores 85.0 and 70.5 give
                    // 155.5 / 2 = 77.75, which rounds to 77.8 and the tag for 60 and above.
                    BigDecimal twoAverage = twoSum.divide(new BigDecimal(subMatchingJsonArray.size()), 1, RoundingMode.HALF_UP);
                    String matchingScore = twoAverage.toString();
                    String matchingTag = this.getMatchingDegreeTag(matchingScore);
                    jobMatching.setMatchingScore(matchingScore);
                    jobMatching.setMatchingTag(matchingTag);
                    jobMatching.setMatchList(subMatchList);
                }
                matchingList.add(jobMatching);
            }
        }
        report.setJobMatching(matchingList);
    }

    /**
     * Maps a score string to one of five localized labels: exactly 100, at least 80, at least 60,
     * at least 40, and everything lower. For example 79.9 gets the label for 60 and above, and 120
     * gets the one for 80 and above because only 100 itself gets the top label.
     */
    private String getMatchingDegreeTag(String matchingScore) {
        String exactMatch = ResManager.loadKDString("完全匹配", "AIInterviewReportService_1", "tsc-recru-business", new Object[0]);
        String perfectMatch = ResManager.loadKDString("非常匹配", "AIInterviewReportService_2", "tsc-recru-business", new Object[0]);
        String match = ResManager.loadKDString("比较匹配", "AIInterviewReportService_3", "tsc-recru-business", new Object[0]);
        String misMatch = ResManager.loadKDString("不匹配", "AIInterviewReportService_4", "tsc-recru-business", new Object[0]);
        String nothingMatch = ResManager.loadKDString("完全不匹配", "AIInterviewReportService_5", "tsc-recru-business", new Object[0]);

        // Report scores may arrive as percentages such as "72%", so the sign is removed before
        // parsing.
        if (matchingScore.contains("%")) {
            matchingScore = matchingScore.replace("%", "");
        }
        try {
            if (Double.parseDouble(matchingScore) == 100) {
                return exactMatch;
            }
            if (Double.parseDouble(matchingScore) >= 80) {
                return perfectMatch;
            }
            if (Double.parseDouble(matchingScore) >= 60) {
                return match;
            }
            if (Double.parseDouble(matchingScore) >= 40) {
                return misMatch;
            }
            return nothingMatch;
        } catch (Exception e) {
            LOGGER.warn("getMatchingDegreeTag: matchingScore={}", matchingScore, e);
            return nothingMatch;
        }
    }

    /**
     * Builds the replay section from a configured video URL template, the report's capability
     * labels and the interview's question and answer records.
     */
    private void setInterviewReplay(InterviewReport report, DynamicObject interviewReport, DynamicObject interview) {
        Long interviewId = interview.getLong("id");

        InterviewReplay interviewReplay = new InterviewReplay();
        String videoDomainName = CommonUtils.getValueByConfigNum("videoDomain");
        String accountId = RequestContext.get().getAccountId();
        // In the configured template, "#1" is replaced with the current account id and "#2" with
        // the interview id; for example "v/#1/#2" with account a1 and interview 42 gives
        // "v/a1/42".
        String fullUrl = videoDomainName.replace("#1", accountId).replace("#2", String.valueOf(interviewId));
        interviewReplay.setVideoUrl(fullUrl);
        DynamicObjectCollection labelEntry = interviewReport.getDynamicObjectCollection("interviewlabelentry");

        // Capability labels are set only when the label entry has rows; otherwise the field keeps
        // whatever InterviewReplay starts with.
        if (!labelEntry.isEmpty()) {
            List<String> interviewLabels = labelEntry.stream().map(label -> label.getString("interviewlabel")).collect(Collectors.toList());
            interviewReplay.setCapabilityLabel(interviewLabels);
        }

        List<SessionRecord> sessionRecords = new ArrayList<>(10);
        List<Map<String, String>> questionRecords = this.getQuestionRecord(interviewId);

        // Each record produces a question entry with speakType "1" and then an answer entry with
        // speakType "2", so the list alternates in interview order.
        for (int i = 0; i < questionRecords.size(); i++) {
            Map<String, String> questionRecord = questionRecords.get(i);
            SessionRecord question = new SessionRecord();
            question.setSpeakType("1");
            question.setSpeechContent(questionRecord.get("question"));
            sessionRecords.add(question);

            // A blank answer is still emitted for every record except the last one, so only a
            // trailing unanswered question ends the session without an answer entry.
            String answerContent = questionRecord.get("answer");
            // 跳过候选人最后一个空的回答
            if (i == questionRecords.size() - 1 && HRStringUtils.isBlank(answerContent)) {
                continue;
            }
            SessionRecord answer = new SessionRecord();
            answer.setSpeakType("2");
            answer.setSpeechContent(answerContent);
            sessionRecords.add(answer);
        }
        interviewReplay.setSessionRecord(sessionRecords);
        report.setInterviewReplay(interviewReplay);
    }

    /**
     * Reads responsibilities and requirements from the AI position that the interview's
     * position.id points to; a missing position gives an empty JobInfo.
     */
    private void setJobInfo(InterviewReport report, DynamicObject interview) {
        Long interviewId = interview.getLong("id");
        long positionId = interview.getLong("position.id");
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("recru_aiposition");
        DynamicObject position = positionServiceHelper.queryOne("id,posrespon,anoposrequirement,portrait", new QFilter[]{new QFilter("id", "=", positionId)});
        if (position == null) {
            LOGGER.warn("queryJobInfo: interviewId={}, positionId={}, position not found", interviewId, positionId);
            report.setJobInfo(new JobInfo());
            return;
        }

        JobInfo jobInfo = new JobInfo();
        String posResPon = position.getString("posrespon");
        String anoPosRequirement = position.getString("anoposrequirement");
        jobInfo.setJobResponsibilities(posResPon);
        jobInfo.setJobRequirements(anoPosRequirement);
        report.setJobInfo(jobInfo);
    }

    /**
     * Follows a chain of lookups: candidate, then the standard resume through externalresumeid,
     * then the resume, then the structured resume. If the candidate or standard resume is missing,
     * the method returns without setting user info; if either later record is missing, it sets an
     * empty UserInfo.
     */
    private void setUserInfo(InterviewReport report, DynamicObject interview) {
        Long interviewId = interview.getLong("id");
        long candidateId = interview.getLong("candidate.id");
        HRBaseServiceHelper candidateServiceHelper = new HRBaseServiceHelper("recru_candidate");
        DynamicObject candidate = candidateServiceHelper.queryOne("id,type,externalresumeid", new QFilter("id", "=", candidateId));
        if (candidate == null) {
            LOGGER.warn("queryUserInfo: interviewId={}, candidateId={}, candidate not found", interviewId, candidateId);
            return;
        }

        long stdResumeId = candidate.getLong("externalresumeid.id");
        HRBaseServiceHelper stdResumeServiceHelper = new HRBaseServiceHelper("recru_standardresume");
        DynamicObject stdResume = stdResumeServiceHelper.queryOne("id,resume", new QFilter[]{new QFilter("id", "=", stdResumeId)});
        if (stdResume == null) {
            LOGGER.warn("queryUserInfo: interviewId={}, stdResumeId={}, stdResume not found", interviewId, stdResumeId);
            return;
        }

        long resumeId = stdResume.getLong("resume.id");
        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_resume");
        DynamicObject resume = resumeServiceHelper.queryOne("id,structresume", new QFilter[]{new QFilter("id", "=", resumeId)});
        if (resume == null) {
            LOGGER.warn("queryUserInfo: interviewId={}, resumeId={}, resume not found", interviewId, resumeId);
            report.setUserInfo(new UserInfo());
            return;
        }

        long structResumeId = resume.getLong("structresume.id");
        HRBaseServiceHelper resumeHelper = new HRBaseServiceHelper("recru_structresume");
        // This lookup passes the structured resume id directly instead of building a QFilter, and
        // it also loads the education entries used further down.
        DynamicObject structResume = resumeHelper.queryOne("id,name,cellphone,gender,contactemail,birthday," +
                "eduexperience.school,eduexperience.education,eduexperience.highestdegree", structResumeId);
        
        if (structResume == null) {
            LOGGER.warn("queryUserInfo: interviewId={}, structResumeId={}, structResume not found", interviewId, structResumeId);
            report.setUserInfo(new UserInfo());
            return;
        }

        UserInfo userInfo = new UserInfo();
        String name = structResume.getString("name");
        String cellPhone = structResume.getString("cellphone");
        // A phone value that begins with "P" is shown as "-"; empty values pass through as they
        // are.
        if (HRStringUtils.isNotEmpty(cellPhone) && cellPhone.startsWith("P")) {
            cellPhone = "-";
        }
        String contactEmail = structResume.getString("contactemail");

        // 根据编码获取性别名称
        String gender = "";
        String genderValue =  structResume.getString("gender");
        if (HRStringUtils.isNotEmpty(genderValue)) {
            // Gender is stored as a combo value, so its display name is found by matching the
            // value among the entity's combo items in the current locale; if nothing matches,
            // gender stays "".
            ComboProp comboProp = (ComboProp) structResume.getDynamicObjectType().getProperty("gender");
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                if (comboItem.getValue().equals(genderValue)) {
                    gender = comboItem.getName().getLocaleValue();
                }
            }
        }

        // 以面试创建时间计算年龄
        Date date = interview.getDate("createtime");
        Date birthday = structResume.getDate("birthday");
        // Age is counted up to the interview's creation time rather than today, and it is 0 when
        // either date is null.
        int age = calculateAge(birthday,date);
        String school = "";
        String education = "";
        DynamicObjectCollection eduExperience = structResume.getDynamicObjectCollection("eduexperience");

        // School and education come from the education row flagged as highest degree; if several
        // rows are flagged, the last one wins, and if none is flagged both stay "".
        if (eduExperience.size() > 0) {
            for (DynamicObject edu : eduExperience) {
                boolean highestDegree = edu.getBoolean("highestdegree");
                if (highestDegree) {
                    school = edu.getString("school");
                    education = edu.getString("education");
                }
            }
        }
        // The post name is read through the interview's position reference, not from the position
        // record loaded in setJobInfo.
        String post = interview.getString("position.name");

        userInfo.setName(name);
        userInfo.setCandidateId(String.valueOf(candidateId));
        userInfo.setStdResumeId(String.valueOf(stdResumeId));
        userInfo.setCellPhone(cellPhone);
        userInfo.setContactEmail(contactEmail);
        userInfo.setGender(gender);
        userInfo.setAge(String.valueOf(age));
        userInfo.setSchool(school);
        userInfo.setEducational(education);
        userInfo.setPost(post);
        report.setUserInfo(userInfo);
    }

    /**
     * Fills the summary text together with two parallel tag and description lists for strengths
     * and for weaknesses, where the index i in tags matches the index i in descList.
     */
    private void setSummary(InterviewReport report, DynamicObject interviewReport, DynamicObject interview) {
        String summary = interviewReport.getString("summary");

        InterviewSummarize summarize = new InterviewSummarize();
        summarize.setSummarize(summary);
        DynamicObjectCollection strengthEntry = interviewReport.getDynamicObjectCollection("strengthentry");
        CandidateAdvantage advantage = new CandidateAdvantage();
        List<String> tags = new ArrayList<>(10);
        List<String> descList = new ArrayList<>(10);


        String advantageTitle = ResManager.loadKDString("候选人优势", "AIInterviewReportService_6", "tsc-recru-business", new Object[0]);
        advantage.setSubTitle(advantageTitle);

        for (int i = 0; i < strengthEntry.size(); i++) {
            DynamicObject strengthObj = (DynamicObject) strengthEntry.get(i);
            String title = strengthObj.getString("strengthtitle");
            String content = strengthObj.getString("strengthcontent");
            tags.add(title);
            descList.add(content);
        }
            advantage.setTags(tags);
            advantage.setDescList(descList);

            DynamicObjectCollection weaknessEntry = interviewReport.getDynamicObjectCollection("weaknessentry");
            CandidateDisadvantage disadvantage = new CandidateDisadvantage();
            // New lists are created rather than cleared, so the lists already handed to the
            // advantage object are not changed while weaknesses are collected.
            tags = new ArrayList<>(10);
            descList = new ArrayList<>(10);
            String disadvantageTitle = ResManager.loadKDString("候选人不足", "AIInterviewReportService_7", "tsc-recru-business", new Object[0]);
            disadvantage.setSubTitle(disadvantageTitle);
            for (int i = 0; i < weaknessEntry.size(); i++) {
                DynamicObject weaknessObj = (DynamicObject) weaknessEntry.get(i);
                String title = weaknessObj.getString("weaknesstitle");
                String content = weaknessObj.getString("weaknesscontent");
                tags.add(title);
                descList.add(content);
            }
            disadvantage.setTags(tags);
            disadvantage.setDescList(descList);
            summarize.setCandidateAdvantage(advantage);
            summarize.setCandidateInsufficient(disadvantage);
            report.setInterviewSummarize(summarize);
    }
        /**
         * Counts completed years between the two dates using Calendar in the default time zone:
         * the year difference, minus one if the current month and day come before the birth month
         * and day. For example, someone born on the 15th of a month whose interview falls on the
         * 14th of that month 24 years later gets 23.
         */
        public static int calculateAge(Date birthDate, Date currentDate) {
        if (birthDate == null || currentDate == null) {
            return 0; // 日期为空时返回0
        }

        // 使用Calendar处理日期计算
        Calendar birthCalendar = Calendar.getInstance();
        birthCalendar.setTime(birthDate);

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTime(currentDate);

        // 计算年份差
        int years = currentCalendar.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR);

        // 检查当前日期是否还未过生日
        int currentMonth = currentCalendar.get(Calendar.MONTH);
        int birthMonth = birthCalendar.get(Calendar.MONTH);
        // A later month, or the same month on the same or a later day, counts as the birthday
        // having passed, so the year is not subtracted.
        if (currentMonth < birthMonth || (currentMonth == birthMonth
                && currentCalendar.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    /**
     * 获取问答对
     *
     * @param interviewId 面试ID
     * @return 问答记录列表
     */
    public List<Map<String, String>> getQuestionRecord(Long interviewId) {
        InterviewManageService interviewService = new InterviewManageService();
        List<Map<String, String>> questionAnswerData = interviewService.getQuestionAnswerData(interviewId);

        if (questionAnswerData == null || questionAnswerData.size() == 0) {
            LOGGER.warn("getQuestionRecord# questionRecords is empty");
            return new ArrayList<>(0);
        }
        LOGGER.info("getQuestionRecord# interviewId={}, questionRecords.len={}", interviewId, questionAnswerData.size());
        return questionAnswerData;
    }
}
