/*
 * Runs one candidate's AI interview as a request-driven state machine: interviewChat validates the
 * parameters and the login, then sends each call by its seq value to a status check, heartbeat,
 * start or reconnect, end, break, interrupt, or an answer step. State lives in storage reached
 * through InterviewManageService and InterviewControlService, mainly the interview record and one
 * control record per interview holding the current main question, the current question record, the
 * seq, the used and total question counts and a status. The answer step writes the answer to the
 * current question record and asks a GPT process for a follow-up question. It allows up to three
 * follow-ups per main question, then moves on to the next main question. Every response is a map;
 * errors carry "code" and "msg" (or "error"), and success responses carry "question", "seq" and
 * "interviewId". The client must send back the seq it last received.
 */
package kd.tsc.recru.business.application.interview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.application.message.MessageCenterApp;
import kd.tsc.recru.business.application.position.PositionApp;
import kd.tsc.recru.business.domain.config.PjConfigService;
import kd.tsc.recru.business.domain.interview.InterviewControlService;
import kd.tsc.recru.business.domain.interview.InterviewManageService;
import kd.tsc.recru.business.infra.aiplatform.AIProcessService;
import kd.tsc.recru.business.infra.util.HRMapUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.enums.aiinterview.InterviewReportStatusEnum;
import kd.tsc.recru.common.enums.aiinterview.InterviewResultEnum;
import kd.tsc.recru.common.enums.aiinterview.InterviewStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 完成面试流程控制的整合，包括开始面试、结束面试、面试问答流程
 */
public class InterviewControlApp {

    /**
     * Instance logger; a new InterviewControlApp is cheap to create, since every service it uses
     * is also built per call.
     */
    private final Log LOGGER = LogFactory.getLog(InterviewControlApp.class);
    /**
     * Type stored on question records created for main questions, passed to insertQuestion by
     * startInterview and getNestQuestionResult.
     */
    private static final String QUESTION_TYPE_MAIN = "10";
    /**
     * Type stored on question records created for GPT follow-up questions in
     * getAppendQuestionResult.
     */
    private static final String QUESTION_TYPE_APPEND = "20";
    // 参数错误编号
    private static final String CODE_301 = "301";
    // 登录过期编号
    private static final String CODE_302 = "302";
    // 面试过期编号
    private static final String CODE_303 = "303";
    // 面试异常编号
    private static final String CODE_304 = "304";

    /**
     * 面试流程控制入口
     * @param interviewIdStr 面试ID
     * @param seq 问题序号
     * @param message 候选人回答内容
     * @return 返回结果
     */
    public Map<String, Object> interviewChat(String interviewIdStr, String seq, String message) {
        // The candidate's answer text is logged in full on every call.
        LOGGER.info("interviewChat: interviewId={}, seq={}, message={}", interviewIdStr, seq, message);
        // 参数校验
        Map<String, Object> result = paramValidate(interviewIdStr, seq);
        // Each validator returns an empty map on success, so any key in the map means failure and
        // the map itself is the response.
        if (HRMapUtils.isNotEmpty(result)) {
            // 校验不通过，直接返回
            return result;
        }
        // Safe to parse here because paramValidate already rejected blank and non-digit ids.
        long interviewId = Long.parseLong(interviewIdStr);

        // 校验登录token是否有效
        result = loginValidate(interviewId);
        // Login is checked after the id is known to exist, so an unknown id gets 301 rather than
        // 302.
        if (HRMapUtils.isNotEmpty(result)) {
            // 校验不通过，直接返回
            return result;
        }
        // Fixed keywords select the control actions; every other seq, including "start", numbers
        // such as "2" and follow-up forms such as "2-1", is treated as an answer to the current
        // question. The seq "end" is handed out by getNestQuestionResult with the last main
        // question, so the answer to that question arrives here and is stored by endInterview.
        switch (seq) {
            // 验证面试状态
            case "checkStatus" :
                result = checkInterviewStatus(interviewId);
                break;
            // 心跳请求
            case "ping":
                result = ping(interviewId);
                break;
            // 重连/新连面试
            case "beforeStart":
                // An interview whose status is the abnormal-interruption code resumes from its
                // existing control record; any other status, or a missing interview, starts fresh
                // and creates a new control record.
                if (isReconnectInterview(interviewId)) {
                    result = reconnectInterview(interviewId);
                } else {
                    result = startInterview(interviewId);
                }
                break;
            // 结束面试
            case "end" :
                // message is the answer to the last main question, which endInterview stores
                // before closing the interview.
                result = endInterview(interviewId, message);
                break;
            // 面试中止
            case "break" :
                result = breakInterview(interviewId);
                break;
            // 面试中断
            case "interrupt" :
                result = interruptInterview(interviewId);
                break;
            // 面试过程会话
            default:
                // 面试中提问
                result = processInterview(interviewId, seq, message);
                break;
        }
        // Only successful question or lifecycle responses carry "seq", so error maps, status
        // checks and pings do not touch the control record's modify time here (ping updates it
        // itself).
        if (result != null && result.containsKey("seq")) {
            InterviewControlService controlService = new InterviewControlService();
            controlService.updateInterviewControlModifyTime(interviewId);
        }
        return result;
    }

    private Map<String, Object> checkInterviewStatus(long interviewId) {
        Map<String, Object> result = new HashMap<>(16);
        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);
        String interviewStatus = null;
        // A missing interview and an expired one are reported the same way, with code 303.
        if (interview != null) {
            interviewStatus = interview.getString("interviewstatus");
        }
        // 校验面试状态
        if (interview == null || HRStringUtils.equals(interviewStatus, InterviewStatusEnum.EXPIRED.getCode())) {
            // On success the map stays empty, which interviewChat returns unchanged to the client.
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
        }
        return result;
    }

    private Map<String, Object> ping(long interviewId) {
        // 更新面试控制表的修改时间
        InterviewControlService controlService = new InterviewControlService();
        // Touching the modify time on every heartbeat keeps the control record marked as recently
        // active.
        controlService.updateInterviewControlModifyTime(interviewId);
        Map<String, Object> result = new HashMap<>(16);
        // 延长超时控制的定时任务
        InterviewTimeoutCheckService timeoutCheckService = new InterviewTimeoutCheckService();
        // Registers the timeout check again on each ping, so the check keeps moving forward while
        // the client stays connected.
        timeoutCheckService.addTaskCheckForTimeout(interviewId);

        result.put("interviewId", interviewId);
        // Fixed "1" acknowledges the heartbeat; there is no "seq" key, so interviewChat skips its
        // own modify-time update.
        result.put("status", "1");

        return result;
    }

    /**
     * 用户登录校验有效性
     *
     * @param interviewId 面试ID
     * @return Map<String, Object>
     */
    private Map<String, Object> loginValidate(long interviewId) {
        Map<String, Object> result = new HashMap<>(16);
        InterviewManageService service = new InterviewManageService();
        // Failure is reported as code 302 with a localized message; success leaves the map empty.
        boolean login = service.checkCandidateLoginByInterviewId(interviewId);
        if (!login) {
            result.put("code", CODE_302);
            String msg = ResManager.loadKDString("登录已过期。",
                    "AIRecruitInterviewService_5", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
        }
        return result;
    }

    /**
     * 用户登录校验参数有效性
     *
     * @param interviewIdStr 面试ID
     * @param seq            问题序号
     * @return Map<String, Object>
     */
    private Map<String, Object> paramValidate(String interviewIdStr, String seq) {
        Map<String, Object> result = new HashMap<>(16);
        // Both values are required; blank means null, empty or whitespace only, and all three give
        // code 301.
        if (HRStringUtils.isBlank(interviewIdStr) || HRStringUtils.isBlank(seq)) {
            LOGGER.warn("interviewChat: interviewId or seq is empty");
            result.put("msg", "interviewId or seq is empty");
            result.put("code", CODE_301);
            return result;
        }

        // isNumeric accepts only digit characters, so "-5" and "1.0" are rejected with 301 before
        // any parsing.
        if (!StringUtils.isNumeric(interviewIdStr)) {
            LOGGER.warn("interviewChat: interviewId is not numeric");
            result.put("msg", "interviewId error");
            result.put("code", CODE_301);
            return result;
        }
        long interviewId = Long.parseLong(interviewIdStr);
        InterviewManageService manageService = new InterviewManageService();
        // Existence is checked here so that later steps can assume the interview record is present
        // when the call arrives.
        DynamicObject interview = manageService.queryInterview(interviewId);
        if (interview == null) {
            result.put("msg", "interviewId not found");
            result.put("code", CODE_301);
            return result;
        }

        return result;
    }

    /**
     * 是否需要重连面试
     *
     * @param interviewId 面试ID
     * @return boolean
     */
    private boolean isReconnectInterview(long interviewId) {
        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);
        if (interview == null) {
            return false;
        }
        // Only the status field decides between reconnect and a fresh start; control records are
        // not consulted.
        String interviewStatus = interview.getString("interviewstatus");
        // 面试状态为：面试异常
        return HRStringUtils.equals(interviewStatus, InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode());
    }

    /**
     * 重连面试
     *
     * @param interviewId 面试ID
     */
    public Map<String, Object> reconnectInterview(long interviewId) {
        LOGGER.info("reconnectInterview: interviewId={}", interviewId);
        Map<String, Object> result = new HashMap<>(16);
        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);
        // Reconnect repeats the existence check, because reconnectInterview is public and may be
        // called without interviewChat.
        if (interview == null) {
            // 面试已过期，直接报错
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
            return result;
        }

        InterviewControlService controlService = new InterviewControlService();
        // The latest control record supplies the seq the candidate was on when the connection
        // dropped.
        DynamicObject interviewControl = controlService.getInterviewControl(interviewId);

        // 获取最后一次面试控制记录的问题序号
        String questionSeq = interviewControl.getString("questionseq");
        // A seq containing "-" means the candidate was inside a follow-up round such as "3-2"; on
        // reconnect that round is dropped and the flow moves to the next main question, which also
        // advances the used count.
        if (questionSeq.contains("-")) {
            // 重连面试为追问环节的问题
            long preQuestionId = interviewControl.getLong("prequestion.id");

            // 结束追问环节，返回主面试环节下一个问题
            result = getNestQuestionResult(interviewId, preQuestionId, interviewControl);

        } else {
            // 重连面试为其他环节的问题，直接获取下一个问题
            DynamicObject nextQuestion = getNextQuestion(interviewId);
            // For a main-question seq, no new question record is made and the control record is
            // left as it was, so the candidate gets the next open question with the same seq
            // again.
            if (nextQuestion == null) {
                LOGGER.warn("processInterview: get next question fail,interviewId={}", interviewId);
                result.put("msg", "Interview question not found");
                result.put("code", CODE_304);
            } else {
                String question = nextQuestion.getString("question");
                result.put("question", question);
                // Echoing the stored seq keeps the client's next answer matching the control
                // record, so processInterview accepts it.
                result.put("seq", questionSeq);
                result.put("interviewId", interviewId);
            }
        }
        // Only a successful resume puts the interview back into status "20"; any error map leaves
        // the status as it was.
        if (!result.containsKey("code")) {
            // 更新面试表中面试状态为，面试中
            InterviewManageService interviewService = new InterviewManageService();
            // Same in-progress status that startInterview sets.
            interviewService.updateInterviewStatus(interviewId, "20");
            LOGGER.info("update interview status , interviewId={}", interviewId);
        }

        return result;
    }

    /**
     * 开始面试
     *
     * @param interviewId 面试ID
     * @return Map<String, Object>
     */
    public Map<String, Object> startInterview(Long interviewId) {
        LOGGER.info("startInterview: interviewId={}", interviewId);
        Map<String, Object> result = new HashMap<>(16);
        // 获取问题总数
        int questionCount = getQuestionCount(interviewId);
        // 获取第一个问题
        DynamicObject preQuestion = getNextQuestion(interviewId);
        InterviewControlService controlService = new InterviewControlService();
        // The total is read before the first question, so a control record can still be created
        // with the count when no question is found.
        if (preQuestion == null) {
            LOGGER.warn("startInterview: get preQuestion fail,interviewId={}", interviewId);
            String exceptionInfo = "get question fail";
            Date startTime = new Date();
            // Even on failure a control record is created, with zero question and record ids and
            // the exception text, so the failed start is recorded and later end, break or
            // interrupt calls find a control record.
            controlService.newInterviewControl(interviewId, 0L, 0L, questionCount, exceptionInfo, startTime);
            result.put("msg", "Interview question not found");
            result.put("code", CODE_304);
            return result;
        }

        // The first question's own questionseq value becomes the seq stored on its question
        // record, while the client is sent the literal seq "start" ("end" when it is the only
        // question).
        long preQuestionId = preQuestion.getLong("id");
        String question = preQuestion.getString("question");
        int preQuestionSeq = preQuestion.getInt("questionseq");
        // 创建问题记录
        long questionRecordId = initQuestionRecord(interviewId, preQuestionId, question, QUESTION_TYPE_MAIN, String.valueOf(preQuestionSeq));

        // 创建面试控制记录
        Date startTime = new Date();
        // Creates the control record that later calls read through getInterviewControl; it points
        // at the first question and its new question record.
        controlService.newInterviewControl(interviewId, preQuestionId, questionRecordId, questionCount, "", startTime);

        // 更新面试表中面试状态为，面试中
        InterviewManageService interviewService = new InterviewManageService();
        // Status "20" is the in-progress state; the same value is set on reconnect.
        interviewService.updateInterviewStatus(interviewId, "20");

        // 更新面试表的面试开始时间
        updateInterviewTime(interviewId, "start", startTime);
        LOGGER.info("startInterview: new interview control success,interviewId={},preQuestionId={},questionRecordId={},question={}", interviewId, preQuestionId, questionRecordId, question);
        result.put("question", question);
        // "start" is never eligible for a follow-up (see isNeedAppendQuestion), so the first
        // answer always moves straight to the next main question.
        result.put("seq", questionCount == 1 ? "end" : "start");
        result.put("interviewId", interviewId);

        return result;
    }

    /**
     * 结束面试
     *
     * @param interviewId 面试ID
     * @param message     候选人回答内容
     * @return 返回结果
     */
    public Map<String, Object> endInterview(Long interviewId, String message) {
        LOGGER.info("endInterview: interviewId={}", interviewId);
        Map<String, Object> result = new HashMap<>(16);
        InterviewControlService controlService = new InterviewControlService();
        // Without a control record the interview was never started, and the client gets 303.
        DynamicObject interviewControl = controlService.getInterviewControl(interviewId);
        if (interviewControl == null) {
            LOGGER.warn("endInterview: get interview control fail,interviewId={}", interviewId);
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
            return result;
        }
        // 检查最后一次面试控制，是否为面试结束
        String questionStatus = interviewControl.getString("interviewstatus");
        // Control status "20" marks a closed interview; this branch returns only a message with no
        // code and no seq, so nothing is written.
        if (questionStatus.equals("20")) {
            // 面试已结束
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
            return result;
        }
        // 更新面试问答记录
        Long questionRecordId = interviewControl.getLong("currentques.id");
        // The final answer is attached to the question record the control record currently points
        // at, which is the last main question's record.
        writeAnswerRecord(questionRecordId, message);

        // 更新面试问题状态
        Long preQuestionId = interviewControl.getLong("prequestion.id");
        // Marks the last main question as answered, just as getNestQuestionResult does for the
        // others.
        updateQuestionStatus(preQuestionId, "20");

        // 更新面试控制记录状态为已结束
        Date endTime = new Date();
        // Closes the control record; after this, end, break and interrupt all stop at the status
        // "20" check.
        controlService.updateInterviewControlStatus(interviewId, "20", "", endTime);
        // 更新面试表中面试状态为已完成面试
        completeInterview(interviewId);

        // 更新面试表的面试结束时间
        updateInterviewTime(interviewId, "end", endTime);
        // 生成AI报告
        generateInterviewReport(interviewId);

        // 关闭超时控制
        InterviewTimeoutCheckService checkService = new InterviewTimeoutCheckService();
        // The timeout task is removed last, after the report request, because the interview is
        // already complete at this point.
        checkService.removeTask(interviewId);

        LOGGER.info("endInterview: update interview control success,interviewId={}", interviewId);
        result.put("question", "");
        // "confirmEnd" with an empty question tells the client no further question follows.
        result.put("seq", "confirmEnd");
        result.put("interviewId", interviewId);
        return result;
    }

    /**
     * 面试中开展问答
     *
     * @param interviewId 面试ID
     * @param seq         问题序号
     * @param message     面试问题回答
     * @return 返回结果
     */
    public Map<String, Object> processInterview(Long interviewId, String seq, String message) {
        LOGGER.info("processInterview: interviewId={},seq={}", interviewId, seq);
        Map<String, Object> result = new HashMap<>(16);
        InterviewControlService controlService = new InterviewControlService();
        // Answer calls need a started interview; without a control record the reply uses the
        // "error" key rather than "code".
        DynamicObject interviewControl = controlService.getInterviewControl(interviewId);
        if (interviewControl == null) {
            // These validation failures carry neither "code" nor "seq", so callers must check the
            // "error" key and the modify time is not updated.
            result.put("error", "interviewControl not found");
            return result;
        }
        // 检查最后一次面试控制，是否为面试开始
        String interviewStatus = interviewControl.getString("interviewstatus");
        // Control status "10" is the only state that accepts answers; status "20" is closed, and
        // interruptInterview leaves the status at "10".
        if (!"10".equals(interviewStatus)) {
            result.put("error", "interview not start");
            return result;
        }

        // 检查序号是否为最后一次面试控制的序号
        String questionSeq = interviewControl.getString("questionseq");
        // The client must echo the seq it last received; a stale or repeated seq is rejected, so
        // an answer cannot be written twice to a record that has already moved on.
        if (!questionSeq.equals(seq)) {
            result.put("error", "questionSeq not match");
            return result;
        }

        // 更新问题记录
        Long questionRecordId = interviewControl.getLong("currentques.id");
        // 候选人无作答，补全为固定文案
        if (HRStringUtils.isBlank(message)) {
            // A blank answer is stored as a fixed localized placeholder, so every question record
            // gets an answer and GPT sees text instead of an empty value.
            message = ResManager.loadKDString("（候选人无面试作答）",
                    "AIInterviewControlService_1", "tsc-recru-business", new Object[0]);
        }
        // The answer is written before the follow-up decision, so getAppendQuestion sends this
        // answer to GPT along with the earlier ones.
        writeAnswerRecord(questionRecordId, message);

        Long preQuestionId = interviewControl.getLong("preQuestion.id");
        // 获取追问结果
        result = getAppendQuestionResult(interviewId, preQuestionId, questionSeq);
        // An empty map from getAppendQuestionResult means no follow-up was produced; any other map
        // is the follow-up response and is returned without advancing the main question.
        if (!result.isEmpty()) {
            return result;
        }

        // 无追问时，返回主面试环节下一个问题
        return getNestQuestionResult(interviewId, preQuestionId, interviewControl);
    }


    /**
     *  面试中止
     * @param interviewId 面试ID
     * @return 返回结果
     */
    public Map<String, Object> breakInterview(long interviewId) {
        LOGGER.info("breakInterview: interviewId={}", interviewId);
        Map<String, Object> result = new HashMap<>(16);
        // 校验面试状态是否未结束，若还在面试环节中则正常进行面试中止流程，否则直接提示面试结束
        InterviewControlService controlService = new InterviewControlService();
        DynamicObject interviewControl = controlService.getInterviewControl(interviewId);
        if (interviewControl == null) {
            LOGGER.warn("breakInterview: get interview control fail,interviewId={}", interviewId);
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
            return result;
        }
        // 检查最后一次面试控制，是否为面试结束
        String questionStatus = interviewControl.getString("interviewstatus");
        if (questionStatus.equals("20")) {
            // 面试已结束
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
            return result;
        }
        // 更新面试记录
        InterviewManageService interviewService = new InterviewManageService();
        // Status "50" is the stopped state set only by this method; its boolean result is only
        // logged, and the steps below run even if the update fails.
        boolean isSuccess = interviewService.updateInterviewStatus(interviewId, "50");
        // The interview result is set to "30" here; endInterview instead sets it through the
        // pending-evaluation enum value.
        interviewService.updateInterviewResult(interviewId, "30");
        LOGGER.info("breakInterview: update interview status={}, interviewId={}", isSuccess, interviewId);
        // 更新面试控制记录
        Date endTime = new Date();

        // Closing the control record with status "20" stops any further answers, reconnect resumes
        // or a second break.
        controlService.updateInterviewControlStatus(interviewId, "20", "interview break", endTime);
        // 关闭超时控制
        InterviewTimeoutCheckService checkService = new InterviewTimeoutCheckService();
        // A stopped interview will not resume, so its timeout check is removed.
        checkService.removeTask(interviewId);

        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);
        if (interview != null) {
            Date deadline = interview.getDate("interviewdeadline");
            Date now = new Date();
            // The result message for the session is sent only if the interview deadline has
            // already passed when the stop happens.
            if ( now.after(deadline)) {
                String sessionId = interview.getString("sessionid");
                MessageCenterApp messageCenterService = new MessageCenterApp();
                messageCenterService.genInterViewResultMsg(Collections.singleton(sessionId));
                LOGGER.info("AIInterviewReportService.breakInterview: genInterViewResultMsg invoke", interviewId, sessionId);
            }
        }

        LOGGER.info("breakInterview: update interview control success,interviewId={}", interviewId);
        result.put("question", "");
        result.put("seq", "break");
        result.put("interviewId", interviewId);
        return result;
    }

    /**
     * 面试中断
     * @param interviewId 面试ID
     * @return 返回结果
     */
    public Map<String, Object> interruptInterview(long interviewId) {
        LOGGER.info("interruptInterview: interviewId={}", interviewId);
        Map<String, Object> result = new HashMap<>(16);
        // 校验面试状态是否未结束，若还在面试环节中则正常进行面试中断逻辑，否则直接提示面试结束
        InterviewControlService controlService = new InterviewControlService();
        DynamicObject interviewControl = controlService.getInterviewControl(interviewId);
        if (interviewControl == null) {
            LOGGER.warn("interruptInterview: get interview control fail,interviewId={}", interviewId);
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
            return result;
        }
        // 检查最后一次面试控制，是否为面试结束
        String questionStatus = interviewControl.getString("interviewstatus");
        if (questionStatus.equals("20")) {
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已过期。",
                    "AIInterviewControlService_2", "tsc-recru-business", new Object[0]);
            result.put("msg", msg);
            return result;
        }
        // 更新面试状态 面试中断
        InterviewManageService interviewService = new InterviewManageService();
        // Status "60" marks the interview as interrupted; like breakInterview, the boolean result
        // is only logged.
        boolean isSuccess = interviewService.updateInterviewStatus(interviewId, "60");
        LOGGER.info("interruptInterview: update interview status={}, interviewId={}", isSuccess, interviewId);
        // 更新面试控制记录， 中断状态
        Date endTime = new Date();
        // Unlike breakInterview, the control record stays at status "10" with an end time and
        // note, so the processInterview status check still passes and the timeout task is left in
        // place.
        controlService.updateInterviewControlStatus(interviewId, "10", "interview interrupt", endTime);

        InterviewManageService manageService = new InterviewManageService();
        DynamicObject interview = manageService.queryInterview(interviewId);
        if (interview != null) {
            Date deadline = interview.getDate("interviewdeadline");
            Date now = new Date();
            // Same deadline rule as breakInterview: the result message goes out only once the
            // deadline has passed.
            if (now.after(deadline)) {
                MessageCenterApp messageCenterService = new MessageCenterApp();
                String sessionId = interview.getString("sessionid");
                messageCenterService.genInterViewResultMsg(Collections.singleton(sessionId));
                LOGGER.info("AIInterviewReportService.breakInterview: genInterViewResultMsg invoke", interviewId, sessionId);
            }
        }
        LOGGER.info("interruptInterview: update interview control success,interviewId={}", interviewId);
        result.put("question", "");
        // "interrupt" with an empty question tells the client the session was paused, not
        // completed.
        result.put("seq", "interrupt");
        result.put("interviewId", interviewId);
        return result;
    }

    /**
     * 获取主面试环节下一个问题
     *
     * @param interviewId       面试ID
     * @param preQuestionId     问题ID
     * @param interviewControl  面试控制
     * @return 返回结果
     */
    private Map<String, Object> getNestQuestionResult(Long interviewId, Long preQuestionId, DynamicObject interviewControl) {
        Map<String, Object> result = new HashMap<>(16);
        // 更新面试问题状态
        updateQuestionStatus(preQuestionId, "20");

        // 计算面试控制记录的新序号
        int usedQuesCount = interviewControl.getInt("usedquescount");
        // The new seq is the used count before this answer, so seqs run "start", "1", "2" and so
        // on. Example: usedquescount 2 and questotal 4 give seq "2"; usedquescount 3 and questotal
        // 4 give currentQuestionNum 4, so the seq becomes "end".
        String newSeq = String.valueOf(usedQuesCount);
        int quesTotal = interviewControl.getInt("questotal");
        int currentQuestionNum = usedQuesCount + 1;
        // An exact match is needed; a total of 0 or 1 never reaches this branch, since
        // usedquescount + 1 is at least 1 and is compared for equality only.
        if (currentQuestionNum == quesTotal) {
            // 下一个问题为最后一个主问题
            newSeq = "end";
        }
        // 主问题已回答一个，则已用问题数+1
        usedQuesCount += 1;

        // 获取下一个问题
        DynamicObject nextQuestion = getNextQuestion(interviewId);
        InterviewControlService controlService = new InterviewControlService();
        if (nextQuestion == null) {
            LOGGER.warn("processInterview: get next question fail,interviewId={}", interviewId);
            String exceptionInfo = "get next question fail";
            result.put("msg", "Interview question not found");
            result.put("code", CODE_304);
            // A missing next question still advances the used count and stores the seq with zero
            // ids, so the control record reflects the failure and the client gets code 304.
            controlService.updateInterviewControlMainQuestion(interviewId, 0L, 0L, newSeq, usedQuesCount, exceptionInfo);
            return result;
        }

        int nextQuestionSeq = nextQuestion.getInt("questionseq");
        long nextQuestionId = nextQuestion.getLong("id");
        String question = nextQuestion.getString("question");
        // 创建问题记录
        long newQuestionRecordId = initQuestionRecord(interviewId, nextQuestionId, question, QUESTION_TYPE_MAIN, String.valueOf(nextQuestionSeq));
        // 更新面试的当前题号和问题记录
        controlService.updateInterviewControlMainQuestion(interviewId, nextQuestionId, newQuestionRecordId, newSeq, usedQuesCount, "");

        // The returned question is the next main question; its record was just created so the next
        // answer has a record to be written to.
        result.put("question", question);
        // The client must send this seq back with its answer; "end" sends that answer to
        // endInterview.
        result.put("seq", newSeq);
        result.put("interviewId", interviewId);

        return result;
    }

    /**
     * 获取追问结果，无需追问时返回空结果
     *
     * @param interviewId    面试ID
     * @param preQuestionId  问题ID
     * @param questionSeq    问题序号
     * @return 返回结果
     */
    private Map<String, Object> getAppendQuestionResult(Long interviewId, Long preQuestionId, String questionSeq) {
        Map<String, Object> result = new HashMap<>(16);
        String exceptionInfo = "";
        // The follow-up decision depends only on the seq text; GPT is called only when a follow-up
        // is still allowed.
        boolean needAppendQuestion = isNeedAppendQuestion(questionSeq);
        if (needAppendQuestion) {
            // 追问
            String appendQuestion = getAppendQuestion(interviewId, preQuestionId);
            if (HRStringUtils.isNotEmpty(appendQuestion)) {
                long newQuestionRecordId = initQuestionRecord(interviewId, preQuestionId, appendQuestion, QUESTION_TYPE_APPEND, questionSeq);
                // A failed insert returns 0; the follow-up is still sent and the seq advanced, but
                // the failure text is stored on the control record.
                if (newQuestionRecordId == 0) {
                    LOGGER.warn("processInterview: insert probe record fail,interviewId={}", interviewId);
                    exceptionInfo = "write probe record fail";
                }
                String newSeq = "";
                // Follow-up seqs take the form main-count: "2" becomes "2-1", and "2-1" becomes
                // "2-2".
                if (questionSeq.contains("-")) {
                    String[] seqs = questionSeq.split("-");
                    newSeq = seqs[0] + "-" + (Integer.parseInt(seqs[1]) + 1);
                } else {
                    // First follow-up for this main question.
                    newSeq = questionSeq + "-1";
                }
                InterviewControlService controlService = new InterviewControlService();
                // Points the control record at the follow-up's question record, so the next answer
                // is written there; the main question stays current, so the next call to
                // getNestQuestionResult still marks it answered.
                controlService.updateInterviewControlAppendQuestion(interviewId, newQuestionRecordId, newSeq, exceptionInfo);
                result.put("question", appendQuestion);
                result.put("seq", newSeq);
                return result;
            }
        }
        return result;
    }

    /**
     * 获取追问问题
     *
     * @param interviewId   面试ID
     * @param preQuestionId 问题ID
     * @return 追问问题
     */
    private String getAppendQuestion(Long interviewId, Long preQuestionId) {
        // The GPT process id comes from configuration and is parsed as a long below.
        String processId = PjConfigService.getValueByConfig("aiRecruitProcessId");

        // 获取对应问题的所有问答结果
        DynamicObject[] questionRecords = getQuestionRecord(interviewId, preQuestionId);
        // 将问答记录转换为List<Map<String, String>>
        List<Map<String, String>> questionRecordList = new ArrayList<>(10);
        // Builds the history of questions and answers for this main question; the "answer_tag"
        // field is sent as the answer.
        for (DynamicObject record : questionRecords) {
            Map<String, String> map = new HashMap<>(16);
            map.put("question", record.getString("question"));
            map.put("answer", record.getString("answer_tag"));
            questionRecordList.add(map);
        }
        // 获取面试对应的JD
        InterviewManageApp interviewService = new InterviewManageApp();
        long mapCandidateId = interviewService.getMapCandidateIdById(interviewId);
        // A zero candidate mapping is only logged; the position description is still looked up
        // with 0 and the GPT call goes ahead.
        if (mapCandidateId == 0) {
            LOGGER.warn("processInterview: get mapCandidateId fail,interviewId={}", interviewId);
        }
        PositionApp positionApp = new PositionApp();
        String positionDes = positionApp.getPositionDes(mapCandidateId);
        Map<String, String> map = new HashMap<>(16);
        map.put("jd", positionDes);

        //调用GPT获取追问
        Map<String, Object> gptResult = new AIProcessService().syncCallGPTProcess(Long.parseLong(processId), questionRecordList.toString(), map);
        // The history is passed as List.toString, which renders as "[{question=..., answer=...}]",
        // with the position description under the "jd" key.
        LOGGER.info("processInterview: call gpt process result={}", SerializationUtils.toJsonString(gptResult));
        Map<String, String> data = (Map<String, String>) gptResult.get("data");

        String errCode = (String) gptResult.get("errCode");
        // Only errCode "0" counts as success, and then the "probe" entry of the data map is the
        // follow-up text; any other code gives an empty string, which means no follow-up.
        if ("0".equals(errCode)) {
            return data.get("probe");
        }
        return "";
    }

    /**
     * 是否需要追问
     *
     * @param questionSeq 问题编号
     * @return 是否需要追问
     */
    private boolean isNeedAppendQuestion(String questionSeq) {
        // "start", "end" and an empty seq never get a follow-up: the first answer always moves on,
        // and the last one is handled by endInterview.
        if (!HRStringUtils.isEmpty(questionSeq) && !HRStringUtils.equals(questionSeq, "start") && !HRStringUtils.equals(questionSeq, "end")) {
            // A plain main-question seq such as "2" always allows the first follow-up.
            if (questionSeq.contains("-")) {
                String[] seqs = questionSeq.split("-");
                int num = Integer.parseInt(seqs[1]);
                // The count after "-" is the number of follow-ups already asked; "2-3" stops, so
                // each main question gets at most three follow-ups.
                if (num >= 3) {
                    // 已进行3次追问，不再追问
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 获取问题总数
     *
     * @param interviewId 面试ID
     * @return 问题总数
     */
    private int getQuestionCount(Long interviewId) {
        InterviewManageService interviewService = new InterviewManageService();
        DynamicObject[] preQuestionInfo = interviewService.getPreQuestionInfo(interviewId);
        LOGGER.info("getQuestionCount# ={}, question count = {}", interviewId, preQuestionInfo.length);
        // The total is the number of preset questions for the interview; it is stored on the
        // control record as questotal and decides when the "end" seq is given out.
        return preQuestionInfo.length;
    }

    /**
     * 获取下一个问题
     *
     * @param interviewId 面试ID
     * @return DynamicObject 下一个问题
     */
    public DynamicObject getNextQuestion(Long interviewId) {
        InterviewManageService interviewService = new InterviewManageService();
        // Returns null when no question is left, and every caller turns that into code 304.
        DynamicObject nextQuestion = interviewService.getNextQuestion(interviewId);
        if (nextQuestion == null) {
            LOGGER.warn("getNextQuestion# ={}, question is null", interviewId);
        } else {
            LOGGER.info("getNextQuestion# ={}, question = {}", interviewId, nextQuestion.getString("question"));
        }
        return nextQuestion;
    }

    /**
     * 初始化问题记录
     * @param interviewId       面试ID
     * @param preQuestionId     问题ID
     * @param question          问题
     * @param type              问题类型
     * @param seq               问题序号
     * @return questionRecordId 问题记录ID
     */
    private long initQuestionRecord(Long interviewId, Long preQuestionId, String question, String type, String seq) {
        InterviewManageService interviewService = new InterviewManageService();
        // The seq passed here is stored on the record: the question's own questionseq for main
        // questions, and the control seq it was asked under for follow-ups.
        long recordId = interviewService.insertQuestion(interviewId, preQuestionId, question, type, seq);
        LOGGER.info("writeQuestionRecord# interviewId={},preQuestionId={},question={},type={},questionRecordId={},seq={}", interviewId, preQuestionId, question, type, recordId, seq);
        return recordId;
    }

    /**
     * 写入问答记录
     * @param questionRecordId 问题记录ID
     * @param answer            问题回答
     */
    private void writeAnswerRecord(Long questionRecordId, String answer) {
        InterviewManageService interviewService = new InterviewManageService();
        // The answer is attached to an existing question record; the returned id is only logged.
        long recordId = interviewService.insertAnswer(questionRecordId, answer);
        LOGGER.info("writeAnswerRecord# questionRecordId={},answer={},answerRecordId={}", questionRecordId, answer, recordId);
    }

    /**
     * 更新问题状态
     *
     * @param preQuestionId 问题ID
     * @param status        问题状态
     */
    private void updateQuestionStatus(Long preQuestionId, String status) {
        InterviewManageService interviewService = new InterviewManageService();
        // Status "20" is the only value passed in this class and marks a main question as
        // answered.
        boolean success = interviewService.updatePreQuestionStatus(preQuestionId, status);
        LOGGER.info("updateQuestionStatus# preQuestionId={},status={},isSuccess={}", preQuestionId, status, success);
    }

    /**
     * 获取问题记录
     *
     * @param interviewId 面试ID
     * @param preQuestionId 问题ID
     * @return DynamicObject      问题记录
     */
    private DynamicObject[] getQuestionRecord(Long interviewId, Long preQuestionId) {
        InterviewManageService interviewService = new InterviewManageService();
        // Records for both the main question and its follow-ups share preQuestionId, so this
        // returns the whole exchange for one main question.
        DynamicObject[] questionRecords = interviewService.getQuestionRecords(interviewId, preQuestionId);
        LOGGER.info("getQuestionRecord# interviewId={},preQuestionId={},questionRecords.len={}", interviewId, preQuestionId, questionRecords.length);
        return questionRecords;
    }

    /**
     * 完成面试
     *
     * @param interviewId 面试ID
     */
    private void completeInterview(Long interviewId) {
        // 更新面试表中面试状态为，已完成面试
        InterviewManageService interviewService = new InterviewManageService();
        // Status "30" is the completed state; the result and report status are set right after,
        // whether or not this update succeeded.
        boolean isSuccess = interviewService.updateInterviewStatus(interviewId, "30");
        LOGGER.info("completeInterview# interviewId={},isSuccess={}", interviewId, isSuccess);
        // The result is set to pending evaluation and the report status to pending before the
        // report is requested, so the pending state is in place when generation starts.
        interviewService.updateInterviewResult(interviewId, InterviewResultEnum.PENDING_EVALUATION.getCode());
        interviewService.updateInterviewReportStatus(interviewId, InterviewReportStatusEnum.PENDING.getCode());
    }

    /**
     * 更新面试时间
     *
     * @param interviewId 面试ID
     * @param type        时间类型  start, end
     * @param time        时间
     */
    private void updateInterviewTime(Long interviewId, String type, Date time) {
        InterviewManageService interviewService = new InterviewManageService();
        // type selects the field: "start" for the start time and "end" for the end time.
        boolean isSuccess = interviewService.updateInterviewTime(interviewId, type, time);
        LOGGER.info("updateInterviewTime# interviewId={},type={},time={},isSuccess={}", interviewId, type, time, isSuccess);
    }

    /**
     * 生成面试AI报告
     *
     * @param interviewId 面试ID
     */
    private void generateInterviewReport(Long interviewId) {
        InterviewReportApp reportService = new InterviewReportApp();
        // Generation is started asynchronously, so endInterview returns without waiting for the
        // report.
        reportService.asyncGenerateInterviewReport(interviewId);
        LOGGER.info("generateInterviewReport# interviewId={}", interviewId);
    }

}
