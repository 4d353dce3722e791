/*
 * Builds and reads back AI-generated interview reports for education interviews.
 * generateInterviewReport loads an interview together with its job description text, resume text,
 * question-and-answer records and questions, and marks the report as generating. It then starts
 * three prompt calls on a shared pool: an overall assessment (which may also produce and store an
 * optimized resume), a redundant-word and speech-rate analysis, and a per-question evaluation.
 * When all three finish, one callback saves their results in a fixed order through
 * InterviewReportService and sets the interview's report status to generated, or to failed if
 * saving throws. getQaRecords builds the nested question, answer and follow-up shape that both the
 * assessment and per-question prompts receive. getInterviewReports is the read side: it returns
 * data only once the status is generated and assembles the stored report, the per-question
 * analysis and the optimized-resume summary into one map.
 */
package kd.tsc.recru.business.application.edu.interview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.tsc.recru.business.domain.edu.interview.InterviewReportService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.enums.eduinterview.InterviewConfigTypeEnum;
import kd.tsc.recru.common.enums.eduinterview.InterviewReportStatusEnum;

/**
 * Holds no instance state; every call builds its own service helpers, so instances share only the
 * static pool and logger.
 */
public class InterviewReportApp {

    private static final Log LOG = LogFactory.getLog(InterviewReportApp.class);

    /**
     * Static pool shared by every report generation in the JVM. All three prompt tasks of a report
     * run on it, and so does the resume optimization nested inside the overall assessment task.
     * whenComplete below is not async, so the saving callback runs on the thread that completes the
     * last task, or on the calling thread if all tasks are already done.
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService(
            "RecruInterviewReportAppServicePool",
            8, 20);

    /**
     * 生成面试报告
     *
     * @param interviewId
     */
    public void generateInterviewReport(long interviewId) {
        LOG.info("generateInterviewReport. interviewId:{} start", interviewId);
        // recru_edu_intvreport 面试和面评是一对一的，这里使用interviewId做判重的唯一性校验
        HRBaseServiceHelper qaReportServiceHelper = new HRBaseServiceHelper("recru_edu_intvreport");
        // Reports are one per interview, so an existing report for this interview ends the call
        // without touching reportstatus; the report row itself is only written by the async
        // callback below.
        boolean exists = qaReportServiceHelper.isExists(new QFilter("interview", "=", interviewId));
        if (exists) {
            LOG.info("generateInterviewReport: interviewId={}, report exists", interviewId);
            return;
        }
        HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_edu_interview");
        // 获取面试
        DynamicObject interviewDy = interviewServiceHelper.queryOne(
                "id,intvcfg.configtype,intvcfg.configvalue,resume,job,reportstatus", new QFilter("id", "=", interviewId));
        // Each lookup below returns early with only a log line, before the status is changed, so a
        // missing interview, job, source text or record set leaves reportstatus as it was.
        if (interviewDy == null) {
            LOG.warn("generateInterviewReport: interviewId={}, interviewDy is null", interviewId);
            return;
        }
        HRBaseServiceHelper stdJobServiceHelper = new HRBaseServiceHelper("recru_edu_stdjob");
        // The interview's job points at a standard job, whose originjob holds the raw job
        // description text used as jd in every prompt.
        long jobId = interviewDy.getLong("job.id");
        // 获取标准岗位
        DynamicObject stdJobDy = stdJobServiceHelper.queryOne("id,originjob,originjob.id", jobId);
        if (stdJobDy == null) {
            LOG.warn("generateInterviewReport: interviewId={}, stdJobDy is null", interviewId);
            return;
        }
        HRBaseServiceHelper origJobsServiceHelper = new HRBaseServiceHelper("recru_edu_origjobs");
        // 获取岗位原文本
        DynamicObject origJobsDy = origJobsServiceHelper.queryOne("id,name,rawtext_tag",
                stdJobDy.getLong("originjob.id"));
        if (origJobsDy == null) {
            LOG.warn("generateInterviewReport: interviewId={}, origJobsDy is null", interviewId);
            return;
        }
        HRBaseServiceHelper origResumesServiceHelper = new HRBaseServiceHelper("recru_edu_origresumes");
        // 获取简历原文本
        DynamicObject origResumesDy = origResumesServiceHelper.queryOne("id,name,rawtext_tag", interviewDy.getLong("resume.id"));
        if (origResumesDy == null) {
            LOG.warn("generateInterviewReport: interviewId={}, origResumesDy is null", interviewId);
            return;
        }

        HRBaseServiceHelper qaRecordServiceHelper = new HRBaseServiceHelper("recru_edu_qarecord");
        // 获取问答记录
        DynamicObject[] recordDys = qaRecordServiceHelper.query("id,answer_tag,responsetime,question,question.type",
                new QFilter[]{new QFilter("interview.id", "=", interviewId)});
        if (recordDys == null || recordDys.length == 0) {
            LOG.warn("generateInterviewReport: interviewId={}, recordDys is null", interviewId);
            return;
        }
        // 获取所有问答记录对应的问题id
        List<Long> questionIds = Arrays.stream(recordDys)
                .map(recordDy -> recordDy.getLong("question.id"))
                .collect(Collectors.toList());
        HRBaseServiceHelper questionServiceHelper = new HRBaseServiceHelper("recru_edu_question");
        // 获取所有问题（按照问题顺序升序排列）
        DynamicObject[] questionDys = questionServiceHelper.query(
                "id,questiontext,questionindex,folquestionindex,type,evaluationfocus,goodanswerkeywords",
                new QFilter[]{new QFilter("id", "in", questionIds)}, "questionindex asc");
        if (questionDys == null || questionDys.length == 0) {
            LOG.warn("generateInterviewReport: interviewId={}, questionDys is null", interviewId);
            return;
        }

        String jd = origJobsDy.getString("rawtext_tag");
        String resume = origResumesDy.getString("rawtext_tag");

        // 生成面试报告状态：生成中
        interviewDy.set("reportstatus", InterviewReportStatusEnum.GENERATING.getCode());
        interviewServiceHelper.updateOne(interviewDy);

        // All three tasks start immediately and run concurrently on EXECUTOR_SERVICE. This method
        // returns without waiting, so callers see only the generating status until the callback
        // ends.
        CompletableFuture<Map<String, Object>> overallAssessmentFuture = getOverallAssessmentFuture(interviewDy, recordDys, questionDys,
                origJobsDy, origResumesDy);
        CompletableFuture<Map<String, Object>> redundantWordsFuture = getRedundantWordsFuture(recordDys);
        CompletableFuture<String> itemByItemEvaFuture = getItemByItemEvaFuture(recordDys, questionDys, jd, resume);
        // allOf completes when all three futures finish, normally or exceptionally. A failed task
        // makes its join below throw, so the catch block also covers failures of the prompt tasks
        // as well as exceptions raised while saving.
        CompletableFuture<Void> allDone = CompletableFuture.allOf(overallAssessmentFuture, redundantWordsFuture,
                itemByItemEvaFuture);
        allDone.whenComplete((ignored, error) -> {
            try {
                LOG.info("save data begin");
                InterviewReportService interviewReportService = new InterviewReportService();
                Map<String, Object> overallAssessmentResult = new HashMap<>(16);
                // The builders return null only for empty inputs, which the early returns above
                // already rule out, so in this flow none of these null checks skips a section.
                if (overallAssessmentFuture != null) {
                    overallAssessmentResult = overallAssessmentFuture.join();
                }
                String gptResult = (String) overallAssessmentResult.get("gptResult");
                Map<String, Object> optimizeResume = (Map<String, Object>) overallAssessmentResult.get("optimizeResume");
                // 总体评估模块数据保存并获取面试报告id
                long interviewReportId = 0;
                if (gptResult != null) {
                    interviewReportId = interviewReportService.saveOverallAssessment(gptResult, interviewId);
                    // A zero id means no report row was created; returning here skips the
                    // remaining saves and marks reportstatus as failed.
                    if (interviewReportId == 0) {
                        interviewDy.set("reportstatus", InterviewReportStatusEnum.FAILED.getCode());
                        interviewServiceHelper.updateOne(interviewDy);
                        LOG.warn("interviewReport save error");
                        return;
                    }
                }
                // 冗余词汇、语速模块数据保存
                if (redundantWordsFuture != null) {
                    Map<String, Object> redundantWordsResult = redundantWordsFuture.join();
                    interviewReportService.saveRedundantWords(redundantWordsResult, interviewReportId);
                }
                // 逐条评估建议模块数据保存
                if (itemByItemEvaFuture != null) {
                    String itemByItemEva = itemByItemEvaFuture.join();
                    // Per-question evaluations are passed interviewId, not the report id.
                    interviewReportService.saveItemByItemEva(itemByItemEva, interviewId);
                }
                // 优化简历模块数据保存
                if (optimizeResume != null) {
                    // optimizeResume holds the parsed reverse-CV reply under gptResult. It is
                    // saved only when that reply set optimization_needed, the same condition under
                    // which getOptimizeResumeFuture created the optimized resume row and put
                    // ResumesOptId.
                    JSONObject gptResultMap = (JSONObject) optimizeResume.get("gptResult");
                    if (gptResultMap.getBoolean("optimization_needed")) {
                        interviewReportService.saveOptimizeResume(optimizeResume, interviewReportId);
                    }
                }
                // 生成面试报告状态：已生成
                interviewDy.set("reportstatus", InterviewReportStatusEnum.GENERATED.getCode());
                interviewServiceHelper.updateOne(interviewDy);
                LOG.info("interviewReport save data success");
            } catch (Exception e) {
                // 生成面试报告状态：失败
                interviewDy.set("reportstatus", InterviewReportStatusEnum.FAILED.getCode());
                interviewServiceHelper.updateOne(interviewDy);
                LOG.warn("interviewReport save error", e);
            }
        });
    }

    /**
     * 构建总体评估异步任务
     *
     * @param interviewDy
     * @param recordDys
     * @param questionDys
     * @return
     */
    private CompletableFuture<Map<String, Object>> getOverallAssessmentFuture(DynamicObject interviewDy, DynamicObject[] recordDys,
                                                                              DynamicObject[] questionDys, DynamicObject origJobsDy,
                                                                              DynamicObject origResumesDy) {
        // Returns null for missing inputs, which the callback treats as having no overall
        // assessment.
        if (interviewDy == null || HRArrayUtils.isEmpty(recordDys)
                || HRArrayUtils.isEmpty(questionDys)) {
            return null;
        }

        String jd = origJobsDy.getString("rawtext_tag");
        String resume = origResumesDy.getString("rawtext_tag");
        long interviewId = interviewDy.getLong("id");
        LOG.info("getOverallAssessmentFuture, interviewId = {}", interviewId);
        // The keys of this map become the JSON field names the overallAssessment prompt receives:
        // interview_round, job_description, candidate_resume and interview_qa_records.
        Map<String, Object> overallAssessmentInput = new HashMap<>(16);
        DynamicObjectCollection intvCfgs = interviewDy.getDynamicObjectCollection("intvcfg");
        // Only the first config entry whose type number equals the interview-round code supplies
        // interview_round, using the name of its value; if there is no such entry, the key is
        // simply absent.
        for (DynamicObject intvCfg : intvCfgs) {
            String configTypeNumber = intvCfg.getString("configtype.number");
            if (InterviewConfigTypeEnum.INTERVIEW_ROUND.getCode().equals(configTypeNumber)) {
                String configValueName = intvCfg.getString("configvalue.name");
                overallAssessmentInput.put("interview_round", configValueName);
                break;
            }
        }
        overallAssessmentInput.put("job_description", jd);
        overallAssessmentInput.put("candidate_resume", resume);

        // getQaRecords and getPromptId run on the calling thread before the task is submitted; the
        // lambda only captures their results.
        List<Map<String, Object>> qaRecords = getQaRecords(recordDys, questionDys);
        overallAssessmentInput.put("interview_qa_records", qaRecords);
        long overallAssessmentPromptId = AIPromptService.getPromptId("overallAssessment");
        CompletableFuture<Map<String, Object>> overallAssessmentFuture = CompletableFuture.supplyAsync(() -> {
            LOG.info("getOverallAssessmentFuture: interviewId={}, overallAssessmentFuture start", interviewId);
            String gptJson = AIPromptService.dealSyncGPTResult(overallAssessmentPromptId,
                    JSON.toJSONString(overallAssessmentInput),
                    new HashMap<>(16));
            // The raw reply is reduced to bare JSON before it is stored and before
            // getOptimizeResumeFuture parses it.
            String gptCleanJson = LLMJsonUtils.extractAndCleanJson(gptJson);

            // Resume optimization runs inside this same task, after the assessment, because it
            // reads the assessment's dimension_ratings. Despite its name it is a plain synchronous
            // call, and it may write new resume and optimization-record rows before the report
            // itself is saved.
            Map<String, Object> optimizeResume = getOptimizeResumeFuture(gptCleanJson, origJobsDy, origResumesDy);
            Map<String, Object> res = new HashMap<>(16);
            res.put("optimizeResume", optimizeResume);
            // The two keys of this map, optimizeResume and gptResult, are exactly what the saving
            // callback reads.
            res.put("gptResult", gptCleanJson);
            return res;
        }, EXECUTOR_SERVICE);
        return overallAssessmentFuture;
    }

    /**
     * 构建冗余词汇、语速异步任务
     *
     * @param recordDys
     * @return
     */
    private CompletableFuture<Map<String, Object>> getRedundantWordsFuture(DynamicObject[] recordDys) {
        if (HRArrayUtils.isEmpty(recordDys)) {
            return null;
        }
        LOG.info("getRedundantWordsFuture, recordDys.length={}", recordDys.length);

        return CompletableFuture.supplyAsync(() -> {
            // Answers are concatenated with no separator; the combined length is the character
            // count used for both rates.
            StringBuilder answer = new StringBuilder();
            long totalResponseTime = 0;
            for (DynamicObject recordDy : recordDys) {
                DynamicObject questionDy = recordDy.getDynamicObject("question");
                // Type 30 questions are left out of both the text and the time, and so are records
                // whose question reference is empty.
                if (questionDy != null
                        && !"30".equals(questionDy.getString("type")))
                // 类型为30的问题不计入语速和冗余词汇相关的统计中
                {
                    answer.append(recordDy.getString("answer_tag"));
                    totalResponseTime += recordDy.getLong("responsetime");
                }
            }
            BigDecimal answerLength = new BigDecimal(String.valueOf(answer).length());
            BigDecimal totalTime = new BigDecimal(totalResponseTime);
            // 语速 = 总字数 / 总时长（分钟）
            BigDecimal minutes = totalTime.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
            long speechRate = 0;
            // With a total response time of zero, the rate stays 0 instead of dividing by zero.
            if (minutes.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal speechRateBig = answerLength.divide(minutes, 10, RoundingMode.HALF_UP);
                speechRate = speechRateBig.longValue();
            }

            long redundantWordsPromptId = AIPromptService.getPromptId(
                    "countRedundantWords");
            // The countRedundantWords prompt receives the concatenated answer text as plain text,
            // not JSON, and its cleaned reply is parsed as a map from word to count.
            String result = AIPromptService.dealSyncGPTResult(redundantWordsPromptId,
                    String.valueOf(answer), new HashMap<>(16));
            String gptJson = LLMJsonUtils.extractAndCleanJson(result);
            LOG.info("getRedundantWordsFuture: gptJson={}", gptJson);
            Map<String, Integer> redundantWords = JSON.parseObject(gptJson, Map.class);

            // 冗余词汇率 = 总冗余字数 / 候选人作答总字数
            int sum = redundantWords.values().stream().mapToInt(Integer::intValue).sum();
            BigDecimal redundantWordsRateDecimal = BigDecimal.ZERO;
            if (answerLength.compareTo(BigDecimal.ZERO) != 0) {
                redundantWordsRateDecimal = new BigDecimal(sum).divide(answerLength, 3,
                        RoundingMode.HALF_UP);
            }
            String redundantWordsRate = String.valueOf(redundantWordsRateDecimal.doubleValue());

            // redundStatistics carries the parsed map unchanged so each word's count can be
            // stored; speechRate is a long and redundantWordsRate a string.
            Map<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("redundantWordsRate", redundantWordsRate);
            resultMap.put("speechRate", speechRate);
            resultMap.put("redundStatistics", redundantWords);

            LOG.info("getRedundantWordsFuture: redundantWordsRate={}, speechRate={}, redundStatistics={}",
                    redundantWordsRate, speechRate, redundantWords);
            return resultMap;
        }, EXECUTOR_SERVICE);
    }

    /**
     * 构建逐条评估异步任务
     *
     * @param recordDys
     * @param questionDys
     * @param jd
     * @param resume
     * @return
     */
    private CompletableFuture<String> getItemByItemEvaFuture(DynamicObject[] recordDys,
                                                             DynamicObject[] questionDys, String jd, String resume) {
        if (HRArrayUtils.isEmpty(recordDys)
                || HRArrayUtils.isEmpty(questionDys)) {
            return null;
        }
        // Unlike getOverallAssessmentFuture, this method assembles its input inside the async
        // task, so here getQaRecords runs on the pool.
        return CompletableFuture.supplyAsync(() -> {
            LOG.info("getItemByItemEvaFuture, recordDys.length={}, questionDys.length={}", recordDys.length,
                    questionDys.length);
            Map<String, Object> itemByItemEvaInput = new HashMap<>(16);
            itemByItemEvaInput.put("job_description", jd);
            itemByItemEvaInput.put("candidate_resume", resume);

            List<Map<String, Object>> interviewBatches = getQaRecords(recordDys, questionDys);
            Map<String, Map<String, Object>> focusAndKeyWords = new HashMap<>(16);
            // Collects focus and good-answer keywords for type 10 and 00 questions, keyed by the
            // id as a string to match the string questionId that getQaRecords stores.
            for (DynamicObject question : questionDys) {
                Long questionId = question.getLong("id");
                String type = question.getString("type");
                if ("10".equals(type) || "00".equals(type)) {
                    Map<String, Object> focusAndKeyWord = new HashMap<>(16);
                    focusAndKeyWord.put("evaluationfocus", question.getString("evaluationfocus"));
                    focusAndKeyWord.put("goodanswerkeywords", question.getString("goodanswerkeywords"));
                    focusAndKeyWords.put(String.valueOf(questionId), focusAndKeyWord);
                }
            }
            // Every batch from getQaRecords comes from a type 10 or 00 question in this same
            // array, so each lookup finds an entry; question_id repeats questionId under the field
            // name sent to the prompt.
            for (Map<String, Object> interviewBatch : interviewBatches) {
                String questionId = String.valueOf(interviewBatch.get("questionId"));
                interviewBatch.put("question_id", questionId);
                interviewBatch.put("evaluation_focus", focusAndKeyWords.get(questionId).get("evaluationfocus"));
                interviewBatch.put("good_answer_keywords", focusAndKeyWords.get(questionId).get("goodanswerkeywords"));
            }
            itemByItemEvaInput.put("interview_batch", interviewBatches);

            long itemByItemEvaPromptId = AIPromptService.getPromptId("itemByItemEvaluation");
            String gptJson = AIPromptService.dealSyncGPTResult(itemByItemEvaPromptId,
                    JSON.toJSONString(itemByItemEvaInput), new HashMap<>(16));
            // Returns the cleaned JSON string unparsed; saveItemByItemEva receives it as is.
            String result = LLMJsonUtils.extractAndCleanJson(gptJson);

            LOG.info("getItemByItemEvaFuture: resultJson={}", result);
            return result;
        }, EXECUTOR_SERVICE);
    }

    /**
     * 生成优化简历
     *
     * @param overallAssessment
     * @param origJobsDy
     * @param origResumesDy
     * @return
     */
    private Map<String, Object> getOptimizeResumeFuture(String overallAssessment, DynamicObject origJobsDy,
                                                        DynamicObject origResumesDy) {
        // A null assessment yields null, which the callback treats as nothing to optimize.
        if (overallAssessment == null) {
            return null;
        }
        String jd = origJobsDy.getString("rawtext_tag");
        String resume = origResumesDy.getString("rawtext_tag");
        HRBaseServiceHelper optRecordServiceHelper = new HRBaseServiceHelper("recru_edu_optrecord");
        HRBaseServiceHelper origResumesServiceHelper = new HRBaseServiceHelper("recru_edu_origresumes");

        Map<String, Object> optimizeResumeInput = new HashMap<>(16);
        optimizeResumeInput.put("job_description", jd);
        optimizeResumeInput.put("candidate_resume", resume);
        LOG.info("getOptimizeResumeFuture, start");
        // Only dimensions whose rating_icon is normal or bad are passed on; any other value is
        // dropped. E.g. ratings good, normal and bad keep the last two.
        JSONObject overallAssessmentJson = JSON.parseObject(overallAssessment);
        List<Map<String, Object>> dimensionRatings = (List<Map<String, Object>>) overallAssessmentJson.get(
                "dimension_ratings");
        List<Map<String, Object>> badDimensionRatings = new ArrayList<>(10);
        for (Map<String, Object> dimensionRating : dimensionRatings) {
            if (!"normal".equals(dimensionRating.get("rating_icon")) && !"bad".equals(dimensionRating.get("rating_icon"))) {
                continue;
            }
            badDimensionRatings.add(dimensionRating);
        }
        optimizeResumeInput.put("bad_dimension_rating", badDimensionRatings);
        // The reverseCVImprovement reply is read below for optimization_needed and, when that is
        // true, for optimized_resume.
        long reverseResumeImprovPromptId = AIPromptService.getPromptId("reverseCVImprovement");
        String gptResult = LLMJsonUtils.extractAndCleanJson(
                AIPromptService.dealSyncGPTResult(reverseResumeImprovPromptId,
                        JSON.toJSONString(optimizeResumeInput), new HashMap<>(16)));
        LOG.info("getOptimizeResumeFuture: reverseResumeImprovPromptId={}",
                reverseResumeImprovPromptId);
        Map<String, Object> result = new HashMap<>(16);
        JSONObject gptResultJson = JSON.parseObject(gptResult);

        // 需要优化时生成一条优化后的简历原始数据，并记录一条优化记录
        if (gptResultJson.getBoolean("optimization_needed")) {
            // The user and org are read from the RequestContext of the thread running this code.
            long currUserId = RequestContext.get().getCurrUserId();
            Date date = new Date();

            // The optimized text goes into a new origresumes row that copies the source resume's
            // name, so the original resume row is never modified here.
            DynamicObject origResumesOptDy = origResumesServiceHelper.generateEmptyDynamicObject();
            // Each row's number is taken from System.nanoTime at the moment that row is built.
            origResumesOptDy.set("number", String.valueOf(System.nanoTime()));
            origResumesOptDy.set("name", origResumesDy.getString("name"));
            origResumesOptDy.set("status", "C");
            origResumesOptDy.set("enable", 1);
            origResumesOptDy.set("creator", currUserId);
            origResumesOptDy.set("createtime", date);
            origResumesOptDy.set("modifier", currUserId);
            origResumesOptDy.set("modifytime", date);
            origResumesOptDy.set("org", RequestContext.get().getOrgId());
            origResumesOptDy.set("rawtext_tag", gptResultJson.get("optimized_resume"));
            origResumesServiceHelper.saveOne(origResumesOptDy);

            // The optimization record is named after the job and the resume, joined with a hyphen,
            // and links the job, the original resume and the new optimized row.
            DynamicObject optrecordDy = optRecordServiceHelper.generateEmptyDynamicObject();
            optrecordDy.set("number", String.valueOf(System.nanoTime()));
            optrecordDy.set("name", origJobsDy.getString("name") + "-" + origResumesDy.getString("name"));
            optrecordDy.set("status", "C");
            optrecordDy.set("enable", 1);
            optrecordDy.set("creator", currUserId);
            optrecordDy.set("createtime", date);
            optrecordDy.set("modifier", currUserId);
            optrecordDy.set("modifytime", date);
            optrecordDy.set("org", RequestContext.get().getOrgId());
            optrecordDy.set("optorigin", "20");
            optrecordDy.set("job", origJobsDy.getLong("id"));
            optrecordDy.set("resume", origResumesDy.getLong("id"));
            optrecordDy.set("optresume", origResumesOptDy.getLong("id"));
            optRecordServiceHelper.saveOne(optrecordDy);

            long ResumesOptId = origResumesOptDy.getLong("id");
            // ResumesOptId is put only when a row was created. The parsed reply is always returned
            // under gptResult, so the caller can check optimization_needed again.
            result.put("ResumesOptId", ResumesOptId);
            LOG.info("getOptimizeResumeFuture: ResumesOptId={}", ResumesOptId);
        }

        result.put("gptResult", gptResultJson);
        return result;
    }

    /**
     * 获取问答记录
     *
     * @param recordDys
     * @param questionDys
     * @return
     */
    private List<Map<String, Object>> getQaRecords(DynamicObject[] recordDys, DynamicObject[] questionDys) {
        // Main questions (type 10) are indexed by questionindex, because follow-ups carry their
        // main question's questionindex and use it to find their parent.
        Map<Integer, DynamicObject> mainQuestionIndexMap = new HashMap<>(16);
        for (DynamicObject question : questionDys) {
            String type = question.getString("type");
            if ("10".equals(type)) {
                mainQuestionIndexMap.put(question.getInt("questionindex"), question);
            }
        }
        // When two questions share an id, the first one seen is kept.
        Map<Long, DynamicObject> questionMap = Arrays.stream(questionDys)
                .collect(Collectors.toMap(question -> question.getLong("id"), question -> question, (existing, replacement) -> existing));

        Map<Long, Map<String, Object>> qaRecordMap = new HashMap<>(16);
        Map<Long, List<Map<String, String>>> folQesMap = new HashMap<>(16);
        // First pass: records for type 00, 10 and 30 questions become question and answer items
        // keyed by question id, and a later record for the same question replaces an earlier one.
        for (DynamicObject recordDy : recordDys) {
            Long questionId = recordDy.getLong("question.id");
            DynamicObject questionDy = questionMap.get(questionId);
            if (questionDy == null) {
                LOG.warn("generateInterviewReport: questionDy is null");
                continue;
            }
            int questionIndex = questionDy.getInt("questionindex");
            String type = questionDy.getString("type");
            String questionText = questionDy.getString("questiontext");
            String answerText = recordDy.getString("answer_tag");
            if ("00".equals(type) || "10".equals(type) || "30".equals(type)) {
                Map<String, Object> qaRecordItemMap = new HashMap<>(16);
                qaRecordItemMap.put("questionId", String.valueOf(questionId));
                qaRecordItemMap.put("question", questionText);
                qaRecordItemMap.put("answer", answerText);
                qaRecordMap.put(questionId, qaRecordItemMap);
            } else if ("20".equals(type)) {
                DynamicObject mainQuestion = mainQuestionIndexMap.get(questionIndex);
                Long mainQuestionId = mainQuestion.getLong("id");
                List<Map<String, String>> followUpsList = folQesMap.get(mainQuestionId);
                if (followUpsList == null) {
                    followUpsList = new ArrayList<>(10);
                }

                Map<String, String> followUp = new HashMap<>(16);
                followUp.put("q", questionText);
                followUp.put("a", answerText);
                followUpsList.add(followUp);

                folQesMap.put(mainQuestionId, followUpsList);
            }
        }

        // Second pass walks questionDys, so the output follows its order, and emits only type 10
        // and 00 questions. Type 30 items are built but never returned, and follow_ups is null for
        // a question that had no follow-ups.
        List<Map<String, Object>> qaRecords = new ArrayList<>(10);
        for (DynamicObject question : questionDys) {
            String type = question.getString("type");
            if (type.equals("10") || type.equals("00")) {
                long questionId = question.getLong("id");
                Map<String, Object> qaRecordItemMap = qaRecordMap.get(questionId);
                List<Map<String, String>> followUpsList = folQesMap.get(questionId);
                qaRecordItemMap.put("follow_ups", followUpsList);
                qaRecords.add(qaRecordItemMap);
            }
        }
        return qaRecords;
    }

    /**
     * Returns null until reportstatus is the generated code, and also when the report row is
     * missing or the interview has no type 00 or 10 records. Otherwise it returns one map holding
     * the report figures, per-question analysis, match details and optimization summary.
     */
    public Map<String, Object> getInterviewReports(long interviewId) {
        LOG.info("getInterviewReport. start interviewId:{}", interviewId);
        Map<String, Object> result = new HashMap<>(16);

        HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_edu_interview");
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper("recru_edu_intvreport");
        HRBaseServiceHelper qaRecordServiceHelper = new HRBaseServiceHelper("recru_edu_qarecord");
        HRBaseServiceHelper questionServiceHelper = new HRBaseServiceHelper("recru_edu_question");
        HRBaseServiceHelper origResumesServiceHelper = new HRBaseServiceHelper("recru_edu_origresumes");

        DynamicObject interviewDy = interviewServiceHelper.queryOne("id,reportstatus",
                new QFilter("id", "=", interviewId));
        String reportstatus = interviewDy.getString("reportstatus");
        if (!reportstatus.equals(InterviewReportStatusEnum.GENERATED.getCode())) {
            // 报告尚未生成完成
            return null;
        }

        // 获取面试报告
        DynamicObject reportDy = reportServiceHelper.queryOne(
                "id,overallrating,overallassessment,speechrate,redundantwordsrate,redundstatistics.redundantwords,redundstatistics.count,matchdetails.dimension,matchdetails.rating,matchdetails.evaluation,matchdetails.evidence,expectedimpro,limitations,keychanges.keychangescontent,resumeopt.id",
                new QFilter[]{
                        new QFilter("interview.id", "=", interviewId)
                });
        if (reportDy == null) {
            LOG.warn("getInterviewReports: reportDy is null");
            return null;
        }
        result.put("overallRating", reportDy.getString("overallrating"));
        result.put("overallAssessment", reportDy.getString("overallassessment"));
        result.put("speechRate", reportDy.getLong("speechrate"));
        result.put("redundantWordsRate", reportDy.getString("redundantwordsrate"));

        Map<String, Object> redundStatistics = new HashMap<>(16);
        DynamicObjectCollection redundStatisticsDys = reportDy.getDynamicObjectCollection(
                "redundstatistics");
        // Each statistics entry becomes a word-to-count pair, the same shape the redundant-word
        // prompt produced.
        for (DynamicObject redundStatisticsDy : redundStatisticsDys) {
            redundStatistics.put(String.valueOf(redundStatisticsDy.getString("redundantwords")),
                    redundStatisticsDy.getLong("count"));
        }

        result.put("redundStatistics", redundStatistics);

        // 获取问答记录
        List<Map<String, Object>> interviewAnalyses = new ArrayList<>(10);
        // Lists only records of type 00 and 10 questions; follow-up answers are fetched separately
        // for each main question below.
        DynamicObject[] qaRecordDys = qaRecordServiceHelper.query(
                "id,question.questiontext,startotalrating,voiceurl,staranalysis,suggestedword,predictquestion,question.id,answer_tag,responsetime",
                new QFilter[]{
                        new QFilter("interview.id", "=", interviewId)
                                .and("question.type", "in", new String[]{"00", "10"})
                });
        if (qaRecordDys == null || qaRecordDys.length == 0) {
            LOG.warn("getInterviewReports: qaRecordDys is null");
            return null;
        }

        // 获取所有问答记录对应的问题id
        List<Long> questionIds = new ArrayList<>(10);
        for (DynamicObject qaRecordDy : qaRecordDys) {
            questionIds.add(qaRecordDy.getLong("question.id"));
        }
        Map<Long, DynamicObject> questionMap = new HashMap<>(16);
        // 获取所有问题
        if (!questionIds.isEmpty()) {
            DynamicObject[] questionDys = questionServiceHelper.query("id,questionindex,questiontext",
                    new QFilter[]{
                            new QFilter("id", "in", questionIds.toArray())
                    });
            for (DynamicObject dy : questionDys) {
                questionMap.put(dy.getLong("id"), dy);
            }
        }

        for (DynamicObject qaRecordDy : qaRecordDys) {
            Map<String, Object> interviewAnalysis = new HashMap<>(16);

            Long questionId = qaRecordDy.getLong("question.id");
            DynamicObject questionDy = questionMap.get(questionId);
            if (questionDy == null) {
                LOG.warn("getInterviewReports: questionDy is null");
                continue;
            }
            interviewAnalysis.put("questionIndex", questionDy.getString("questionindex"));
            interviewAnalysis.put("question", questionDy.getString("questiontext"));
            interviewAnalysis.put("answer", qaRecordDy.getString("answer_tag"));
            interviewAnalysis.put("responseTime", qaRecordDy.getLong("responsetime"));

            // Follow-ups are found as type 20 questions of this interview that share the main
            // question's questionindex. This costs one query per main question, plus one record
            // query per follow-up.
            DynamicObject[] mainQes2FolQesDys = questionServiceHelper.query(
                    "id,questiontext,voiceurl,folquestionindex", new QFilter[]{
                            new QFilter("questionindex", "=",
                                    questionDy.getLong("questionindex"))
                                    .and("type", "=", "20")
                                    .and("interview.id", "=", interviewId)
                    });
            if (mainQes2FolQesDys != null && mainQes2FolQesDys.length > 0) {
                List<Map<String, Object>> folQuestionsList = new ArrayList<>();
                for (int i = 0; i < mainQes2FolQesDys.length; i++) {
                    DynamicObject folQuestionDy = mainQes2FolQesDys[i];
                    // A follow-up that has no answer record is left out of the list.
                    DynamicObject folRecordDy = qaRecordServiceHelper.queryOne(
                            "id,answer_tag,responsetime,voiceurl,folquestionindex",
                            new QFilter[]{
                                    new QFilter("question.id", "=",
                                            folQuestionDy.getLong("id"))
                            });
                    if (folRecordDy != null) {
                        Map<String, Object> folQuestionMap = new HashMap<>(16);
                        folQuestionMap.put("folQuestionIndex", folQuestionDy.getLong("folquestionindex"));
                        folQuestionMap.put("folQuestion", folQuestionDy.getString("questiontext"));
                        folQuestionMap.put("folAnswer", folRecordDy.getString("answer_tag"));
                        folQuestionMap.put("folResponseTime", folRecordDy.getLong("responsetime"));
                        String folVoiceUrl = folRecordDy.getString("voiceurl");
                        if (HRStringUtils.isNotEmpty(folVoiceUrl)) {
                            // Voice links are the attachment download URL with the current global
                            // session id appended as access_token.
                            String fullVoiceUrl =
                                    UrlService.getAttachmentDownloadUrl(folVoiceUrl) + "&access_token="
                                            + RequestContext.get().getGlobalSessionId();
                            folQuestionMap.put("folVoiceUrl", fullVoiceUrl);
                        }
                        folQuestionsList.add(folQuestionMap);
                    }
                }
                // Follow-ups are sorted numerically by folquestionindex, so 2, 10, 3 becomes 2, 3,
                // 10.
                folQuestionsList.sort(Comparator.comparingInt(item -> Integer.parseInt(item.get("folQuestionIndex").toString())));
                interviewAnalysis.put("folQuestions", folQuestionsList);
            }

            interviewAnalysis.put("starTotalRating", qaRecordDy.getString("startotalrating"));

            String voiceUrl = qaRecordDy.getString("voiceurl");
            if (HRStringUtils.isNotEmpty(voiceUrl)) {
                String url =
                        UrlService.getAttachmentDownloadUrl(voiceUrl) + "&access_token="
                                + RequestContext.get().getGlobalSessionId();
                interviewAnalysis.put("voiceUrl", url);
            }
            interviewAnalysis.put("starAnalysis",
                    qaRecordDy.getString("staranalysis"));
            interviewAnalysis.put("suggestedWord",
                    qaRecordDy.getString("suggestedword"));

            // predictquestion is stored as JSON text and returned parsed into a list.
            interviewAnalysis.put("predictQuestion",
                    JSON.parseObject(qaRecordDy.getString("predictquestion"), List.class));

            interviewAnalyses.add(interviewAnalysis);
        }
        // Main questions are likewise sorted numerically by questionindex.
        interviewAnalyses.sort(Comparator.comparingInt(item -> Integer.parseInt(item.get("questionIndex").toString())));
        result.put("interviewAnalysis", interviewAnalyses);

        DynamicObjectCollection matchDetailsDys = reportDy.getDynamicObjectCollection("matchdetails");
        List<Map<String, Object>> matchDetails = new ArrayList<>(10);
        for (DynamicObject matchDetailsDy : matchDetailsDys) {
            Map<String, Object> matchDetail = new HashMap<>(16);
            matchDetail.put("dimension", matchDetailsDy.getString("dimension"));
            matchDetail.put("rating", matchDetailsDy.getString("rating"));
            matchDetail.put("evaluation", matchDetailsDy.getString("evaluation"));
            matchDetail.put("evidence", matchDetailsDy.getString("evidence"));

            matchDetails.add(matchDetail);
        }
        result.put("matchDetails", matchDetails);

        DynamicObjectCollection keyChanges = reportDy.getDynamicObjectCollection("keychanges");
        Map<String, Object> optSummary = new HashMap<>(16);

        // A resumeopt id of zero means no optimized resume was linked; optsummary is then an empty
        // map rather than absent.
        long resumeOptId = reportDy.getLong("resumeopt.id");
        // 有优化简历才返回相关总结性的数据
        if (resumeOptId != 0) {
            List<String> keyChangesContents = new ArrayList<>(10);
            for (DynamicObject keyChange : keyChanges) {
                keyChangesContents.add(keyChange.getString("keychangescontent"));
            }
            optSummary.put("keychangescontent", keyChangesContents);

            optSummary.put("expectedimpro", reportDy.getString("expectedimpro"));
            optSummary.put("limitations", reportDy.getString("limitations"));

            DynamicObject origResumesDy = origResumesServiceHelper.queryOne("id,rawtext_tag", resumeOptId);
            optSummary.put("optResumeId", origResumesDy.getLong("id"));
            optSummary.put("resumeopt", origResumesDy.getString("rawtext_tag"));
        }
        result.put("optsummary", optSummary);

        // reportStatus here always equals the generated code, since every other status returned
        // earlier.
        result.put("reportStatus", interviewDy.getString("reportstatus"));
        LOG.info("getInterviewReport. end interviewId:{}", interviewId);
        return result;
    }
}
