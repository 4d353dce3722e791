/*
 * Reads and writes AI interviews, their pre-questions and the question records that hold each
 * asked question and its answer, through HRBaseServiceHelper instances bound to
 * recru_ai_interview, recru_prequestion and recru_questionrecord. getNextQuestion picks the
 * pending pre-question with the lowest questionseq, and insertQuestion stores a record that links
 * to a pre-question id. insertAnswer and the time updaters then fill in that record, and
 * updatePreQuestionStatus changes the pre-question's status. Other methods move the interview's
 * status, result, report status and flow status, or count interviews for statistics. The earlier
 * methods build a new helper on each call, while the later ones share one static helper, so
 * instances keep no state of their own.
 */
package kd.tsc.recru.business.domain.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.enums.aiinterview.InterviewStatusEnum;
import kd.tsc.recru.common.enums.aiinterview.PreQuestionStatusEnum;

/**
 * AI面试号 - AI面试服务类
 */
public class InterviewManageService {

    private static final Log LOG = LogFactory.getLog(InterviewManageService.class);
    /**
     * Shared helper for recru_ai_interview, used from queryInterview onward; the earlier methods
     * create their own helper for the same entity.
     */
    private static final HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_ai_interview");

    /**
     * 通过面试ID校验该面试的候选人是否已登录
     */
    public boolean checkCandidateLoginByInterviewId(long interviewId) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        // Only id and the candidate reference are queried, which is all the login check needs.
        DynamicObject interview = interviewHelper.queryOne("id,candidate", interviewId);
        if (interview == null) {
            return false;
        }
        // Passes the referenced candidate's id to CandidateService; an unknown interview id
        // returns false without that call.
        return new CandidateService().checkCandidateLogin(interview.getLong("candidate.id"));
    }

    /**
     * 更新面试状态
     */
    public boolean updateInterviewStatus(long interviewId, String interviewStatus) {
        LOG.info("AIRecruitInterviewService updateInterviewStatus input: interviewId:{}, interviewStatus:{}", interviewId, interviewStatus);
        HRBaseServiceHelper aiInterviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        DynamicObject aiInterviewDy = aiInterviewHelper.loadSingle(interviewId);
        if (aiInterviewDy == null) {
            return false;
        }
        aiInterviewDy.set("interviewstatus", interviewStatus);
        // canreset is only ever cleared, and only for the COMPLETED code. Other statuses leave it
        // unchanged, so once it is false this method never sets it back to true.
        if(InterviewStatusEnum.COMPLETED.getCode().equals(interviewStatus)){
            aiInterviewDy.set("canreset",false);
        }
        // Returns true after saving whatever status string was passed; the value is not checked
        // against InterviewStatusEnum.
        aiInterviewHelper.saveOne(aiInterviewDy);
        LOG.info("AIRecruitInterviewService updateInterviewStatus result: TRUE");
        return true;
    }

    /**
     * 获取前置问题数据
     */
    public DynamicObject[] getPreQuestionInfo(long interviewId) {
        HRBaseServiceHelper preQuestionHelper = new HRBaseServiceHelper("recru_prequestion");
        // Returns every pre-question of the interview in any status, with no sort order requested.
        DynamicObject[] preQuestions = preQuestionHelper.query("id,interview,questionstatus,question",
                new QFilter[]{
                        new QFilter("interview", "=", interviewId)
                });
        return preQuestions;
    }

    /**
     * 获取待面试的问题
     */
    public DynamicObject getNextQuestion(long interviewId) {
        HRBaseServiceHelper preQuestionHelper = new HRBaseServiceHelper("recru_prequestion");
        // Keeps only PENDING pre-questions and sorts them by questionseq ascending, so element 0
        // is the next to ask. For example, if the pending sequences are 3 and 5, the one with 3 is
        // returned.
        DynamicObject[] preQuestions = preQuestionHelper.query("interview,questionseq,question,questionstatus",
                new QFilter[]{
                        new QFilter("interview", "=", interviewId),
                        new QFilter("questionstatus", "=", PreQuestionStatusEnum.PENDING.getCode()),
                },
                "questionseq asc");
        if (preQuestions.length > 0) {
            return preQuestions[0];
        }
        // null means the interview has no pending pre-question left.
        return null;
    }

    /**
     * 插入问题数据
     */
    public long insertQuestion(long interviewId, long preQuestionId, String question, String type, String questionSeq) {
        HRBaseServiceHelper questionRecordHelper = new HRBaseServiceHelper("recru_questionrecord");
        DynamicObject questionRecord = questionRecordHelper.generateEmptyDynamicObject();
        // name and number are both the interview id as text, so every record of one interview
        // carries the same name and number.
        questionRecord.set("name", String.valueOf(interviewId));
        questionRecord.set("number", String.valueOf(interviewId));
        questionRecord.set("interview", interviewId);
        questionRecord.set("prequestion", preQuestionId);
        questionRecord.set("question", question);
        questionRecord.set("type", type);
        // Each new record is saved with enable "1" and status "C", whatever the caller passes.
        questionRecord.set("enable", "1");
        questionRecord.set("status", "C");
        questionRecord.set("questionseq", questionSeq);
        questionRecordHelper.saveOne(questionRecord);
        // The id is read from the object after saveOne and is the value callers pass to
        // insertAnswer and the time updaters.
        return questionRecord.getLong("id");
    }

    /**
     * 插入回答数据
     */
    public long insertAnswer(long questionRecordId, String answer) {
        // The full answer text is written to the log.
        LOG.info("AIRecruitInterviewService insertAnswer input: questionRecordId:{}, answer:{}", questionRecordId, answer);
        HRBaseServiceHelper questionRecordHelper = new HRBaseServiceHelper("recru_questionrecord");
        DynamicObject questionRecord = questionRecordHelper.queryOne(questionRecordId);
        if (questionRecord == null) {
            // 0 signals that no question record has this id.
            return 0;
        }
        // 查看answer长度，大于50，则截取50
        String answerBrief = answer != null && answer.length() > 50 ? answer.substring(0, 50) : answer;
        questionRecord.set("answer", answerBrief);
        questionRecord.set("answer_tag", answer);
        questionRecordHelper.saveOne(questionRecord);
        return questionRecord.getLong("id");
    }

    /**
     * 更新前置问题状态
     */
    public boolean updatePreQuestionStatus(long preQuestionId, String status) {
        HRBaseServiceHelper preQuestionHelper = new HRBaseServiceHelper("recru_prequestion");
        DynamicObject preQuestion = preQuestionHelper.queryOne(preQuestionId);
        if (preQuestion == null) {
            return false;
        }
        // The status string is stored as given; nothing here checks it against
        // PreQuestionStatusEnum.
        preQuestion.set("questionstatus", status);
        preQuestionHelper.saveOne(preQuestion);
        return true;
    }

    /**
     * 获取问题记录,按照问题创建时间正序
     */
    public DynamicObject[] getQuestionRecords(long interviewId, long preQuestionId) {
        HRBaseServiceHelper questionRecordHelper = new HRBaseServiceHelper("recru_questionrecord");
        // Sorting by createtime returns the exchange for one pre-question in the order the records
        // were inserted. answer_tag is selected, so callers get the full answer rather than the
        // 50-character copy.
        DynamicObject[] questionRecords = questionRecordHelper.query("id,interview,prequestion,question,answer_tag,type",
                new QFilter[]{
                        new QFilter("interview", "=", interviewId),
                        new QFilter("prequestion", "=", preQuestionId)
                },
                "createtime asc");
        return questionRecords;
    }

    /**
     * 更新面试开始/结束时间
     */
    public boolean updateInterviewTime(long interviewId, String type, Date time) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        DynamicObject interview = interviewHelper.loadSingle(interviewId);
        if (interview == null) {
            return false;
        }

        // Any type other than "start" or "end" changes no field, but the record is still saved and
        // true is returned.
        if ("start".equals(type)) {
            interview.set("startinterviewtime", time);
        } else if ("end".equals(type)) {
            interview.set("endinterviewtime", time);
        }

        interviewHelper.saveOne(interview);
        return true;
    }

    /**
     * 更新问题问答开始/结束时间
     */
    public boolean updateQuestionTime(long questionId, String type, Date startTime, Date endTime) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_questionrecord");
        DynamicObject question = questionHelper.loadSingle(questionId);
        if (question == null) {
            return false;
        }

        // Start and end are always set as a pair, so passing null for one of them clears that
        // field.
        if ("question".equals(type)) {
            question.set("querystarttime", startTime);
            question.set("queryendtime", endTime);
        } else if ("answer".equals(type)) {
            question.set("answerstarttime", startTime);
            question.set("answerendtime", endTime);
        }

        // As with updateInterviewTime, an unrecognised type still saves and returns true.
        questionHelper.saveOne(question);
        return true;
    }

    /**
     * 更新问题的分析耗时
     */
    public boolean updateAnalysisTime(long questionId, long analysisTime) {
        HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("recru_questionrecord");
        DynamicObject question = questionHelper.loadSingle(questionId);
        if (question == null) {
            return false;
        }

        // The duration is stored as given; this code does not fix its unit.
        question.set("analysistime", analysisTime);

        questionHelper.saveOne(question);
        return true;
    }

    /**
     * 获取问答内容
     */
    public List<Map<String, String>> getQuestionAnswerData(long interviewId) {
        HRBaseServiceHelper questionRecordHelper = new HRBaseServiceHelper("recru_questionrecord");
        DynamicObject[] questionRecords = questionRecordHelper.query("question,answer_tag",
                new QFilter[]{
                        new QFilter("interview", "=", interviewId)
                },
                "createtime asc");

        // Each record becomes a map with keys question and answer, where answer holds the full
        // answer_tag text, in createtime order.
        List<Map<String, String>> list = Arrays.stream(questionRecords)
                .map(qa -> {
                    Map<String, String> map = new HashMap<>();
                    map.put("question", qa.getString("question"));
                    map.put("answer", qa.getString("answer_tag"));
                    return map;
                }).collect(Collectors.toList());
        // The whole question-and-answer list is written to the log.
        LOG.info("getQuestionAnswerData:{}", list);
        return list;

    }


    /**
     * 更新面试结果状态
     */
    public boolean updateInterviewResult(long interviewId, String status) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        // Only id and interviewresult are queried, so the save touches the result field of an
        // existing interview.
        DynamicObject interview = interviewHelper.queryOne("id,interviewresult", interviewId);
        if (interview == null) {
            return false;
        }
        interview.set("interviewresult", status);
        interviewHelper.saveOne(interview);
        return true;
    }

    /**
     * 批量更新面试结果状态
     */
    public boolean batchUpdateInterviewResult(Map<Long, String> interviewResultMap) {
        LOG.info("batchUpdateInterviewResult:{}", interviewResultMap);
        if (interviewResultMap == null || interviewResultMap.isEmpty()) {
            return false;
        }
        // The map's keys drive the query, and ids that match no interview are skipped without
        // notice.
        Set<Long> idSets = interviewResultMap.keySet();
        // 查询获取面试信息
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        DynamicObject[] interviewDys = interviewHelper.query("id,interviewresult", new QFilter[]{
                new QFilter("id", "in", idSets)
        });
        // false only when none of the ids exist. If some match, those are saved and true is
        // returned.
        if (interviewDys.length == 0) {
            return false;
        }
        for (DynamicObject interviewDy : interviewDys) {
            long id = interviewDy.getLong("id");
            // Every row returned has an id that is a key of the map, because the query filtered on
            // those keys, so the lookup finds the status meant for it.
            String status = interviewResultMap.get(id);
            interviewDy.set("interviewresult", status);
        }
        // All matched interviews are written in a single batch save.
        interviewHelper.save(interviewDys);
        return true;
    }

    /**
     * 更新面试报告状态
     */
    public boolean updateInterviewReportStatus(long interviewId, String status) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        DynamicObject interview = interviewHelper.queryOne("id,reportstatus", interviewId);
        if (interview == null) {
            return false;
        }
        interview.set("reportstatus", status);
        interviewHelper.saveOne(interview);
        return true;
    }

    /**
     * 根据session id获取面试对应的标准简历id列表
     */
    public List<Long> getInterviewStdRsmIdListBySession(String session) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        // 查询并获取所有标准简历id
        DynamicObject[] dynamicObjects = interviewHelper.query("mapcandidateid.externalresumeid.id", new QFilter[]{
                new QFilter("sessionid", "=", session)
        });
        // An empty list is returned instead of null, so callers can iterate without a check.
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        // Gives one entry per interview in the session, so two interviews that share a resume
        // yield that resume id twice.
        return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("mapcandidateid.externalresumeid.id")).collect(Collectors.toList());
    }

    /**
     * 根据session id查询面试状态为10、20，或面试状态为30且报告状态为10的面试对象
     */
    public DynamicObject[] getToInterviewInfo(String session) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_ai_interview");
        QFilter sessionFilter = new QFilter("sessionid", "=", session);
        // The filter matches the session AND (status 10 OR status 20 OR (status 30 AND report
        // status 10)). An interview with status 30 and report status 20 is excluded. The
        // conditions are added to sessionFilter itself, and the return value of and is not used.
        sessionFilter.and(new QFilter("interviewstatus", "=", "10").or(new QFilter("interviewstatus", "=", "20"))
                .or(new QFilter("interviewstatus", "=", "30").and(new QFilter("reportstatus", "=", "10"))));
        // toArray wraps the combined filter in the array form that query takes.
        return interviewHelper.query("interviewstatus,candidate", sessionFilter.toArray());
    }

    public DynamicObject queryInterview(Long interviewId) {
        // A missing interview is logged as a warning and null is still returned, so callers must
        // check for null.
        DynamicObject interview = interviewServiceHelper.queryOne("interviewstatus,sessionid,candidate,position,interviewresult,videourl,createtime,interviewdeadline",
                new QFilter[]{new QFilter("id", "=", interviewId)});
        if (interview == null) {
            LOG.warn("interviewId={}, interview not found", interviewId);
        }
        return interview;
    }

    /**
     * 根据 session 查询 AI 面试记录
     */
    public DynamicObject[] queryAiInterview(long userId, Set<String> sessionSet) {
        // Limits the result to interviews that userId created and whose sessionid is in
        // sessionSet.
        DynamicObject[] interviews = interviewServiceHelper.query("sessionid,interviewdeadline,interviewstatus",
                new QFilter[]{new QFilter("creator.id", "=", userId),
                        new QFilter("sessionid", "in", sessionSet)});
        return interviews;
    }

    /**
     * 根据 userId 获取面试号相关数字统计指标
     */
    public Map<String, Integer> getInterviewStatistic(long userId) {
        // totalNum counts every interview the user created, and reportNum counts those whose
        // reportstatus is "20".
        int totalNum = interviewServiceHelper.count("recru_ai_interview", new QFilter[]{
                new QFilter("creator.id", "=", userId)
        });
        int reportNum = interviewServiceHelper.count("recru_ai_interview", new QFilter[]{
                new QFilter("creator.id", "=", userId),
                new QFilter("reportstatus", "=", "20")
        });
        Map<String, Integer> map = new HashMap<>();
        map.put("totalNum", totalNum);
        map.put("reportNum", reportNum);
        LOG.info("getInterviewStatistic map:{0}", map);
        return map;
    }

    /**
     * 根据 面试状态 获取面试号相关数字统计指标
     */
    public Map<String, Long> getInterviewStatusStatistic(List<DynamicObject> interviewList) {
        // size is taken before entries without a status are removed. With 5 interviews, one of
        // which has a null status, size is 5 while the status counts add up to at most 4.
        int size = interviewList.size();
        interviewList = interviewList.stream().filter(p -> p.get("interviewstatus") != null).collect(Collectors.toList());
        // Groups the remaining entries by status string and counts each group. Status codes
        // outside the five read below are counted but never reported.
        Map<String, Long> statusCountMap = interviewList.stream()
                .map(p -> p.getString("interviewstatus"))
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));

        long pendingSize = statusCountMap.getOrDefault(InterviewStatusEnum.PENDING.getCode(), 0L);
        long completedSize = statusCountMap.getOrDefault(InterviewStatusEnum.COMPLETED.getCode(), 0L);
        long expiredSize = statusCountMap.getOrDefault(InterviewStatusEnum.EXPIRED.getCode(), 0L);
        long activeInterruptionSize = statusCountMap.getOrDefault(InterviewStatusEnum.ACTIVE_INTERRUPTION.getCode(), 0L);
        long abnormalInterruptionSize = statusCountMap.getOrDefault(InterviewStatusEnum.ABNORMAL_INTERRUPTION.getCode(), 0L);
        // interruptionSize is the sum of the active and abnormal interruption counts; for example,
        // 2 and 1 give 3.
        long interruptionSize = activeInterruptionSize + abnormalInterruptionSize;
        Map<String, Long> map = new HashMap<>();
        map.put("size", (long) size);
        map.put("pendingSize", pendingSize);
        map.put("completedSize", completedSize);
        map.put("expiredSize", expiredSize);
        map.put("activeInterruptionSize", activeInterruptionSize);
        map.put("abnormalInterruptionSize", abnormalInterruptionSize);
        map.put("interruptionSize", interruptionSize);

        LOG.info("getInterviewStatusStatistic map:{0}", map);
        return map;
    }

    /**
     * 根据候选人id列表，查询面试列表
     */
    public DynamicObject[] getInterviewByCandidateId(List<Long> candidateIds) {
        // Matches interviews whose candidate reference is in the list and returns the listed
        // fields for each.
        QFilter filter = new QFilter("candidate", "in", candidateIds);
        return interviewServiceHelper.query("id,name,company,candidate,interviewstatus,position,startinterviewtime,flowstatus",
                new QFilter[]{filter});
    }

    /**
     * 根据positionId 查询面试列表
     */
    public DynamicObject[] getInterviewByPositionId(List<Long> positionIds) {
        QFilter filter = new QFilter("position", "in", positionIds);
        // Same shape as the candidate query, with rejectreason and creator added.
        return interviewServiceHelper.query("id,name,company,candidate,interviewstatus,position,startinterviewtime,flowstatus,rejectreason,creator",
                new QFilter[]{filter});
    }

    /**
     * 根据interviewNumber 查询面试列表
     */
    public DynamicObject[] getInterviewByNumber(List<String> numbers) {
        // Matches on the interview's number field and returns rejectreason but not creator.
        QFilter filter = new QFilter("number", "in", numbers);
        return interviewServiceHelper.query("id,name,company,candidate,interviewstatus,position,startinterviewtime,flowstatus,rejectreason",
                new QFilter[]{filter});
    }

    /**
     * 面试推进至下一流程
     */
    public Map<String, Object> pushInterviewNextFlow(List<Long> interviewIds) {
        // On success the returned map stays empty; errMsg is present only when none of the ids
        // exist.
        Map<String, Object> result = new HashMap<>(16);
        DynamicObject[] interviews = interviewServiceHelper.query("interviewstatus,flowstatus",
                new QFilter[]{new QFilter("id", "in", interviewIds)});
        if (HRArrayUtils.isEmpty(interviews)) {
            LOG.warn("pushInterviewNextFlow: interviewIds={}, interview not found", interviewIds);
            result.put("errMsg", "interview not found");
            return result;
        }
        for (DynamicObject interview : interviews) {
            // Every interview found gets flowstatus "10", whatever its interviewstatus, and
            // unknown ids are skipped.
            interview.set("flowstatus", "10");
        }
        interviewServiceHelper.update(interviews);
        return result;
    }

    /**
     * 驳回面试，不推进至下一流程，并记录驳回原因
     */
    public Map<String, Object> rejectInterviewNextFlow(long interviewId, String reason) {
        Map<String, Object> result = new HashMap<>(16);
        // Queries flowstatus and rejectreason so that both can be set and written back by
        // updateOne.
        DynamicObject interview = interviewServiceHelper.queryOne("interviewstatus,flowstatus,rejectreason",
                new QFilter[]{new QFilter("id", "=", interviewId)});
        if (interview == null) {
            LOG.warn("pushInterviewNextFlow: interviewId={}, interview not found", interviewId);
            result.put("errMsg", "interview not found");
            return result;
        }
        // flowstatus "20" marks the rejection, and the reason is stored unchanged, even if it is
        // null.
        interview.set("flowstatus", "20");
        interview.set("rejectreason", reason);
        interviewServiceHelper.updateOne(interview);
        return result;
    }
}
