/*
 * Runs the AI interview conversation as a request-driven state machine. interviewChat validates
 * the interview id, then dispatches on the seq token to ping, start or reconnect, answer handling,
 * end, voluntary break or abnormal interrupt. Each answer turn reads the per-interview session
 * record, whose sessionstatus must be "10" and whose sessionseq must equal the incoming seq. It
 * then writes the answer and either asks an LLM-generated follow-up or moves to the next stored
 * question, passing the new seq back to the session so the client echoes it next time. Replies are
 * plain maps: question, seq and interviewId on success, msg and usually code on failure.
 */
package kd.tsc.recru.business.application.edu.interview;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.edu.job.JobApp;
import kd.tsc.recru.business.domain.edu.interview.InterviewQARecordService;
import kd.tsc.recru.business.domain.edu.interview.InterviewQuestionService;
import kd.tsc.recru.business.domain.edu.interview.InterviewService;
import kd.tsc.recru.business.domain.edu.interview.InterviewSessionService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRMapUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.enums.aiinterview.InterviewStatusEnum;
import kd.tsc.recru.common.enums.eduinterview.InterviewConfigTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 面试流程控制服务类
 *
 */
public class InterviewSessionApp {

    private final Log LOGGER = LogFactory.getLog(InterviewSessionApp.class);
    /**
     * Static, so report jobs from every interview that ends share this one named pool; work
     * submitted here keeps running after the request that submitted it has returned.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools
            .newCachedThreadPool("kd.tsc.recru.business.application.edu.interview.InterviewSessionApp", 4, 12);
    /**
     * Returned for a blank, non-numeric or unknown id, for a second start, and for a seq that does
     * not match the session once the 2-second window has passed.
     */
    private final static String CODE_301 = "301";
    private final static String CODE_302 = "302";
    /**
     * Returned when the session exists but is not in status "10" (break, interrupt, answer turns),
     * or when break or interrupt find no session.
     */
    private final static String CODE_303 = "303";
    /**
     * Returned when no question can be found for the position being asked.
     */
    private final static String CODE_304 = "304";
    /**
     * Returned when the interview or its session record is missing.
     */
    private final static String CODE_305 = "305";

    /**
     * AI面试过程中，handler接收聊天信息，在这执行面试主流程
     *
     * @param interviewIdParam 面试ID(String)
     * @param seq              问题序号
     * @param respParams       请求参数
     * @param voice            语音文件
     */
    public Map<String, Object> interviewChat(String interviewIdParam, String seq, Map<String, Object> respParams,
                                             OpenApiFile voice) {
        LOGGER.info("interviewChat: interviewId={}, seq={}", interviewIdParam, seq);
        // 参数校验
        Map<String, Object> result = paramValidate(interviewIdParam, seq);
        // paramValidate returns an empty map on success, so any entry means the request was
        // rejected before dispatch.
        if (HRMapUtils.isNotEmpty(result)) {
            return result;
        }
        // Parsing relies on paramValidate having already required a non-blank, all-digit id that
        // maps to an existing interview.
        long interviewId = Long.parseLong(interviewIdParam);
        // 根据seq分发
        switch (seq) {
            case "ping":
                result = ping(interviewId);
                break;
            // 开始面试
            case "beforeStart":
                // The same beforeStart token either resumes or starts. An interview whose stored
                // status is the abnormal-interruption code is resumed at its current question.
                // Anything else goes to startInterview, which refuses when a session already
                // exists.
                boolean isReconnect = isReconnectInterview(interviewId);
                if (isReconnect) {
                    result = reconnectInterview(interviewId);
                } else {
                    result = startInterview(interviewId);
                }
                break;
            // 结束面试
            case "end":
                result = endInterview(interviewId, respParams, voice);
                break;
            // 中断面试
            case "break":
                result = breakInterview(interviewId);
                break;
            // 异常中断面试
            case "interrupt":
                result = interruptInterview(interviewId);
                break;
            // 正常的进入面试回合
            default:
                // Any other token is taken as the seq of the question being answered, such as
                // "start", "2" or "2-1", and must match the stored sessionseq.
                result = interviewInProcess(interviewId, seq, respParams, voice);
                break;
        }
        InterviewSessionService sessionService = new InterviewSessionService();
        // 记录控制表修改时间
        if (result != null && result.containsKey("seq")) {
            // Only successful replies carry seq, so only they refresh the control modify time;
            // interviewInProcess compares against that time when deciding whether a seq mismatch
            // also gets an error code.
            sessionService.updateInterviewControlModifyTime(interviewId);
        }
        // 记录请求异常日志
        if (result != null && result.containsKey("msg")) {
            // Failure replies carry msg and are written to the session log with the interview's
            // current status, so rejected requests can be traced per interview.
            InterviewService interviewService = new InterviewService();
            DynamicObject interview = interviewService.queryInterview(interviewId);
            String interviewStatus = interview.getString("interviewstatus");
            sessionService.recordInterviewSessionLog(interviewId, seq, interviewStatus,
                    "error request:" + result.get("msg"));
        }
        return result;
    }

    /**
     * ping操作，返回正常连接状态
     *
     * @return 消息体
     */
    private Map<String, Object> ping(long interviewId) {
        InterviewSessionService service = new InterviewSessionService();
        // Refreshes the same control modify time that the seq-mismatch check in interviewInProcess
        // reads.
        service.updateInterviewControlModifyTime(interviewId);
        Map<String, Object> result = new HashMap<>(16);
        // 添加到定时任务中
        InterviewTimeoutCheckService timeoutCheckService = new InterviewTimeoutCheckService();
        // Every ping re-registers the interview with the timeout checker; the reply always reports
        // status "1" for the given id.
        timeoutCheckService.addTaskCheckForTimeout(interviewId);
        result.put("interviewId", interviewId);
        result.put("status", "1");
        return result;
    }

    /**
     * @param interviewIdParam 面试ID
     * @param seq              问题序号
     * @return 有error信息，则有异常
     */
    private Map<String, Object> paramValidate(String interviewIdParam, String seq) {
        // An empty map means success. Each failed check fills msg and CODE_301 and returns at
        // once, so only the first problem is reported.
        Map<String, Object> result = new HashMap<>(16);
        // 面试ID不能为空空
        if (HRStringUtils.isBlank(interviewIdParam) || HRStringUtils.isBlank(seq)) {
            LOGGER.warn("interviewChat: interviewId or seq is empty");
            result.put("msg", "interviewId or seq is empty");
            result.put("code", CODE_301);
            return result;
        }
        // 面试ID参数格式校验
        if (!StringUtils.isNumeric(interviewIdParam)) {
            LOGGER.warn("interviewChat: interviewId is not numeric");
            result.put("msg", "interviewId error");
            result.put("code", CODE_301);
            return result;
        }
        // 面试ID有效性校验
        long interviewId = Long.parseLong(interviewIdParam);
        InterviewService manageService = new InterviewService();
        DynamicObject interview = manageService.queryInterview(interviewId);
        // The database lookup confirms the id exists, which lets interviewChat dispatch without
        // checking the interview again.
        if (interview == null) {
            result.put("msg", "interviewId not found");
            result.put("code", CODE_301);
            return result;
        }
        return result;
    }

    /**
     * 是否重连面试判断
     *
     * @param interviewId 面试ID
     */
    private boolean isReconnectInterview(long interviewId) {
        InterviewService interviewService = new InterviewService();
        DynamicObject interview = interviewService.queryInterview(interviewId);
        // A missing interview counts as not reconnecting, so beforeStart falls through to
        // startInterview.
        if (interview == null) {
            return false;
        }
        String interviewStatus = interview.getString("interviewstatus");
        // Only the abnormal-interruption status triggers a reconnect; a voluntary break or a
        // completed interview does not.
        return HRStringUtils.equals(interviewStatus, InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode());
    }

    /**
     * 重连面试，返回当前问题
     *
     * @param interviewId 面试ID
     */
    public Map<String, Object> reconnectInterview(long interviewId) {
        LOGGER.info("reconnectInterview: interviewId={}", interviewId);
        // 返回参数
        Map<String, Object> result = new HashMap<>(16);
        InterviewService interviewService = new InterviewService();
        DynamicObject interview = interviewService.queryInterview(interviewId);
        if (interview == null) {
            result.put("code", CODE_305);
            String msg = ResManager.loadKDString("面试记录不存在。", "InterviewSessionApp_0", "tsc-recru-business");
            result.put("msg", msg);
            return result;
        }
        // 获取面试记录
        InterviewSessionService sessionService = new InterviewSessionService();
        DynamicObject interviewSession = sessionService.getInterviewSession(interviewId);
        // The session's questionindex names the main question to resume; any follow-up that was in
        // progress is abandoned.
        String questionIndex = interviewSession.getString("questionindex");
        // 获取问题记录
        InterviewQuestionService questionService = new InterviewQuestionService();
        // The question is looked up by interview and index before anything is cleared, so a
        // missing question leaves the stored data untouched.
        DynamicObject question = questionService.getQuestionByIndex(interviewId, questionIndex);
        if (question == null) {
            LOGGER.warn("reconnectInterview: question not found,interviewId={},questionIndex={}", interviewId,
                    questionIndex);
            result.put("code", CODE_304);
            result.put("msg", "Interview question not found");
            return result;
        }
        // 清除当前问题的所有回答记录
        cleanQuestionData(interviewId, questionIndex);
        // 更新面试控制表
        interviewSession.set("curquestion", question.getLong("id"));
        interviewSession.set("qarecord", new InterviewQARecordService().addInterviewQARecord(interviewId, question.getLong("id")));
        // Setting the follow-up sub-index to 0 puts the session back on the main question,
        // matching the plain index returned as seq.
        interviewSession.set("folquestionindex", 0);
        interviewSession.set("sessionseq", questionIndex);
        // 重置面试状态为进行中
        interviewSession.set("interviewstatus", InterviewStatusEnum.IN_PROGRESS.getCode());
        // 保存面试记录
        sessionService.saveInterviewSession(interviewSession);
        // 更新面试记录状态
        interviewService.updateInterviewStatus(interviewId, InterviewStatusEnum.IN_PROGRESS.getCode());
        // The reply repeats the main question text, and seq is the bare index such as "3", never a
        // follow-up form like "3-1".
        String questionText = question.getString("questiontext");
        result.put("question", questionText);
        result.put("seq", questionIndex);
        result.put("interviewId", interviewId);
        String desc = "reconnect interview, newSeq: " + questionIndex + ", questionText: " + questionText;
        // The log entry uses the lowercase token "beforestart" as its seq label, the same one
        // startInterview uses.
        sessionService.recordInterviewSessionLog(interviewId, "beforestart",
                InterviewStatusEnum.IN_PROGRESS.getCode(), desc);
        LOGGER.info("reconnectInterview: success, interviewId={},questionIndex={},questionId={}", interviewId,
                questionIndex, question.getLong("id"));
        return result;
    }

    /**
     * Passes the index and the fixed value "20" to deleteQuestionAndQARecord, which removes the
     * question and QA records stored under that index for this interview.
     */
    private void cleanQuestionData(long interviewId, String questionIndex) {
        InterviewQuestionService questionService = new InterviewQuestionService();
        // 根据面试ID和问题序号删除问题和问答记录
        questionService.deleteQuestionAndQARecord(interviewId, questionIndex, "20");
    }

    /**
     * 1.限制：(无面试流程控制记录)
     * 2.准备输出数据
     *
     * @param interviewId 面试id
     * @return 返回问题内容，下个问题序号，面试id
     */
    public Map<String, Object> startInterview(Long interviewId) {
        LOGGER.info("startInterview: interviewId={}", interviewId);
        // 返回参数
        Map<String, Object> result = new HashMap<>(16);
        // 若有面试流程控制记录，则不允许重新开始
        InterviewSessionService sessionService = new InterviewSessionService();
        DynamicObject interviewSession = sessionService.getInterviewSession(interviewId);
        // An existing control record means the interview was started before, so restarting is
        // refused. Resuming is reachable only through the abnormal-interruption status checked in
        // interviewChat.
        if (interviewSession != null) {
            LOGGER.warn("startInterview: interview has start,interviewId={}", interviewId);
            result.put("code", CODE_301);
            result.put("msg", "interview has been started, seq not match");
            return result;
        }
        // 准备输出的问题内容
        // 获取第一个问题id,问题内容和问题序号
        InterviewQuestionService questionService = new InterviewQuestionService();
        // 首次获取问题链，总问题数
        int questionCount = questionService.getQuestionCount(interviewId);
        LOGGER.info("getQuestionCount# ={}, question count = {}", interviewId, questionCount);
        // If no first question exists, nothing is created and the interview stays unstarted, so a
        // later beforeStart can try again.
        DynamicObject question = questionService.getFirstQuestion(interviewId);
        if (question == null) {
            LOGGER.warn("startInterview: get question fail,interviewId={}", interviewId);
            result.put("msg", "Interview question not found");
            result.put("code", CODE_304);
            return result;
        }
        String questionText = question.getString("questiontext");
        int questionIndex = question.getInt("questionindex");
        long questionId = question.getLong("id");
        // 初始化面试问答记录并获得问答记录id
        InterviewQARecordService qaRecordService = new InterviewQARecordService();
        // The QA record is created before the control record because newInterviewControl takes its
        // id as the record the first answer will be written into.
        long questionRecordId = qaRecordService.addInterviewQARecord(interviewId, questionId);
        // 新增面试控制记录
        Date startTime = new Date();
        // Total question count, the first question's index and the start time are stored with the
        // new control record that all later turns read.
        sessionService.newInterviewControl(interviewId, questionId, questionRecordId, questionCount, questionIndex, startTime);
        // 修改状态，开始面试
        InterviewService interviewService = new InterviewService();
        interviewService.setStartInterviewStatus(interviewId);
        LOGGER.info(
                "startInterview: new interview control success,interviewId={},questionId={},questionRecordId={},question={}",
                interviewId, questionId, questionRecordId, questionText);
        result.put("question", questionText);
        // The client is expected to send "start" back with its first answer; getNestQuestionResult
        // then turns that seq into "1".
        result.put("seq", "start");
        result.put("interviewId", interviewId);
        String desc = "addnew interview, newSeq: start, questionText: " + questionText;
        sessionService.recordInterviewSessionLog(interviewId, "beforestart",
                InterviewStatusEnum.IN_PROGRESS.getCode(), desc);
        return result;
    }

    /**
     * 限制：面试控制表状态为进行中，否则返回面试已结束
     * 对最后一个问题的答案保存
     * 就不需要 返回question  设置seq值为confirmEnd
     * 更新面试控制表
     *
     * @param interviewId  面试id
     * @param params 用于记录答案
     * @return 返回信息
     */
    public Map<String, Object> endInterview(Long interviewId, Map<String, Object> params, OpenApiFile voice) {
        LOGGER.info("endInterview: interviewId={}", interviewId);
        // 返回参数
        Map<String, Object> result = new HashMap<>(16);
        InterviewSessionService service = new InterviewSessionService();
        DynamicObject interviewSession = service.getInterviewSession(interviewId);
        // 有误认为无效面试ID
        if (interviewSession == null) {
            LOGGER.warn("endInterview: get interview session fail,interviewId={}", interviewId);
            result.put("code", CODE_305);
            result.put("msg", "interview not found");
            return result;
        }
        // 限制：面试控制表状态为已结束
        String sessionStatus = interviewSession.getString("sessionstatus");
        // Only a running session (status "10") can be ended. A repeated end gets a localized msg
        // but no code, so it is still logged as a failure by interviewChat.
        if (!"10".equals(sessionStatus)) {
            LOGGER.warn("endInterview: interview has end,interviewId={}", interviewId);
            // 重复结束
            String msg = ResManager.loadKDString("面试已结束。", "InterviewSessionApp_1", "tsc-recru-business");
            result.put("msg", msg);
            return result;
        }
        // 查询面试控制表获取_问答记录id
        Long questionRecordId = interviewSession.getLong("qarecord.id");
        // The last answer goes to the session's current question and QA record, which is a
        // follow-up question if the previous turn produced one.
        Long questionId = interviewSession.getLong("curquestion.id");
        // 对最后一个问题的答案保存
        writeAnswerRecord(questionId, questionRecordId, params, voice);
        // 更新结束状态
        service.updateInterviewSessionStatus(interviewId, "20");
        // 更新面试记录状态并启异步线程生成面试报告
        completeInterview(interviewId);
        // Report generation is started last, after the answer, the session status and the
        // interview status are written. It runs on THREAD_POOL, so this reply does not wait for
        // it.
        generateInterviewReport(interviewId);
        // 设置返回值
        LOGGER.info("endInterview: update interview control success,interviewId={}", interviewId);
        result.put("question", "");
        // confirmEnd tells the client the end was accepted, and the empty question means there is
        // no further prompt.
        result.put("seq", "confirmEnd");
        result.put("interviewId", interviewId);
        service.recordInterviewSessionLog(interviewId, "end",
                InterviewStatusEnum.COMPLETED.getCode(), "end interview");
        return result;
    }


    /**
     * 面试流程控制的主流程
     *
     * @param interviewId 面试id
     * @param seq   请求的seq
     * @param params  用于记录问答记录
     * @param voice   语音数据，用于保存语音答案
     * @return 返回消息体，包括问题、面试id、下一个seq
     */
    public Map<String, Object> interviewInProcess(Long interviewId, String seq, Map<String, Object> params,
                                                  OpenApiFile voice) {
        LOGGER.info("processInterview: interviewId={},seq={}", interviewId, seq);
        // 返回参数
        Map<String, Object> result = new HashMap<>(16);
        // 校验面试流程控制表是否有效
        InterviewSessionService sessionService = new InterviewSessionService();
        DynamicObject interviewSession = sessionService.getInterviewSession(interviewId);
        // 有误认为无效面试ID
        if (interviewSession == null) {
            LOGGER.warn("processInterview: get interview session fail,interviewId={}", interviewId);
            result.put("code", CODE_305);
            result.put("msg", "interviewControl not found");
            return result;
        }
        // 面试是否已在运行中
        String sessionStatus = interviewSession.getString("sessionstatus");
        // The status must be "10"; end and break move the session away from it, so late answers
        // after those are refused with CODE_303.
        if (!"10".equals(sessionStatus)) {
            LOGGER.warn("processInterview: interview not start,interviewId={}", interviewId);
            result.put("code", CODE_303);
            result.put("msg", "interview not start");
            return result;
        }
        // 请求seq需等于流程控制seq
        String sessionSeq = interviewSession.getString("sessionseq");
        // Duplicate or out-of-order requests are caught by comparing the incoming seq with the
        // stored sessionseq, and nothing is written in that case.
        if (!seq.equals(sessionSeq)) {
            // seq不一致代表时连续请求
            result.put("msg", "seq not match");
            LOGGER.warn("processInterview: seq not match,interviewId={},requestSeq={},sessionSeq={}", interviewId, seq,
                    sessionSeq);
            // modifytime 与当前时间差不小于2秒时才附带错误码
            long time = System.currentTimeMillis();
            long modifyTime = interviewSession.getDate("modifytime").getTime();
            // The 2000 ms window is measured from the session modify time. For example, a repeat
            // of the previous turn arriving 500 ms after the session advanced gets msg only, while
            // one arriving 2500 ms later also gets CODE_301.
            if (time - modifyTime >= 2000) {
                result.put("code", CODE_301);
            }
            return result;
        }
        // 写入面试表，问答记录表
        Long questionId = interviewSession.getLong("curquestion.id");
        Long qaRecordId = interviewSession.getLong("qarecord.id");
        // The answer is stored before the next step is chosen because the follow-up prompt reads
        // it back from the QA record.
        writeAnswerRecord(questionId, qaRecordId, params, voice);
        // 判断是否需要追问
        result = getProbeQuestionResult(interviewId, questionId, qaRecordId, seq);
        // A non-empty probe result ends the turn with a follow-up question. An empty map means no
        // follow-up was asked, so the turn advances to the next main question.
        if (!result.isEmpty()) {
            return result;
        }
        // 获取下一个问题
        return getNestQuestionResult(interviewId, seq);
    }

    /**
     * 主动中断面试
     *
     * @param interviewId 面试ID
     */
    public Map<String, Object> breakInterview(long interviewId) {
        LOGGER.info("breakInterview: interviewId={}", interviewId);
        // 返回参数
        Map<String, Object> result = new HashMap<>(16);
        // 根据面试ID获取面试会话记录
        InterviewSessionService sessionService = new InterviewSessionService();
        DynamicObject interviewSession = sessionService.getInterviewSession(interviewId);
        // 有误认为无效面试ID
        if (interviewSession == null) {
            LOGGER.warn("breakInterview: get interview session fail,interviewId={}", interviewId);
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已结束。", "InterviewSessionApp_1", "tsc-recru-business");
            result.put("msg", msg);
            return result;
        }
        // 校验是否已结束:如果结束返回错误
        String sessionStatus = interviewSession.getString("sessionstatus");
        if (!"10".equals(sessionStatus)) {
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已结束。", "InterviewSessionApp_1", "tsc-recru-business");
            result.put("msg", msg);
            return result;
        }
        // 更新面试记录状态
        InterviewService interviewService = new InterviewService();
        // A voluntary break sets the interview to active interruption with result "30", then moves
        // the session to "30". After that, later answers, end, break and interrupt are all
        // refused.
        boolean isSuccess = interviewService.updateInterviewStatus(interviewId,
                InterviewStatusEnum.ACTIVE_INTERRUPTION.getCode());
        interviewService.updateInterviewResult(interviewId, "30");
        LOGGER.info("breakInterview: update interview status={}, interviewId={}", isSuccess, interviewId);
        // 更新流程控制表状态、问题队列
        sessionService.updateInterviewSessionStatus(interviewId, "30");
        // The reply uses seq "break" and an empty question so the client stops asking.
        LOGGER.info("breakInterview: update interview control success,interviewId={}", interviewId);
        result.put("question", "");
        result.put("seq", "break");
        result.put("interviewId", interviewId);
        // 记录日志
        sessionService.recordInterviewSessionLog(interviewId, "break",
                InterviewStatusEnum.ACTIVE_INTERRUPTION.getCode(), "break interview");
        return result;
    }

    /**
     * 异常中断面试
     *
     * @param interviewId 面试ID
     */
    public Map<String, Object> interruptInterview(long interviewId) {
        LOGGER.info("interruptInterview: interviewId={}", interviewId);
        // 返回参数
        Map<String, Object> result = new HashMap<>(16);
        // 根据面试ID获取面试会话记录
        InterviewSessionService sessionService = new InterviewSessionService();
        DynamicObject interviewSession = sessionService.getInterviewSession(interviewId);
        // 有误认为无效面试ID
        if (interviewSession == null) {
            LOGGER.warn("interruptInterview: get interview control fail,interviewId={}", interviewId);
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已结束。", "InterviewSessionApp_1", "tsc-recru-business");
            result.put("msg", msg);
            return result;
        }
        // 校验是否已结束:如果结束返回错误
        String sessionStatus = interviewSession.getString("sessionstatus");
        if (!"10".equals(sessionStatus)) {
            result.put("code", CODE_303);
            String msg = ResManager.loadKDString("面试已结束。", "InterviewSessionApp_1", "tsc-recru-business");
            result.put("msg", msg);
            return result;
        }
        // 更新面试记录状态
        InterviewService interviewService = new InterviewService();
        // Only the interview status changes here; the session stays in "10". A following
        // beforeStart therefore sees the abnormal status and routes to reconnectInterview instead
        // of the refusing startInterview.
        boolean isSuccess = interviewService.updateInterviewStatus(interviewId,
                InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode());
        LOGGER.info("interruptInterview: update interview status={}, interviewId={}", isSuccess, interviewId);
        LOGGER.info("interruptInterview: update interview control success,interviewId={}", interviewId);
        result.put("question", "");
        result.put("seq", "interrupt");
        result.put("interviewId", interviewId);
        // 记录日志
        sessionService.recordInterviewSessionLog(interviewId, "interrupt",
                InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode(), "interrupt interview");
        return result;
    }

    /**
     * 获取下个问题，返回面试消息体
     * 更新面试控制表:
     * 当前主问题ID
     * 当前问题窗口序列
     * 问题窗口序列-追问子序列(0)
     * 问答记录ID
     *
     * @return 返回面试消息体
     */
    private Map<String, Object> getNestQuestionResult(Long interviewId, String sessionSeq) {
        Map<String, Object> result = new HashMap<>(16);
        // 获取下一个问题id，问题内容，问题序位
        InterviewQuestionService questionService = new InterviewQuestionService();
        // getNextQuestion returns the question under "question" and a boolean under
        // "isLastQuestion"; which question counts as next is decided there.
        Map<String, Object> nextQuestionResult = questionService.getNextQuestion(interviewId);
        DynamicObject nextQuestion = (DynamicObject) nextQuestionResult.get("question");
        // When no next question exists the session is left unchanged, so the client cannot advance
        // and gets CODE_304.
        if (nextQuestion == null) {
            LOGGER.warn("processInterview: get next question fail,interviewId={}", interviewId);
            result.put("msg", "Interview question not found");
            result.put("code", CODE_304);
            return result;
        }
        // 是否最后一个问题
        boolean isLastQuestion = (boolean) nextQuestionResult.get("isLastQuestion");
        // 新问题窗口序列（新seq）
        String newSeq;
        // The new seq advances the main index and drops any follow-up suffix: "start" gives "1",
        // "2" gives "3", and "2-1" gives "3".
        if ("start".equals(sessionSeq)) {
            newSeq = "1";
        } else {
            if (sessionSeq.contains("-")) {
                String[] seqs = sessionSeq.split("-");
                newSeq = String.valueOf(Integer.parseInt(seqs[0]) + 1);
            } else {
                newSeq = String.valueOf(Integer.parseInt(sessionSeq) + 1);
            }
        }
        // The last question gets seq "end", so the client's answer to it arrives as "end" and
        // interviewChat routes it to endInterview rather than back here.
        if (isLastQuestion) {
            newSeq = "end";
        }
        long questionId = nextQuestion.getLong("id");
        String question = nextQuestion.getString("questiontext");
        int questionIndex = nextQuestion.getInt("questionindex");
        // 初始化面试问答记录并获得问答记录id
        InterviewQARecordService recordService = new InterviewQARecordService();
        // Each new question gets its own QA record before the session points at it, so the next
        // answer has a record to be written into.
        long newQuestionRecordId = recordService.addInterviewQARecord(interviewId, questionId);
        // 更新流程控制表问题
        InterviewSessionService sessionService = new InterviewSessionService();
        // The new seq, the question's index and a follow-up sub-index of 0 are stored for the
        // fresh main question.
        sessionService.updateInterviewSessionQuestion(interviewId, questionId, newQuestionRecordId, newSeq,
                questionIndex, 0);
        result.put("question", question);
        result.put("seq", newSeq);
        result.put("interviewId", interviewId);
        // 记录日志
        String desc = "next question, newSeq: " + newSeq + ", questionText: " + question;
        // The log entry is keyed by the seq that was just answered, while the description carries
        // the new one.
        sessionService.recordInterviewSessionLog(interviewId, sessionSeq,
                InterviewStatusEnum.IN_PROGRESS.getCode(), desc);
        return result;
    }

    /**
     * 检查是否需要追问
     * 调用gpt生成追问问题
     * 获取消息体
     * 更新面试控制表
     *
     * @return 返回面试消息体
     */
    private Map<String, Object> getProbeQuestionResult(Long interviewId, Long questionId, Long qaRecordId, String sessionSeq) {
        Map<String, Object> result = new HashMap<>(16);
        // 检查是否需要追问
        boolean needProbeQuestion = isNeedProbeQuestion(sessionSeq);
        // At most one follow-up is asked per main question, because isNeedProbeQuestion refuses
        // "start", "end" and any seq whose suffix is already 1 or more.
        if (needProbeQuestion) {
            // 调用gpt生成追问问题
            String probeQuestion = getProbeQuestionFromPrompt(interviewId, questionId, qaRecordId);
            // 存在该追问问题
            if (HRStringUtils.isNotEmpty(probeQuestion)) {
                String newSeq = "";
                int questionIndex = 0;
                int folQuestionIndex = 0;
                if (sessionSeq.contains("-")) {
                    String[] seqs = sessionSeq.split("-");
                    folQuestionIndex = Integer.parseInt(seqs[1] + 1);
                    newSeq = seqs[0] + "-" + (folQuestionIndex);
                    questionIndex = Integer.parseInt(seqs[0]);
                } else {
                    // A plain seq such as "2" becomes "2-1", with question index 2 and follow-up
                    // index 1.
                    newSeq = sessionSeq + "-1";
                    questionIndex = Integer.parseInt(sessionSeq);
                    folQuestionIndex = 1;
                }
                // 添加新问题
                InterviewQuestionService questionService = new InterviewQuestionService();
                // The generated text is stored as a new question under the same main index. It
                // gets its own QA record before the session is pointed at it, so the follow-up
                // answer is recorded separately.
                long newQuestionId = questionService.addNewQuestion(interviewId, questionIndex, folQuestionIndex,
                        probeQuestion);
                // 初始化面试问答记录并获得问答记录id
                InterviewQARecordService recordService = new InterviewQARecordService();
                long newQuestionRecordId = recordService.addInterviewQARecord(interviewId, newQuestionId);
                // 更新流程控制表问题
                InterviewSessionService sessionService = new InterviewSessionService();
                sessionService.updateInterviewSessionQuestion(interviewId, newQuestionId, newQuestionRecordId, newSeq,
                        questionIndex, folQuestionIndex);
                // 返回结果
                result.put("question", probeQuestion);
                result.put("seq", newSeq);
                result.put("interviewId", interviewId);
                String desc = "probe question, newSeq: " + newSeq + ", questionText: " + probeQuestion;
                sessionService.recordInterviewSessionLog(interviewId, sessionSeq,
                        InterviewStatusEnum.IN_PROGRESS.getCode(), desc);
                LOGGER.info(
                        "processInterview: get probe question success,interviewId={},questionId={},question={},seq={}",
                        interviewId, questionId, probeQuestion, newSeq);
                return result;
            }
        }
        // Returns the empty map when no follow-up applies or the model declined or failed;
        // interviewInProcess reads that as a signal to move on.
        return result;
    }

    /**
     * 获取追问问题
     * 1. 获取应用prompt参数
     * 2. 获取 JD、面试配置、问题、答案
     * 3. 调用gpt获取追问
     *
     */
    private String getProbeQuestionFromPrompt(Long interviewId, Long questionId, Long qaRecordId) {
        // 获取应用prompt需要的参数
        long prompt = AIPromptService.getPromptId("eduInterviewProbePrompt");
        // 获取JD
        InterviewService interviewService = new InterviewService();
        // The job id is a standard job's; its origin job holds the raw job description text sent as jd.
        long jobId = interviewService.getInterviewJobId(interviewId);
        // Of the interview config, only the style and round entries are passed, each serialised to
        // JSON.
        Map<String, Object> interviewConfig = interviewService.getInterviewConfig(interviewId);
        // 获取问题
        InterviewQuestionService questionService = new InterviewQuestionService();
        DynamicObject question = questionService.getQuestionById(questionId);
        Map<String, String> questionMap = new HashMap<>(16);
        questionMap.put("question", question.getString("questiontext"));
        // follow_up_direction is added only when the question carries one, so the prompt treats it
        // as optional.
        String followUpDirection = question.getString("followupdirection");
        // 设置追问方向
        if (HRStringUtils.isNotEmpty(followUpDirection)) {
            questionMap.put("follow_up_direction", followUpDirection);
        }
        // 获取回答
        InterviewQARecordService questionRecordService = new InterviewQARecordService();
        DynamicObject qaRecord = questionRecordService.getQARecord(qaRecordId);
        // The answer comes from the answer_tag field of the QA record that writeAnswerRecord has
        // just filled.
        String answer = qaRecord.getString("answer_tag");
        // 组装gpt所需参数
        JobApp jobApp = new JobApp();
        DynamicObject stdJob = new HRBaseServiceHelper("recru_edu_stdjob").queryOne("id,originjob", jobId);
        String jobRawText = stdJob == null ? null : jobApp.getJobRawTextById(stdJob.getLong("originjob.id"));
        Map<String, String> param = new HashMap<>(16);
        param.put("jd", jobRawText);
        param.put("style", SerializationUtils.toJsonString(interviewConfig.get(InterviewConfigTypeEnum.INTERVIEW_STYLE.getCode())));
        param.put("round", SerializationUtils.toJsonString(interviewConfig.get(InterviewConfigTypeEnum.INTERVIEW_ROUND.getCode())));
        param.put("question", SerializationUtils.toJsonString(questionMap));
        param.put("answer", answer);
        // 调用gpt
        Map<String, Object> gptResult = AIPromptService.syncCall(prompt, "", param);
        LOGGER.info("processInterview: call gpt process result={}", SerializationUtils.toJsonString(gptResult));
        Map<String, String> data = (Map<String, String>) gptResult.get("data");
        // errCode "0" is the only success case; any other code yields "" and therefore no
        // follow-up.
        String errCode = (String) gptResult.get("errCode");
        // 调用gpt成功
        if ("0".equals(errCode)) {
            // data is round-tripped through fastjson to get a JSONObject. llmValue is the model's
            // raw text, which extractAndCleanJson reduces to a JSON object before it is parsed.
            JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(data));
            String llmValue = LLMJsonUtils.extractAndCleanJson(dataJson.getString("llmValue"));
            JSONObject llmValueJson;
            try {
                llmValueJson = JSONObject.parseObject(llmValue);
            } catch (JSONException e) {
                LOGGER.warn("processInterview: parse llm value fail,interviewId={}", interviewId, e);
                return "";
            }
            // probe holds the follow-up text and is returned only when need_probe is true; a
            // missing reply or need_probe means no follow-up.
            if (llmValueJson != null && Boolean.TRUE.equals(llmValueJson.getBoolean("need_probe"))) {
                return llmValueJson.getString("probe");
            }
        }
        return "";
    }

    /**
     * 检查是否需要追问
     *
     * @param questionSeq 问题序号
     */
    private boolean isNeedProbeQuestion(String questionSeq) {
        // 请求开始面试/结束面试，不需要追问
        if (HRStringUtils.isEmpty(questionSeq) || HRStringUtils.equals(questionSeq, "start")
                || HRStringUtils.equals(questionSeq, "end")) {
            // "start" and "end" are not answers to main questions that can be probed, and an empty
            // seq is refused the same way.
            return false;
        }
        // 如果有子序列
        if (questionSeq.contains("-")) {
            // 按-分隔
            String[] seqs = questionSeq.split("-");
            // 获取追问子序列
            int num = Integer.parseInt(seqs[1]);
            // 追问子序列大于等于1代表追问已到达上限
            if (num >= 1) {
                // A suffix of 1 or more means one follow-up already exists; for example "2-1"
                // returns false while "2" returns true.
                return false;
            }
        }
        // Plain numeric seqs reach here, so every answered main question is offered to the model
        // once.
        return true;
    }


    /**
     * 保存问题答案
     * 如果answer为空则取默认的未作答内容
     * 更新问答记录answer，问题状态
     *
     * @param params 请求结果参数
     */
    private void writeAnswerRecord(Long questionId, Long recordId, Map<String, Object> params, OpenApiFile voice) {
        // params must be non-null and hold message as a String. A missing or blank message is
        // replaced with a localized no-answer text, so the record is always written with some
        // answer.
        String answer = (String) params.get("message");
        if (HRStringUtils.isBlank(answer)) {
            answer = ResManager.loadKDString("（候选人无面试作答）", "AIInterviewControlService_1", "tsc-recru-business");
        }
        // 添加answer，(结束时间，开始时间)
        Date startTime = (Date) params.get("start");
        // start and end are cast to Date, so callers must put Date values (or nothing) under these
        // keys, not strings.
        Date endTime = (Date) params.get("end");
        // 插入或更新问答记录
        InterviewQARecordService interviewService = new InterviewQARecordService();
        // The voice file goes to insertAnswer together with the text, so the audio is stored
        // against the same QA record.
        interviewService.insertAnswer(recordId, answer, startTime, endTime, voice);
        // 更新问题状态为已完成
        InterviewQuestionService questionService = new InterviewQuestionService();
        // The question is marked "20" after its answer is saved, whether the answer came from the
        // client or from the placeholder.
        questionService.updateQuestionStatus(questionId, "20");
        LOGGER.info("writeAnswerRecord# questionRecordId={},answer={},answerRecordId={}", recordId, answer, recordId);
    }

    /**
     * 结束面试
     * 更新面试记录状态
     *
     * @param interviewId 面试ID
     */
    private void completeInterview(Long interviewId) {
        InterviewService interviewService = new InterviewService();
        // 设置结束状态
        interviewService.setEndInterviewStatus(interviewId);
        LOGGER.info("completeInterview# interviewId={}", interviewId);
    }

    /**
     * 生成面试报告
     *
     * @param interviewId 面试ID
     */
    private void generateInterviewReport(Long interviewId) {
        // 异步线程生成面试报告
        THREAD_POOL.execute(() -> {
            // Runs on the shared pool and may finish after endInterview has replied; its outcome
            // never reaches the client.
            InterviewReportApp reportService = new InterviewReportApp();
            reportService.generateInterviewReport(interviewId);
            LOGGER.info("generateInterviewReport# interviewId={}", interviewId);
        });
    }
}
