/*
 * Persists analysis results into interview report records (entity recru_edu_intvreport) and into
 * per-question QA records. saveOverallAssessment runs first: it builds the report row from a JSON
 * assessment and returns the report's id. saveRedundantWords and saveOptimizeResume take that id
 * to load the same row and add their results to it. saveItemByItemEva works on its own, matching
 * per-question results to one interview's QA records by question id. The static lookup gathers
 * reports for many interviews into a map keyed by interview id, using the one shared helper.
 */
package kd.tsc.recru.business.domain.edu.interview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;

/**
 * 面试报告相关
 */
public class InterviewReportService {

    private static final Log LOG = LogFactory.getLog(InterviewReportService.class);

    /**
     * Shared helper for the report entity, used only by the static lookup; the instance methods
     * each build their own helper per call.
     */
    private static final HRBaseServiceHelper REPORT_SERVICE_HELPER = new HRBaseServiceHelper("recru_edu_intvreport");

    /**
     * 保存总体评价
     *
     * @param overallAssessment 总体评价
     * @param interviewId       面试id
     * @return 面试报告id
     */
    public long saveOverallAssessment(String overallAssessment, long interviewId) {
        LOG.info("saveOverallAssessment. save start");
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper("recru_edu_intvreport");
        HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_edu_interview");
        HRBaseServiceHelper stdJobServiceHelper = new HRBaseServiceHelper("recru_edu_stdjob");
        HRBaseServiceHelper origResumeServiceHelper = new HRBaseServiceHelper("recru_edu_origresumes");

        // Loads the interview by id, because its job and resume references are what the new report
        // links to; all three lookups must succeed before anything is built.
        DynamicObject interviewDy = interviewServiceHelper.queryOne("id,job.id,resume.id,reportstatus",
                new QFilter[]{new QFilter("id", "=", interviewId)});
        // 如果面试记录不存在，直接返回
        if (interviewDy == null) {
            LOG.warn("saveOverallAssessment. interviewDy is null");
            // A return of 0 means no report was created; the two checks below return 0 in the same
            // way, without throwing.
            return 0L;
        }

        // 查询标准岗位
        DynamicObject stdJobDy = stdJobServiceHelper.queryOne("id", interviewDy.getLong("job.id"));
        // 如果标准岗位有问题，直接返回
        if (stdJobDy == null) {
            LOG.warn("saveOverallAssessment. stdJobDy is null");
            return 0L;
        }

        // 查询简历
        DynamicObject origResumeDy = origResumeServiceHelper.queryOne("id",
                interviewDy.getLong("resume.id"));
        // 如果简历表未找到，直接返回
        if (origResumeDy == null) {
            LOG.warn("saveOverallAssessment. origResumeDy is null");
            return 0L;
        }

        // The JSON must hold an overall_assessment object and a dimension_ratings array;
        // fastjson's JSONObject is a Map, so the parsed result is used directly as one, and a
        // missing overall_assessment key makes the casts below throw.
        Map<String, Object> overallAssessmentMap = JSON.parseObject(overallAssessment);
        // 面试报告
        DynamicObject interviewReportDy = reportServiceHelper.generateEmptyDynamicObject();
        // 生成面试报告编号
        long id = ID.genLongId();
        // 当前登录人id
        long currUserId = RequestContext.get().getCurrUserId();
        // 当前时间
        Date date = new Date();
        // 编号
        interviewReportDy.set("number", String.valueOf(id));
        interviewReportDy.set("name", String.valueOf(id));
        interviewReportDy.set("status", "C");
        interviewReportDy.set("enable", 1);
        // Creator and modifier both take the current user, and both timestamps share one Date, so
        // they are equal on creation.
        interviewReportDy.set("creator", currUserId);
        interviewReportDy.set("createtime", date);
        interviewReportDy.set("modifier", currUserId);
        interviewReportDy.set("modifytime", date);
        interviewReportDy.set("org", RequestContext.get().getOrgId());
        interviewReportDy.set("interview", interviewId); // 面试记录
        interviewReportDy.set("job", stdJobDy.getLong("id")); // 标准岗位id
        interviewReportDy.set("resume", origResumeDy.getLong("id"));

        // 面试报告总体评分
        interviewReportDy.set("overallassessment", ((JSONObject) overallAssessmentMap.get("overall_assessment")).get("summary"));
        interviewReportDy.set("overallrating", ((JSONObject) overallAssessmentMap.get("overall_assessment")).get("overall_rating"));
        interviewReportDy.set("overallratingicon", ((JSONObject) overallAssessmentMap.get("overall_assessment")).get("overall_rating_icon"));

        // 各维度评分
        DynamicObjectCollection interviewReportEntry = interviewReportDy.getDynamicObjectCollection("matchdetails");
        // Each dimension_ratings element becomes one matchdetails row, so two elements give two
        // rows and an empty array leaves the entry empty.
        List<Map<String, Object>> dimensionRatings = (List<Map<String, Object>>) overallAssessmentMap.get("dimension_ratings");
        for (Map<String, Object> dimensionRating : dimensionRatings) {
            DynamicObject interviewReportObj = interviewReportEntry.addNew();
            interviewReportObj.set("dimension", dimensionRating.get("dimension"));
            interviewReportObj.set("rating", dimensionRating.get("rating"));
            interviewReportObj.set("evaluation", dimensionRating.get("evaluation"));
            interviewReportObj.set("evidence", dimensionRating.get("evidence"));
        }
        // 保存面试报告
        reportServiceHelper.saveOne(interviewReportDy);

        LOG.info("saveOverallAssessment. save end");

        // This id is the one callers pass to saveRedundantWords and saveOptimizeResume to update
        // the same report.
        return interviewReportDy.getLong("id");
    }

    /**
     * 保存口头禅相关内容
     *
     * @param redundantWordsResult 口头禅结果
     * @param interviewReportId    面试报告id
     */
    public void saveRedundantWords(Map<String, Object> redundantWordsResult, long interviewReportId) {
        LOG.info("saveRedundantWords. save start");
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper("recru_edu_intvreport");

        // 口头禅统计
        DynamicObject interviewReportDy = reportServiceHelper.queryOne("id,speechrate,redundantwordsrate," +
                "redundstatistics.id,redundstatistics.redundantwords,redundstatistics.count", new QFilter[]{new QFilter("id", "=", interviewReportId)});

        // String.valueOf turns a missing value into the text "null" rather than failing, so an
        // absent rate is stored as that text.
        String speechRate = String.valueOf(redundantWordsResult.get("speechRate"));
        String redundantWordsRate = String.valueOf(redundantWordsResult.get("redundantWordsRate"));
        // Maps each filler word to its count; the first three rows are the first three entries the
        // map's iterator yields, not the three highest counts.
        Map<String, Object> redundStatisticsMap = (Map<String, Object>) redundantWordsResult.get("redundStatistics");
        interviewReportDy.set("speechrate", speechRate);
        interviewReportDy.set("redundantwordsrate", redundantWordsRate);

        // 口头禅统计表
        Iterator<Map.Entry<String, Object>> iterator = redundStatisticsMap.entrySet().iterator();
        // Caps the rows at 3: for example, 5 entries give 3 rows, 2 entries give 2 rows, and an
        // empty map gives none.
        int size = Math.min(redundStatisticsMap.size(), 3);
        DynamicObjectCollection redundStatisticsEntry = interviewReportDy.getDynamicObjectCollection("redundstatistics");
        // 最多取前3行存表
        for (int i = 0; i < size; i++) {
            DynamicObject redundStatisticsObj = redundStatisticsEntry.addNew();
            if (!iterator.hasNext()) {
                // 当前 Map 中的键值对数量不足 3 个
                break;
            }
            Map.Entry<String, Object> entry = iterator.next();
            redundStatisticsObj.set("redundantwords", entry.getKey());
            redundStatisticsObj.set("count", entry.getValue());
        }

        // 保存面试报告
        reportServiceHelper.updateOne(interviewReportDy);

        LOG.info("saveRedundantWords. save end");
    }

    /**
     * 保存逐条点评
     *
     * @param itemByItemEva 逐条点评
     * @param interviewId   面试id
     */
    public void saveItemByItemEva(String itemByItemEva, long interviewId) {
        LOG.info("saveItemByItemEva. save start");
        HRBaseServiceHelper qaRecordServiceHelper = new HRBaseServiceHelper("recru_edu_qarecord");
        // 逐条点评
        Map<String, Object> itemByItemEvaMap = JSON.parseObject(itemByItemEva);
        // results is a JSON array, and each element must carry a question_analysis object with
        // question_id, star_assessment, suggested_answer and predicted_follow_ups.
        List<Map<String, Object>> results = (List<Map<String, Object>>) itemByItemEvaMap.get("results");
        List<DynamicObject> qaRecordDyAll = new ArrayList<>(10);

        DynamicObject[] qaRecordDys = qaRecordServiceHelper.query("id,question,startotalrating,staranalysis," +
                "suggestedword,predictquestion", new QFilter[]{new QFilter("interview.id", "=", interviewId)});
        // Keys the interview's QA records by question id as a string so that they match
        // String.valueOf of the JSON question_id; for example, both 1001 and "1001" give the key
        // "1001".
        Map<String, DynamicObject> quesId2QaRecordDy = new HashMap<>(16);
        for (DynamicObject qaRecordDy : qaRecordDys) {
            quesId2QaRecordDy.put(String.valueOf(qaRecordDy.getLong("question.id")), qaRecordDy);
        }
        // 更新问答记录
        for (int i = 0; i < results.size(); i++) {
            Map<String, Object> result = results.get(i);
            Map<String, Object> question_analysis = (Map<String, Object>) result.get("question_analysis");
            String questionId = String.valueOf(question_analysis.get("question_id"));
            DynamicObject qaRecordDy = quesId2QaRecordDy.get(questionId);
            Map<String, Object> starAssessment = (Map<String, Object>) question_analysis.get("star_assessment");
            qaRecordDy.set("startotalrating", starAssessment.get("STAR_total_rating"));
            qaRecordDy.set("staranalysis", starAssessment.get("summary"));
            Map<String, Object> suggestedAnswer = (Map<String, Object>) question_analysis.get("suggested_answer");
            qaRecordDy.set("suggestedword", suggestedAnswer.get("optimized_script"));
            Map<String, Object> predictedFollowUps = (Map<String, Object>) question_analysis.get("predicted_follow_ups");
            // The list of follow-up questions is serialized again into a single JSON string field.
            qaRecordDy.set("predictquestion", JSON.toJSONString(predictedFollowUps.get("questions")));

            // Records are collected here and written in one batch update after the loop.
            qaRecordDyAll.add(qaRecordDy);
        }
        // 保存问答记录
        qaRecordServiceHelper.update(qaRecordDyAll.toArray(new DynamicObject[0]));

        LOG.info("saveItemByItemEva. save end");
    }

    /**
     * 保存优化简历
     *
     * @param optimizeResume  优化简历
     * @param interviewReportId 面试报告Id
     */
    public void saveOptimizeResume(Map<String, Object> optimizeResume, long interviewReportId) {
        LOG.info("saveOptimizeResume. save start");
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper("recru_edu_intvreport");

        // Loads the report with its existing keychanges rows; the given id must match a report.
        DynamicObject interviewReportDy = reportServiceHelper.queryOne("id,expectedimpro," +
                "limitations,keychanges.keychangescontent,resumeopt.id", new QFilter[]{new QFilter("id", "=", interviewReportId)});

        // gptResult holds a JSON string that is parsed here; ResumesOptId must arrive as a boxed
        // Long, because an Integer would fail the cast.
        Map<String, Object> optimizeResumeMap = JSON.parseObject(String.valueOf(optimizeResume.get("gptResult")));
        long resumesOptId = (Long) optimizeResume.get("ResumesOptId");

        // 优化简历Id
        interviewReportDy.set("resumeopt" , resumesOptId);
        // 总结
        Map<String, Object> optimizationSummary = (Map<String, Object>) optimizeResumeMap.get("optimization_summary");
        interviewReportDy.set("expectedimpro", optimizationSummary.get("expected_improvement"));// 预期改进
        interviewReportDy.set("limitations", optimizationSummary.get("limitations"));// 局限性

        // 优化简历里面的主要修改内容
        List<String> keyChanges = (List<String>) optimizationSummary.get("key_changes");
        DynamicObjectCollection keyChangesEntry = interviewReportDy.getDynamicObjectCollection("keychanges");
        for (String keyChange : keyChanges) {
            DynamicObject keyChangeObj = keyChangesEntry.addNew();
            keyChangeObj.set("keychangescontent", keyChange);
        }
        reportServiceHelper.update(new DynamicObject[]{interviewReportDy});
        LOG.info("saveOptimizeResume. save end");
    }

    /**
     * 使用多个面试id，查询面试报告
     * @param interviewIds 面试id集合
     * @return 面试报告map key为面试id，value为面试报告
     */
    public static Map<Long, DynamicObject> queryInterviewReportsByInterviewIds(List<Long> interviewIds) {
        LOG.info("queryInterviewReportsByInterviewIds. interviewIds:{}", interviewIds);
        Map<Long, DynamicObject> reportMap = new HashMap<>(16);
        // An empty list skips the query and yields an empty map.
        if (!interviewIds.isEmpty()) {
            DynamicObject[] reportDys = REPORT_SERVICE_HELPER.query("id,overallrating,overallratingicon,interview.id",
                    new QFilter[]{new QFilter("interview.id", "in", interviewIds.toArray())});
            for (DynamicObject dy : reportDys) {
                // If several reports share an interview id, the last one returned overwrites the
                // earlier ones in the map.
                reportMap.put(dy.getLong("interview.id"), dy);
            }
        }
        return reportMap;
    }
}
