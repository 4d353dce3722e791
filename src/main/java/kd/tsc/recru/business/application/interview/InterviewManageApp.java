/*
 * Arranges and maintains the AI interviews of the recruiting chat. arrangeInterview takes the
 * confirmed invitation of a session (a deadline and the ids of the chosen recru_ai_mapcandidate
 * rows), and for each chosen candidate finds or creates the recru_candidate (one per standard
 * resume), creates the recru_ai_interview in status pending with its deadline, and writes the
 * recru_prequestion rows that InterviewControlApp asks in questionseq order: a fixed opening
 * question, the questions generated for the position and the resume (prompt configured under
 * interviewQuestionPrompt, or taken from the position's responsibilities and requirements when
 * the model gives none), and a fixed closing question. The writes of one candidate share one
 * transaction; the invitation e-mail and SMS are sent afterwards through MessageContext. A
 * candidate already invited in the session is not invited again. The result is the chat content
 * (JSON) that the orchestration shows.
 *
 * The refresh methods bring statuses up to date: a pending or abnormally interrupted interview
 * whose deadline has passed becomes expired (and the session gets its result message), and the
 * timeout refresh applies InterviewTimeoutCheckService's rules to interviews whose delayed
 * checks were lost: in progress but idle over a minute is interrupted, interrupted and idle over
 * ten minutes is expired.
 */
package kd.tsc.recru.business.application.interview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.tsc.recru.business.application.message.MessageCenterApp;
import kd.tsc.recru.business.application.position.PositionApp;
import kd.tsc.recru.business.domain.interview.CandidateService;
import kd.tsc.recru.business.domain.interview.InterviewControlService;
import kd.tsc.recru.business.domain.interview.InterviewManageService;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.domain.resume.ResumeService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.business.infra.util.MessageContext;
import kd.tsc.recru.business.infra.util.UniqueIdUtil;
import kd.tsc.recru.common.enums.aiinterview.InterviewReportStatusEnum;
import kd.tsc.recru.common.enums.aiinterview.InterviewStatusEnum;
import kd.tsc.recru.common.enums.aiinterview.PreQuestionStatusEnum;

/**
 * AI面试管理：面试安排、面试状态刷新
 */
public class InterviewManageApp {

    private static final Log LOG = LogFactory.getLog(InterviewManageApp.class);

    /** 邀约参数：面试截止时间 */
    private static final String PARAM_DEADLINE = "deadline";
    /** 邀约参数：选中的匹配候选人 */
    private static final String PARAM_SELECT_ID_LIST = "selectIdList";
    /** 默认面试有效时长（小时），与邀约卡片一致 */
    private static final long DEFAULT_DEADLINE_HOURS = 72L;
    /** 面试题生成提示词配置 */
    private static final String QUESTION_PROMPT_CONFIG = "interviewQuestionPrompt";
    /** 面试链接配置：#1 账套ID，#2 面试ID */
    private static final String INTERVIEW_URL_CONFIG = "interviewUrl";
    /** 开场与结束之间的面试题上限 */
    private static final int MAX_MAIN_QUESTIONS = 8;
    /** 候选人初始密码长度 */
    private static final int PASSWORD_LENGTH = 6;
    /** 面试控制：进行中 */
    private static final String CONTROL_RUNNING = "10";
    /** 面试控制：已失效 */
    private static final String CONTROL_EXPIRED = "30";
    /**
     * Idle thresholds for the timeout refresh, measured from the control row's modifytime;
     * parseDeadline also builds one day from ONE_MINUTE_MILLIS (24 * 60 * 60,000 = 86,400,000 ms).
     */
    private static final long ONE_MINUTE_MILLIS = 60 * 1000L;
    private static final long TEN_MINUTE_MILLIS = 10 * 60 * 1000L;
    /**
     * Tried in this order and the first pattern that parses wins, so the forms with a time come
     * before the bare date, which parseDeadline moves to the end of its day.
     */
    private static final String[] DEADLINE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm",
            "yyyy-MM-dd"};
    /**
     * One shared generator for every initial password, kept static so it is seeded once per class
     * rather than per call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each helper is bound to one entity and shared by all methods of this instance;
     * mapCandidateHelper is only read, and the other three are both read and written.
     */
    private final HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
    private final HRBaseServiceHelper candidateHelper = new HRBaseServiceHelper("recru_candidate");
    private final HRBaseServiceHelper preQuestionHelper = new HRBaseServiceHelper("recru_prequestion");
    private final HRBaseServiceHelper mapCandidateHelper = new HRBaseServiceHelper("recru_ai_mapcandidate");

    /**
     * 安排AI面试
     *
     * @param invitation 邀约信息 {deadline, selectIdList}
     * @param sessionId  会话ID
     * @return 对话展示内容（JSON）
     */
    public String arrangeInterview(Map<String, Object> invitation, String sessionId) {
        LOG.info("arrangeInterview start, sessionId:{}, invitation:{}", sessionId, invitation);
        // Bad input is reported as chat text rather than thrown, so the caller always gets
        // displayable JSON.
        if (invitation == null || HRStringUtils.isBlank(sessionId)) {
            return textContent(ResManager.loadKDString("面试邀约信息为空。", "InterviewManageApp_10", "tsc-recru-business"));
        }
        // parseIdList returns an empty list for a missing, unreadable or empty selection, so this
        // one check covers all three cases.
        List<Long> selectIds = parseIdList(invitation.get(PARAM_SELECT_ID_LIST));
        if (selectIds.isEmpty()) {
            return textContent(ResManager.loadKDString("候选人不允许为空。", "AiRecruitNextNodeService_2", "tsc-recru-business"));
        }
        // The same instant is used to build the default deadline and to check it, so the two
        // cannot disagree.
        Date now = new Date();
        // A missing or unreadable deadline falls back to the configured hours; for example, a
        // config of "48" gives now + 48 h, and a blank or non-numeric config gives 72 h.
        Date deadline = parseDeadline(invitation.get(PARAM_DEADLINE));
        if (deadline == null) {
            deadline = HRDateTimeUtils.addHour(now, getDefaultDeadlineHours());
            LOG.warn("arrangeInterview deadline {} unreadable, default {} used", invitation.get(PARAM_DEADLINE), deadline);
        }
        // This rejects a parsed deadline that is already past, and also a default built from zero
        // or negative configured hours; "0" gives a deadline equal to now, and after() is false
        // for it.
        if (!deadline.after(now)) {
            return textContent(ResManager.loadKDString("面试截止时间需晚于当前时间。", "InterviewManageApp_11", "tsc-recru-business"));
        }
        // Only rows of this session are returned, so ids that belong to another session drop out
        // silently; the card then lists fewer candidates than were selected.
        DynamicObject[] mapCandidates = queryMapCandidates(selectIds, sessionId);
        if (HRArrayUtils.isEmpty(mapCandidates)) {
            LOG.warn("arrangeInterview no map candidate found, sessionId:{}, ids:{}", sessionId, selectIds);
            return textContent(ResManager.loadKDString("未查询到选中的候选人。", "InterviewManageApp_12", "tsc-recru-business"));
        }
        // The account name is read once and reused for every candidate's interview record and
        // invitation.
        String companyName = getCompanyName();
        List<Map<String, Object>> arranged = new ArrayList<>(mapCandidates.length);
        for (DynamicObject mapCandidate : mapCandidates) {
            Map<String, Object> item;
            try {
                item = arrangeOne(mapCandidate, sessionId, deadline, companyName);
            } catch (Exception e) {
                // One failed candidate is reported in the card; the others are still invited.
                LOG.warn("arrangeInterview mapCandidate {} failed", mapCandidate.getLong("id"), e);
                // A failed row gets interviewId 0, which candidateItem renders as "", and status
                // "failed", which arrangeContent counts separately.
                item = candidateItem(mapCandidate, 0L, "failed");
            }
            arranged.add(item);
        }
        LOG.info("arrangeInterview end, sessionId:{}, result:{}", sessionId, arranged);
        return arrangeContent(arranged, deadline);
    }

    /**
     * 为一位候选人安排面试：候选人、面试、面试题同一事务保存，提交后发送邀请
     */
    private Map<String, Object> arrangeOne(DynamicObject mapCandidate, String sessionId, Date deadline, String companyName) {
        long mapCandidateId = mapCandidate.getLong("id");
        // The duplicate check ignores the interview status, so even an expired interview for the
        // same row and session blocks a new one: the existing id is reported as "invited" and
        // nothing is written or sent.
        DynamicObject existing = interviewHelper.queryOne("id,interviewstatus", new QFilter[]{
                new QFilter("sessionid", "=", sessionId), new QFilter("mapcandidateid", "=", mapCandidateId)});
        if (existing != null) {
            LOG.info("arrangeInterview mapCandidate {} already invited, interview {}", mapCandidateId, existing.getLong("id"));
            return candidateItem(mapCandidate, existing.getLong("id"), "invited");
        }
        // Contact data: the match row first, the standard resume when the row has none.
        Map<String, String> contact = getContact(mapCandidate);
        // The model call runs before the transaction so that no write waits on it.
        List<String> questions = buildQuestions(mapCandidate);

        DynamicObject candidate;
        DynamicObject interview;
        // The try-with-resources closes the handle after the three writes. Marking rollback before
        // rethrowing keeps a new candidate, interview or question set from being committed without
        // the others. The exception then reaches arrangeInterview, which records the row as
        // failed.
        try (TXHandle txHandle = TX.required()) {
            try {
                candidate = getOrCreateCandidate(mapCandidate, contact);
                interview = createInterview(mapCandidate, candidate, sessionId, deadline, companyName);
                savePreQuestions(interview.getLong("id"), questions);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
        // The id is read from the saved record, so it is the one the save assigned;
        // savePreQuestions has already used the same value to link its rows.
        long interviewId = interview.getLong("id");
        LOG.info("arrangeInterview interview {} created for mapCandidate {}, candidate {}, {} questions", interviewId,
                mapCandidateId, candidate.getLong("id"), questions.size());
        // Sending happens only after the transaction has closed, so mail goes out only for
        // committed rows. Because sendInvitation catches its own errors, a send failure can
        // neither roll back the rows nor turn the card item into "failed".
        sendInvitation(mapCandidate, candidate, interviewId, deadline, companyName);
        return candidateItem(mapCandidate, interviewId, InterviewStatusEnum.PENDING.getCode());
    }

    /**
     * 查询选中的匹配候选人：按主键，找不到的再按 matchid
     */
    private DynamicObject[] queryMapCandidates(List<Long> selectIds, String sessionId) {
        // The reference fields position and externalresumeid are loaded here because later steps
        // read position.id, position.name and externalresumeid.id from these same objects.
        String fields = "id,type,position,candidatename,companyname,positionname,email,phone,externalresumeid,session,matchid";
        QFilter sessionFilter = new QFilter("session", "=", sessionId);
        // First pass: the selected values are treated as primary keys, restricted to the session.
        DynamicObject[] byId = mapCandidateHelper.query(fields,
                new QFilter[]{new QFilter("id", "in", selectIds), sessionFilter});
        Set<Long> found = new HashSet<>();
        List<DynamicObject> result = new ArrayList<>(Arrays.asList(byId));
        for (DynamicObject dy : byId) {
            found.add(dy.getLong("id"));
        }
        // Selected values with no row are retried as matchid text. For example, selectIds [101,
        // 555] where only 101 is a row id leads to a second query with matchid in ["555"].
        List<String> missing = new ArrayList<>();
        for (Long id : selectIds) {
            if (!found.contains(id)) {
                missing.add(String.valueOf(id));
            }
        }
        if (!missing.isEmpty()) {
            DynamicObject[] byMatchId = mapCandidateHelper.query(fields,
                    new QFilter[]{new QFilter("matchid", "in", missing), new QFilter("session", "=", sessionId)});
            for (DynamicObject dy : byMatchId) {
                // found.add returns false for a row already taken by key, so a row matched both
                // ways is returned once.
                if (found.add(dy.getLong("id"))) {
                    result.add(dy);
                }
            }
        }
        // Rows found by key come first, followed by rows found by matchid; the card keeps this
        // order, not the selection order.
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 候选人联系方式：姓名、手机、邮箱
     */
    private Map<String, String> getContact(DynamicObject mapCandidate) {
        Map<String, String> contact = new HashMap<>(4);
        String name = mapCandidate.getString("candidatename");
        String phone = mapCandidate.getString("phone");
        String email = mapCandidate.getString("email");
        long stdResumeId = mapCandidate.getLong("externalresumeid.id");
        // The standard resume is read only when there is one and at least one field is blank. For
        // example, a row with a name and phone but no email takes only contactemail from the
        // resume and keeps its own name and phone.
        if (stdResumeId != 0L && (HRStringUtils.isBlank(phone) || HRStringUtils.isBlank(email) || HRStringUtils.isBlank(name))) {
            DynamicObject[] stdResumes = new ResumeService().getStandardResumesByPkId(Collections.singletonList(stdResumeId));
            if (HRArrayUtils.isNotEmpty(stdResumes)) {
                DynamicObject stdResume = stdResumes[0];
                name = HRStringUtils.isBlank(name) ? stdResume.getString("name") : name;
                phone = HRStringUtils.isBlank(phone) ? stdResume.getString("cellphone") : phone;
                email = HRStringUtils.isBlank(email) ? stdResume.getString("contactemail") : email;
            }
        }
        // Nulls become "", so a new candidate and the message parameters never carry a null
        // contact value.
        contact.put("name", name == null ? "" : name);
        contact.put("phone", phone == null ? "" : phone);
        contact.put("email", email == null ? "" : email);
        return contact;
    }

    /**
     * 候选人：同一标准简历复用已有候选人，否则新建（含登录密码）
     */
    private DynamicObject getOrCreateCandidate(DynamicObject mapCandidate, Map<String, String> contact) {
        long stdResumeId = mapCandidate.getLong("externalresumeid.id");
        CandidateService candidateService = new CandidateService();
        // The first candidate found for the standard resume is reused as it is: the contact map is
        // not applied to it, and its stored name, phone and password are what the interview and
        // the invitation use.
        if (stdResumeId != 0L) {
            DynamicObject[] candidates = candidateService.getCandidateByStandardResumeId(Collections.singletonList(stdResumeId));
            if (HRArrayUtils.isNotEmpty(candidates)) {
                return candidates[0];
            }
        }
        // For a new candidate, the generated unique number is the value sendInvitation sends as
        // "account", and randomPassword supplies the password that is sent with it.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject candidate = candidateHelper.generateEmptyDynamicObject();
        candidate.set("number", UniqueIdUtil.generateGlobalUniqueId());
        candidate.set("name", contact.get("name"));
        candidate.set("cellphone", contact.get("phone"));
        candidate.set("email", contact.get("email"));
        candidate.set("password", randomPassword());
        candidate.set("type", mapCandidate.getString("type"));
        // The resume link is set only when there is a resume; a candidate created without one can
        // never be found by getCandidateByStandardResumeId, so each such arrangement creates
        // another candidate.
        if (stdResumeId != 0L) {
            candidate.set("externalresumeid", stdResumeId);
        }
        candidate.set("status", "C");
        candidate.set("enable", "1");
        candidate.set("creator", currUserId);
        candidate.set("createtime", now);
        candidate.set("modifier", currUserId);
        candidate.set("modifytime", now);
        candidateHelper.saveOne(candidate);
        return candidate;
    }

    /**
     * 新建面试记录：待面试
     */
    private DynamicObject createInterview(DynamicObject mapCandidate, DynamicObject candidate, String sessionId,
                                          Date deadline, String companyName) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject interview = interviewHelper.generateEmptyDynamicObject();
        interview.set("number", UniqueIdUtil.generateGlobalUniqueId());
        // The interview name comes from the candidate record, which for a reused candidate may
        // differ from the name on the match row.
        interview.set("name", candidate.getString("name"));
        interview.set("company", companyName);
        interview.set("candidate", candidate.getLong("id"));
        // The position reference id is 0 when the match row has no position; questionsFromPosition
        // and sendInvitation treat 0 as no position.
        interview.set("position", mapCandidate.getLong("position.id"));
        interview.set("mapcandidateid", mapCandidate.getLong("id"));
        interview.set("sessionid", sessionId);
        interview.set("interviewdeadline", deadline);
        // Both the interview and report status start as pending; refreshInterviewStatusByQFilters
        // picks up pending interviews once their deadline has passed.
        interview.set("interviewstatus", InterviewStatusEnum.PENDING.getCode());
        interview.set("reportstatus", InterviewReportStatusEnum.PENDING.getCode());
        interview.set("flowstatus", "");
        interview.set("canreset", true);
        interview.set("status", "C");
        interview.set("enable", "1");
        interview.set("creator", currUserId);
        interview.set("createtime", now);
        interview.set("modifier", currUserId);
        interview.set("modifytime", now);
        interviewHelper.saveOne(interview);
        return interview;
    }

    /**
     * 保存面试题，questionseq 从 1 开始
     */
    private void savePreQuestions(long interviewId, List<String> questions) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        List<DynamicObject> rows = new ArrayList<>(questions.size());
        for (int i = 0; i < questions.size(); i++) {
            DynamicObject preQuestion = preQuestionHelper.generateEmptyDynamicObject();
            // The number has the form interviewId_seq, so it is unique per question; for example,
            // interview 9001 with 10 questions gets 9001_1 to 9001_10.
            preQuestion.set("name", String.valueOf(interviewId));
            preQuestion.set("number", interviewId + "_" + (i + 1));
            preQuestion.set("interview", interviewId);
            // Sequence follows list order from 1, so the opening question is 1 and the closing
            // question is always the highest number.
            preQuestion.set("questionseq", i + 1);
            preQuestion.set("question", questions.get(i));
            preQuestion.set("questionstatus", PreQuestionStatusEnum.PENDING.getCode());
            preQuestion.set("status", "C");
            preQuestion.set("enable", "1");
            preQuestion.set("creator", currUserId);
            preQuestion.set("createtime", now);
            rows.add(preQuestion);
        }
        // All rows are written in one batch inside the caller's transaction.
        preQuestionHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * 面试题：开场题 + 岗位题 + 结束题（至少两题，InterviewControlApp 以最后一题作为结束题）
     */
    private List<String> buildQuestions(DynamicObject mapCandidate) {
        List<String> questions = new ArrayList<>();
        questions.add(ResManager.loadKDString("你好，欢迎参加本次AI面试。请先简单介绍一下你自己以及最近的工作经历。",
                "InterviewManageApp_13", "tsc-recru-business"));
        List<String> mainQuestions = generateQuestionsByPrompt(mapCandidate);
        // The position-based questions are used only when the model gives nothing usable, whether
        // because no prompt is configured, a reply cannot be parsed, or an error occurs.
        if (mainQuestions.isEmpty()) {
            mainQuestions = questionsFromPosition(mapCandidate.getLong("position.id"));
        }
        // Only the first 8 main questions are kept, so an interview has between 2 and 10
        // questions; for example, 12 generated questions become 1 opening + 8 + 1 closing = 10.
        questions.addAll(mainQuestions.size() > MAX_MAIN_QUESTIONS ? mainQuestions.subList(0, MAX_MAIN_QUESTIONS) : mainQuestions);
        questions.add(ResManager.loadKDString("面试即将结束，关于这个岗位，你还有什么想补充说明或想了解的吗？",
                "InterviewManageApp_14", "tsc-recru-business"));
        return questions;
    }

    /**
     * 由大模型按岗位描述与简历生成面试题；未配置提示词或结果无法解析时返回空列表
     */
    private List<String> generateQuestionsByPrompt(DynamicObject mapCandidate) {
        List<String> questions = new ArrayList<>();
        // A prompt id of 0 means nothing is configured under interviewQuestionPrompt, and the
        // model is not called.
        long promptId = AIPromptService.getPromptId(QUESTION_PROMPT_CONFIG);
        if (promptId == 0L) {
            return questions;
        }
        try {
            String jd = new PositionApp().getPositionDes(mapCandidate.getLong("id"));
            Map<String, String> param = new HashMap<>(4);
            param.put("jd", jd);
            param.put("resume", getResumeMarkdown(mapCandidate.getLong("externalresumeid.id")));
            // The count sent to the model is the same cap that buildQuestions enforces afterwards,
            // so a longer reply is cut rather than rejected.
            param.put("question_count", String.valueOf(MAX_MAIN_QUESTIONS));
            // The position description is passed both as the second argument and under "jd" in the
            // parameter map.
            String reply = AIPromptService.dealSyncGPTResult(promptId, jd, param);
            JSONArray array = LLMJsonUtils.parseJsonArray(reply);
            if (array == null) {
                LOG.warn("generateQuestionsByPrompt reply is not a question list: {}", reply);
                return questions;
            }
            // Each element may be an object with a "question" field or plain text. For example,
            // [{"question":"A"}, "B", null, " "] yields ["A", "B"], because null and blank entries
            // are skipped and the rest are trimmed.
            for (Object element : array) {
                String question = element instanceof JSONObject ? ((JSONObject) element).getString("question")
                        : element == null ? null : element.toString();
                if (HRStringUtils.isNotBlank(question)) {
                    questions.add(question.trim());
                }
            }
        } catch (Exception e) {
            // The method returns whatever was collected before the exception, usually nothing, so
            // buildQuestions falls back to the position.
            LOG.warn("generateQuestionsByPrompt error", e);
        }
        return questions;
    }

    /**
     * 由岗位职责与任职要求逐条生成面试题
     */
    private List<String> questionsFromPosition(long positionId) {
        List<String> questions = new ArrayList<>();
        // Without a position the list stays empty and the interview gets only the opening and
        // closing questions.
        if (positionId == 0L) {
            return questions;
        }
        DynamicObject[] positions = new PositionService().getPositions(Collections.singletonList(positionId));
        if (HRArrayUtils.isEmpty(positions)) {
            return questions;
        }
        DynamicObject position = positions[0];
        // Responsibility questions come first, followed by requirement questions, one question per
        // split item, before buildQuestions applies the cap of 8.
        for (String item : splitItems(position.getString("posrespon"))) {
            questions.add(ResManager.loadKDString("岗位职责包括“{0}”，请结合你做过的具体工作，谈谈你是如何完成这类工作的。",
                    "InterviewManageApp_15", "tsc-recru-business", item));
        }
        for (String item : splitItems(position.getString("anoposrequirement"))) {
            questions.add(ResManager.loadKDString("岗位要求“{0}”，请举一个你的实际经历来说明你满足这一要求。",
                    "InterviewManageApp_16", "tsc-recru-business", item));
        }
        // The question built from the position name is used only when both texts yield no item.
        if (questions.isEmpty() && HRStringUtils.isNotBlank(position.getString("name"))) {
            questions.add(ResManager.loadKDString("你为什么想应聘{0}这个岗位？你认为自己最大的优势是什么？",
                    "InterviewManageApp_17", "tsc-recru-business", position.getString("name")));
        }
        return questions;
    }

    /**
     * 拆分编号条目，例如 "1. 负责A；2. 负责B" -> [负责A, 负责B]
     */
    private List<String> splitItems(String text) {
        List<String> items = new ArrayList<>();
        // The helper's result is split on newlines, and each line is then cleaned below.
        String numbered = PositionService.splitNumberedItems(text);
        for (String line : numbered.split("\n")) {
            // This strips a leading number of 1 to 3 digits with its period and any trailing run
            // of ；;。. characters; for example, "2. 负责B；" becomes "负责B". Lines that end up empty
            // are dropped.
            String item = line.trim().replaceFirst("^[0-9]{1,3}\\.\\s*", "").replaceAll("[；;。.]+$", "").trim();
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * 标准简历 -> 简历 -> 解析简历的 markdown
     */
    private String getResumeMarkdown(long stdResumeId) {
        if (stdResumeId == 0L) {
            return "";
        }
        DynamicObject[] stdResumes = new ResumeService().getStandardResumesByPkId(Collections.singletonList(stdResumeId));
        if (HRArrayUtils.isEmpty(stdResumes)) {
            return "";
        }
        // The chain runs standard resume → resume id → recru_parseresume row; a break at any link
        // gives "", and the prompt then gets an empty resume.
        long resumeId = stdResumes[0].getLong("resume.id");
        HRBaseServiceHelper parseResumeHelper = new HRBaseServiceHelper("recru_parseresume");
        DynamicObject parseResume = parseResumeHelper.queryOne("id,markdowncontent_tag",
                new QFilter[]{new QFilter("resume", "=", resumeId)});
        return parseResume == null ? "" : parseResume.getString("markdowncontent_tag");
    }

    /**
     * 发送面试邀请邮件与短信；失败只记录日志
     */
    private void sendInvitation(DynamicObject mapCandidate, DynamicObject candidate, long interviewId, Date deadline,
                                String companyName) {
        try {
            String candidateName = candidate.getString("name");
            // The position name comes first from the match row's reference. It is replaced by the
            // position record's name when that record loads, and by the row's positionname text
            // only when it is still blank.
            String positionName = mapCandidate.getString("position.name");
            String posrespon = "";
            String requirement = "";
            long positionId = mapCandidate.getLong("position.id");
            if (positionId != 0L) {
                DynamicObject[] positions = new PositionService().getPositions(Collections.singletonList(positionId));
                if (HRArrayUtils.isNotEmpty(positions)) {
                    positionName = positions[0].getString("name");
                    posrespon = positions[0].getString("posrespon");
                    requirement = positions[0].getString("anoposrequirement");
                }
            }
            if (HRStringUtils.isBlank(positionName)) {
                positionName = mapCandidate.getString("positionname");
            }
            // The deadline is shown to the minute, in the same format as the chat card built by
            // arrangeContent.
            String deadlineText = HRDateTimeUtils.format(deadline, "yyyy-MM-dd HH:mm");
            String interviewUrl = getInterviewUrl(interviewId);
            Map<String, Object> param = new HashMap<>(32);
            // Keys read by MessageContext (and the SMS template) ...
            param.put("email", nullToEmpty(candidate.getString("email")));
            param.put("phone", nullToEmpty(candidate.getString("cellphone")));
            param.put("cellphone", nullToEmpty(candidate.getString("cellphone")));
            param.put("candidatename", nullToEmpty(candidateName));
            param.put("companyname", nullToEmpty(companyName));
            param.put("positionname", nullToEmpty(positionName));
            // ... and the invitation template variables (see CfgMessageHandler.parseContent).
            param.put("candidateName", nullToEmpty(candidateName));
            param.put("companyName", nullToEmpty(companyName));
            param.put("positionName", nullToEmpty(positionName));
            param.put("interviewUrl", interviewUrl);
            param.put("deadLine", deadlineText);
            param.put("posrespon", nullToEmpty(posrespon));
            param.put("anoposRequirement", nullToEmpty(requirement));
            // The candidate's stored password and number are sent as the login data; for a reused
            // candidate these are the values saved earlier.
            param.put("password", nullToEmpty(candidate.getString("password")));
            param.put("account", nullToEmpty(candidate.getString("number")));
            param.put("interviewId", String.valueOf(interviewId));
            MessageContext.sendMessage(param);
        } catch (Exception e) {
            // Errors are only logged: the interview stays pending and the card shows it as invited
            // even when no message was sent.
            LOG.warn("arrangeInterview send invitation of interview {} failed", interviewId, e);
        }
    }

    /**
     * 面试链接：配置 interviewUrl（#1 账套ID，#2 面试ID，无 #2 时追加 interviewId 参数），未配置时用平台地址
     */
    private String getInterviewUrl(long interviewId) {
        // A blank config falls back to the platform's domain context URL, and a null result from
        // that gives an empty link.
        String template = CommonUtils.getValueByConfigNum(INTERVIEW_URL_CONFIG);
        String id = String.valueOf(interviewId);
        if (HRStringUtils.isBlank(template)) {
            template = UrlService.getDomainContextUrl();
        }
        if (template == null) {
            return "";
        }
        String accountId = RequestContext.get().getAccountId();
        // #1 becomes the account id and #2 the interview id. For example, with id 9001 a template
        // "X" that has no #2 becomes "X?interviewId=9001", and one already containing "?" gets
        // "&interviewId=9001" appended instead.
        String url = template.replace("#1", accountId == null ? "" : accountId);
        if (url.contains("#2")) {
            return url.replace("#2", id);
        }
        return url + (url.contains("?") ? "&" : "?") + "interviewId=" + id;
    }

    /**
     * 招聘企业名称：当前账套名称
     */
    private String getCompanyName() {
        try {
            // A missing account, a missing name or any error gives "", and arranging continues
            // with an empty company name.
            Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());
            return account == null || account.getAccountName() == null ? "" : account.getAccountName();
        } catch (Exception e) {
            LOG.warn("arrangeInterview get account name error", e);
            return "";
        }
    }

    /**
     * Reads the configured default validity in hours from "interviewdate". The value is trimmed,
     * so " 24 " gives 24; blank or non-numeric values give 72. Negative values are accepted here
     * and then rejected by the deadline check in arrangeInterview.
     */
    private long getDefaultDeadlineHours() {
        String hours = CommonUtils.getValueByConfigNum("interviewdate");
        try {
            return HRStringUtils.isBlank(hours) ? DEFAULT_DEADLINE_HOURS : Long.parseLong(hours.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_DEADLINE_HOURS;
        }
    }

    /**
     * 截止时间：毫秒数、日期、"yyyy-MM-dd HH:mm[:ss]" 文本，或邀约卡片的 {dateValue}
     */
    private Date parseDeadline(Object deadlineObj) {
        // A Map, or text starting with "{", is unwrapped through its dateValue and parsed again by
        // this same method, so that value may itself be a Date, a number or text. JSON that cannot
        // be parsed gives null.
        if (deadlineObj == null) {
            return null;
        }
        if (deadlineObj instanceof Date) {
            return (Date) deadlineObj;
        }
        if (deadlineObj instanceof Number) {
            return new Date(((Number) deadlineObj).longValue());
        }
        if (deadlineObj instanceof Map) {
            return parseDeadline(((Map<?, ?>) deadlineObj).get("dateValue"));
        }
        String text = deadlineObj.toString().trim();
        if (text.startsWith("{")) {
            try {
                return parseDeadline(JSON.parseObject(text).get("dateValue"));
            } catch (Exception e) {
                return null;
            }
        }
        // Ten or more digits are read as epoch milliseconds; shorter digit strings fall through to
        // the patterns.
        if (text.matches("\\d{10,}")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : DEADLINE_PATTERNS) {
            try {
                Date date = HRDateTimeUtils.parseDate(text, pattern);
                // A bare date means the end of that day.
                return "yyyy-MM-dd".equals(pattern) ? new Date(date.getTime() + 24 * 60 * ONE_MINUTE_MILLIS - 1000L) : date;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // null tells arrangeInterview to use the default hours.
        return null;
    }

    /**
     * Accepts JSON text or an already parsed list; a list is serialised first so both go through
     * one parse to Long. A LinkedHashSet removes duplicates while keeping first-seen order, and
     * nulls are then dropped; for example, [101, "101", 102, null] gives [101, 102]. Any parse
     * error is logged and gives an empty list.
     */
    private List<Long> parseIdList(Object selectIdListObj) {
        List<Long> ids = new ArrayList<>();
        if (selectIdListObj == null) {
            return ids;
        }
        try {
            // Either JSON text ("[101,102]" or "[\"101\"]") or an already parsed list.
            String text = selectIdListObj instanceof String ? (String) selectIdListObj : JSON.toJSONString(selectIdListObj);
            List<Long> parsed = JSON.parseObject(text, new TypeReference<List<Long>>() {
            });
            if (parsed != null) {
                Set<Long> unique = new LinkedHashSet<>(parsed);
                unique.remove(null);
                ids.addAll(unique);
            }
        } catch (Exception e) {
            LOG.warn("arrangeInterview selectIdList {} unreadable", selectIdListObj, e);
        }
        return ids;
    }

    /**
     * Builds six decimal digits, each 0–9, so leading zeros are kept and there are 1,000,000
     * possible values.
     */
    private static String randomPassword() {
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Card row for one match row. Name, company and position come from the match row, not from the
     * candidate; an interviewId of 0 is shown as "".
     */
    private Map<String, Object> candidateItem(DynamicObject mapCandidate, long interviewId, String status) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", String.valueOf(mapCandidate.getLong("id")));
        item.put("name", mapCandidate.getString("candidatename"));
        item.put("companyName", mapCandidate.getString("companyname"));
        item.put("positionName", mapCandidate.getString("positionname"));
        item.put("interviewId", interviewId == 0L ? "" : String.valueOf(interviewId));
        item.put("status", status);
        return item;
    }

    /**
     * A one-element JSON array of type "text", the same shape as the first element arrangeContent
     * produces.
     */
    private String textContent(String text) {
        List<Map<String, Object>> content = new ArrayList<>(1);
        Map<String, Object> textMap = new HashMap<>(4);
        textMap.put("type", "text");
        textMap.put("content", text);
        content.add(textMap);
        return JSON.toJSONString(content);
    }

    /**
     * 安排结果：一段文字 + 面试安排卡片
     */
    private String arrangeContent(List<Map<String, Object>> arranged, Date deadline) {
        // Only "failed" counts as failed; both "invited" (already arranged before) and pending
        // count as invited. For example, three rows with one failure produce the second message
        // with 2 and 1.
        int invited = 0;
        int failed = 0;
        for (Map<String, Object> item : arranged) {
            if ("failed".equals(item.get("status"))) {
                failed++;
            } else {
                invited++;
            }
        }
        String deadlineText = HRDateTimeUtils.format(deadline, "yyyy-MM-dd HH:mm");
        String text = failed == 0
                ? ResManager.loadKDString("已向{0}位候选人发出AI面试邀请，面试截止时间：{1}。", "InterviewManageApp_18",
                "tsc-recru-business", invited, deadlineText)
                : ResManager.loadKDString("已向{0}位候选人发出AI面试邀请，{1}位安排失败，面试截止时间：{2}。", "InterviewManageApp_19",
                "tsc-recru-business", invited, failed, deadlineText);
        List<Map<String, Object>> content = new ArrayList<>(2);
        Map<String, Object> textMap = new HashMap<>(4);
        textMap.put("type", "text");
        textMap.put("content", text);
        content.add(textMap);
        // The card carries the formatted deadline and every row in the order it was arranged,
        // including failed ones.
        Map<String, Object> card = new HashMap<>(4);
        card.put("type", "interview-card");
        Map<String, Object> cardContent = new HashMap<>(4);
        cardContent.put("deadline", deadlineText);
        cardContent.put("candidateList", arranged);
        card.put("content", cardContent);
        content.add(card);
        return JSON.toJSONString(content);
    }

    /**
     * 刷新会话下的面试状态
     *
     * @param sessionId 会话ID
     * @return 置为失效的面试数
     */
    public int refreshInterviewStatusBySessionId(String sessionId) {
        // A blank id returns 0 without querying, since passing no session filter on would refresh
        // every interview.
        if (HRStringUtils.isBlank(sessionId)) {
            return 0;
        }
        return refreshInterviewStatusByQFilters(new QFilter[]{new QFilter("sessionid", "=", sessionId)});
    }

    /**
     * 刷新面试状态：已过截止时间的待面试、异常中断面试置为失效，并生成会话的面试结果消息
     *
     * @param qFilters 附加条件，可为 null（全部面试）
     * @return 置为失效的面试数
     */
    public int refreshInterviewStatusByQFilters(QFilter[] qFilters) {
        Date now = new Date();
        List<QFilter> filters = new ArrayList<>();
        // Null filters are dropped, and a null array means the status and deadline conditions
        // below apply to all interviews.
        if (qFilters != null) {
            for (QFilter filter : qFilters) {
                if (filter != null) {
                    filters.add(filter);
                }
            }
        }
        // Only pending and abnormally interrupted interviews whose deadline is strictly before now
        // are taken; interviews in progress are left to the timeout refresh.
        filters.add(new QFilter("interviewstatus", "in", Arrays.asList(InterviewStatusEnum.PENDING.getCode(),
                InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode())));
        filters.add(new QFilter("interviewdeadline", "<", now));
        DynamicObject[] interviews = interviewHelper.query("id,interviewstatus,interviewdeadline,sessionid,modifytime",
                filters.toArray(new QFilter[0]));
        if (HRArrayUtils.isEmpty(interviews)) {
            return 0;
        }
        Set<String> sessions = new LinkedHashSet<>();
        InterviewControlService controlService = new InterviewControlService();
        InterviewTimeoutCheckService timeoutCheckService = new InterviewTimeoutCheckService();
        for (DynamicObject interview : interviews) {
            long interviewId = interview.getLong("id");
            // Status and modifytime are changed in memory here and written for all interviews in
            // one batch after the loop.
            interview.set("interviewstatus", InterviewStatusEnum.EXPIRED.getCode());
            interview.set("modifytime", now);
            // An interrupted interview still has a running control row; close it like the
            // timeout check does, so no answer is taken after the deadline.
            DynamicObject control = controlService.getInterviewControl(interviewId);
            // A control row is closed only while it is running ("10"); control rows in other
            // states are left as they are.
            if (control != null && CONTROL_RUNNING.equals(control.getString("interviewstatus"))) {
                controlService.updateInterviewControlStatus(interviewId, CONTROL_EXPIRED, "interview deadline has passed", now);
            }
            // removeTask is called for each interview expired here, as the timeout refresh does
            // for the interviews it expires.
            timeoutCheckService.removeTask(interviewId);
            // Sessions are collected without duplicates, so each session gets one result-message
            // run even when several of its interviews expire.
            if (HRStringUtils.isNotBlank(interview.getString("sessionid"))) {
                sessions.add(interview.getString("sessionid"));
            }
        }
        interviewHelper.save(interviews);
        LOG.info("refreshInterviewStatus {} interviews expired, sessions {}", interviews.length, sessions);
        if (!sessions.isEmpty()) {
            // Result messages are generated only after the statuses have been saved.
            new MessageCenterApp().genInterViewResultMsg(sessions);
        }
        return interviews.length;
    }

    /**
     * 超时刷新：进行中且控制记录超过一分钟未更新的面试中断；异常中断且超过十分钟未重连的面试失效
     *
     * @return 状态变化的面试数
     */
    public int refreshInterviewStatusForTimeout() {
        long nowMillis = System.currentTimeMillis();
        HRBaseServiceHelper controlHelper = new HRBaseServiceHelper("recru_interviewcontrol");
        // The candidates are control rows still marked running whose last change is more than one
        // minute old.
        DynamicObject[] controls = controlHelper.query("id,interview,interviewstatus,modifytime", new QFilter[]{
                new QFilter("interviewstatus", "=", CONTROL_RUNNING),
                new QFilter("modifytime", "<", new Date(nowMillis - ONE_MINUTE_MILLIS))});
        if (HRArrayUtils.isEmpty(controls)) {
            return 0;
        }
        // Maps interview id to the control's last change; rows without an interview or a time are
        // skipped, and every later lookup uses an id taken from this map's keys.
        Map<Long, Date> modifyTimeMap = new HashMap<>(controls.length);
        for (DynamicObject control : controls) {
            long interviewId = control.getLong("interview.id");
            Date modifyTime = control.getDate("modifytime");
            if (interviewId != 0L && modifyTime != null) {
                modifyTimeMap.put(interviewId, modifyTime);
            }
        }
        if (modifyTimeMap.isEmpty()) {
            return 0;
        }
        // Of those interviews, only ones in progress or abnormally interrupted are processed; any
        // other status is left unchanged.
        DynamicObject[] interviews = interviewHelper.query("id,interviewstatus,sessionid", new QFilter[]{
                new QFilter("id", "in", new ArrayList<>(modifyTimeMap.keySet())),
                new QFilter("interviewstatus", "in", Arrays.asList(InterviewStatusEnum.IN_PROGRESS.getCode(),
                        InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode()))});
        int changed = 0;
        InterviewControlApp controlApp = new InterviewControlApp();
        InterviewControlService controlService = new InterviewControlService();
        InterviewTimeoutCheckService timeoutCheckService = new InterviewTimeoutCheckService();
        List<DynamicObject> expired = new ArrayList<>();
        for (DynamicObject interview : interviews) {
            long interviewId = interview.getLong("id");
            String status = interview.getString("interviewstatus");
            long idleMillis = nowMillis - modifyTimeMap.get(interviewId).getTime();
            try {
                // An interview in progress is interrupted as soon as its control has been idle for
                // over a minute, as the query already ensured; its records are left to
                // interruptInterview and are not saved here.
                if (InterviewStatusEnum.IN_PROGRESS.getCode().equals(status)) {
                    controlApp.interruptInterview(interviewId);
                    changed++;
                } else if (idleMillis > TEN_MINUTE_MILLIS) {
                    controlService.updateInterviewControlStatus(interviewId, CONTROL_EXPIRED,
                            "reconnect interview has timeout", new Date(nowMillis));
                    interview.set("interviewstatus", InterviewStatusEnum.EXPIRED.getCode());
                    expired.add(interview);
                    timeoutCheckService.removeTask(interviewId);
                    changed++;
                }
            } catch (Exception e) {
                // One interview's error does not stop the others; it is logged and not counted in
                // changed.
                LOG.warn("refreshInterviewStatusForTimeout interview {} error", interviewId, e);
            }
        }
        if (!expired.isEmpty()) {
            // Only the interviews expired in this method are saved here.
            interviewHelper.save(expired.toArray(new DynamicObject[0]));
        }
        LOG.info("refreshInterviewStatusForTimeout {} interviews changed", changed);
        return changed;
    }

    /**
     * 获取面试对应的匹配候选人ID，无则 0
     */
    public long getMapCandidateIdById(Long interviewId) {
        // Null and 0 both mean no interview and give 0 without a query.
        if (interviewId == null || interviewId == 0L) {
            return 0L;
        }
        DynamicObject interview = interviewHelper.queryOne("id,mapcandidateid", interviewId);
        if (interview == null) {
            return 0L;
        }
        // The id is read as a reference id, so an interview without a match row gives 0.
        return interview.getLong("mapcandidateid.id");
    }

    /**
     * 岗位下的面试（id、flowstatus 等）
     */
    public List<DynamicObject> getPublicInterviewManagement(List<Long> positionIds) {
        // Null or empty input, or no interviews found, gives a new empty list; otherwise the
        // result is a mutable copy of the array.
        if (positionIds == null || positionIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject[] interviews = new InterviewManageService().getInterviewByPositionId(positionIds);
        if (HRArrayUtils.isEmpty(interviews)) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(interviews));
    }
}
