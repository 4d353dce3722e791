/*
 * Builds an AI interview report by sending an interview's question-and-answer record to
 * large-model prompts and saving the parsed replies as a recru_interviewreport record. For the
 * KSAE analysis the prompt also gets the candidate's parsed resume and the job portrait.
 * generateInterviewReport drives the flow: it first gathers the summary, strengths, weaknesses,
 * labels and KSAE text, then maps them into header fields and three entry collections. Each getter
 * re-calls the model until the reply has the expected key and JSON shape or its retry budget runs
 * out. After the save, the interview's report status is set to completed and a result message is
 * sent for its session. asyncGenerateInterviewReport runs the same flow on a shared static pool,
 * and getReportCountByPositionUserId separately counts saved reports for positions a user
 * published.
 */
package kd.tsc.recru.business.application.interview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.message.MessageCenterApp;
import kd.tsc.recru.business.application.position.PositionApp;
import kd.tsc.recru.business.domain.interview.InterviewManageService;
import kd.tsc.recru.business.domain.interview.InterviewReportService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRMServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.enums.aiinterview.InterviewReportStatusEnum;

/**
 * Holds no per-call state apart from the logger, so callers create a new instance wherever needed,
 * while the static pool below is shared by every instance.
 */
public class InterviewReportApp {

    private final Log LOGGER = LogFactory.getLog(InterviewReportApp.class);

    /**
     * One pool for the whole class, so asynchronous report runs started from any instance share
     * its workers.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool(
            "kd.tsc.recru.business.application.interview.InterviewReportApp", 1, 4);

    /**
     * Entity used both to check whether an interview already has a report and to store the new
     * one.
     */
    private static final String RECRU_INTERVIEWREPORT = "recru_interviewreport";

    /**
     * 生成面试报告
     * @param interviewId 面试
     */
    public void generateInterviewReport(Long interviewId) {
        HRBaseServiceHelper reportServiceHelper = new HRBaseServiceHelper(RECRU_INTERVIEWREPORT);
        // A report per interview is written at most once by this path: when one exists the method
        // only logs, so no model call, status update or message happens again.
        boolean exists = reportServiceHelper.isExists(new QFilter("interview", "=", interviewId));
        if (exists) {
            LOGGER.info("generateInterviewReport: interviewId={}, report exists", interviewId);
        } else {
            // The same timestamp and user fill both the creator and the modifier fields below.
            Date currentTime = new Date();
            long currUserId = RequestContext.get().getCurrUserId();
            // The five model-backed values are fetched before the try block, so an exception
            // thrown while fetching them leaves this method, while failures from the mapping step
            // onward are only logged.
            String interviewSummary = getInterviewSummary(interviewId);
            String personalStrengths = getPersonalStrengths(interviewId);
            String personalWeaknesses = getPersonalWeaknesses(interviewId);
            String interviewLabels = getInterviewLabels(interviewId);
            String ksaeModelAnalysis = getKSAEModelAnalysis(interviewId);

            try {
                DynamicObject report = reportServiceHelper.generateEmptyDynamicObject();
                // 面试主键
                report.set("interview", interviewId);
                // 面试总结
                report.set("summary", interviewSummary);
                // 候选人优势分页签
                DynamicObjectCollection strengthEntry = report.getDynamicObjectCollection("strengthentry");
                // Each entry setter parses its JSON text and appends rows; blank text adds no
                // rows, and unrecognised strength or weakness text falls back to a single default
                // row.
                setStrengthEntry(personalStrengths, strengthEntry);
                // 候选人劣势分页签
                DynamicObjectCollection weaknessEntry = report.getDynamicObjectCollection("weaknessentry");
                setWeaknessEntry(personalWeaknesses, weaknessEntry);
                // 候选人标签分页签
                DynamicObjectCollection labelEntry = report.getDynamicObjectCollection("interviewlabelentry");
                setLabelEntry(interviewLabels, labelEntry);
                // 匹配度
                BigDecimal average = getMatchDegree(ksaeModelAnalysis);
                report.set("matchdegree", average);
                // KSAE分析
                report.set("ksaeanalysis_tag", ksaeModelAnalysis);

                // 视频地址
                InterviewManageService manageService = new InterviewManageService();
                // The interview row supplies the video address here and the session id used for
                // the message after saving.
                DynamicObject interview = manageService.queryInterview(interviewId);
                String videoUrl = interview.getString("videourl");
                report.set("videourl", videoUrl);

                // 编号
                report.set("number", String.valueOf(interviewId));
                // 名称
                report.set("name", String.valueOf(interviewId));
                // 状态
                report.set("status", "C");
                // 数据状态
                report.set("enable", "1");
                // 创建人
                report.set("creator", currUserId);
                // 创建时间
                report.set("createtime", currentTime);
                // 修改人
                report.set("modifier", currUserId);
                // 修改时间
                report.set("modifytime", currentTime);
                // The status update and the message below run only after this save returns, so a
                // failed save leaves the report status unchanged and sends nothing.
                reportServiceHelper.saveOne(report);
                LOGGER.info("generateInterviewReport: interviewId={}, report generated success", interviewId);

                // 更新面试报告状态为已完成
                manageService.updateInterviewReportStatus(interviewId, InterviewReportStatusEnum.COMPLETED.getCode());

                // 发送消息
                MessageCenterApp messageCenterService = new MessageCenterApp();
                String sessionId = interview.getString("sessionid");
                LOGGER.info("generateInterviewReport: genInterViewResultMsg start", interviewId, sessionId);
                // The message service takes a set of session ids; a one-element set limits the
                // result message to this interview's session.
                messageCenterService.genInterViewResultMsg(Collections.singleton(sessionId));
                LOGGER.info("generateInterviewReport: genInterViewResultMsg success, interviewId={}, sessionId={}", interviewId, sessionId);
            } catch (Exception e) {
                // Errors from this block are logged and swallowed, so callers, including the
                // asynchronous path, get no exception back.
                LOGGER.warn("generateInterviewReport: interviewId={}, report generated error", interviewId, e);
            }
        }
    }

    /**
     * 获取匹配度
     * @param ksaeModelAnalysis KSAE分析
     * @return 匹配度
     */
    private BigDecimal getMatchDegree(String ksaeModelAnalysis) {
        // Walks top-level items, then their matchList, then each subMatchDescList, adding up every
        // subMatchscore.
        BigDecimal sum = new BigDecimal(0);
        JSONArray ksaeMdoelJson = JSON.parseArray(ksaeModelAnalysis);
        int size = 0;
        for (int i = 0; i < ksaeMdoelJson.size(); i++) {
            JSONObject ksaeModel = (JSONObject) ksaeMdoelJson.get(i);
            if (ksaeModel.getJSONArray("matchList") != null) {
                JSONArray subMatchingJsonArray = ksaeModel.getJSONArray("matchList");
                for (int j = 0; j < subMatchingJsonArray.size(); j++) {
                    JSONObject subMatchingJson = (JSONObject) subMatchingJsonArray.get(j);
                    if (subMatchingJson.getJSONArray("subMatchDescList") != null) {
                        JSONArray subMatchingDescJsonArray = subMatchingJson.getJSONArray("subMatchDescList");
                        for (int k = 0; k < subMatchingDescJsonArray.size(); k++) {
                            JSONObject subMatchingDescJson = (JSONObject) subMatchingDescJsonArray.get(k);
                            String subMatchScore = subMatchingDescJson.getString("subMatchscore");
                            if(!HRStringUtils.isBlank(subMatchScore)){
                                if(subMatchScore.contains("%")){
                                    // A trailing percent sign is dropped, so "80%" counts as 80.
                                    subMatchScore = subMatchScore.replace("%", "");
                                }
                                // A score that is still not a plain number makes the BigDecimal
                                // constructor throw; nothing here catches it, so it reaches the
                                // catch in generateInterviewReport and no report is saved.
                                sum = sum.add(new BigDecimal(subMatchScore));
                            }
                            // The counter grows for every description, even one with a blank
                            // score, so a blank counts as zero: scores "80%", "90" and blank give
                            // 170 / 3 = 56.7.
                            size++;
                        }
                    }
                }
            }
        }
        // 计算平均匹配度
        BigDecimal average = new BigDecimal(0);
        // With no descriptions at all the result stays 0 rather than dividing by zero; otherwise
        // the quotient keeps one decimal with half-up rounding, e.g. 170 / 4 = 42.5.
        if (size != 0) {
            average = sum.divide(new BigDecimal(size),1,RoundingMode.HALF_UP);
        }
        return average;
    }

    /**
     * 候选人标签分页签
     * @param interviewLabels 候选人标签
     * @param labelEntry 候选人标签分页签
     */
    private void setLabelEntry(String interviewLabels, DynamicObjectCollection labelEntry) {
        // Expects an object whose tags array holds strings and adds one label row per tag; blank
        // text adds nothing.
        if(HRStringUtils.isNotBlank(interviewLabels)){
            try {
                JSONObject labelJson = JSON.parseObject(interviewLabels);
                if(labelJson.containsKey("tags")){
                    JSONArray tags = labelJson.getJSONArray("tags");
                    for (int i = 0; i < tags.size(); i++) {
                        String tag = (String)tags.get(i);
                        DynamicObject labelObj =labelEntry.addNew();
                        labelObj.set("interviewlabel", tag);
                    }
                }
            } catch (Exception e) {
                // Unlike strengths and weaknesses there is no fallback row: a parse failure or
                // non-string tag is only logged, and rows added before the failure stay in the
                // entry.
                LOGGER.warn("setLabelEntry error", e);
            }
        }
    }

    /**
     * 候选人劣势分页签
     * @param personalWeaknesses 候选人劣势
     * @param weaknessEntry 候选人劣势分页签
     */
    private void setWeaknessEntry(String personalWeaknesses, DynamicObjectCollection weaknessEntry) {
        // Expects an object whose disadvantages array holds title and content pairs, one weakness
        // row each.
        if(HRStringUtils.isNotBlank(personalWeaknesses)){
            try {
                JSONObject weaknessJson = JSON.parseObject(personalWeaknesses);
                if (weaknessJson.containsKey("disadvantages")) {
                    JSONArray disadvantagesJsonArray = weaknessJson.getJSONArray("disadvantages");
                    for (int i = 0; i < disadvantagesJsonArray.size(); i++) {
                        JSONObject disadvantage = (JSONObject) disadvantagesJsonArray.get(i);
                        String title = disadvantage.getString("title");
                        String content = disadvantage.getString("content");
                        DynamicObject weaknessObj = weaknessEntry.addNew();
                        weaknessObj.set("weaknesstitle", title);
                        weaknessObj.set("weaknesscontent", content);
                    }
                } else {
                    // Valid JSON without the disadvantages key is kept as one default row holding
                    // the raw text.
                    noAnalyzeWeakness(personalWeaknesses, weaknessEntry);
                }
            } catch (Exception e) {
                LOGGER.warn("setWeaknessEntry error", e);
                // On a parse failure the fallback row is appended after any rows the loop already
                // added.
                noAnalyzeWeakness(personalWeaknesses, weaknessEntry);
            }
        }
    }

    /**
     * 未解析出劣势时写入默认条目
     * @param personalWeaknesses 候选人劣势
     * @param weaknessEntry 候选人劣势分页签
     */
    private void noAnalyzeWeakness(String personalWeaknesses, DynamicObjectCollection weaknessEntry) {
        // The fallback row pairs a localized fixed title with the raw model text as content, so an
        // unrecognised reply is still shown.
        String title = ResManager.loadKDString("回答模糊", "InterviewReportApp_1", "tsc-recru-business");
        DynamicObject weaknessObj =weaknessEntry.addNew();
        weaknessObj.set("weaknesstitle", title);
        weaknessObj.set("weaknesscontent", personalWeaknesses);
    }

    /**
     * 候选人优势分页签
     * @param personalStrengths 候选人优势
     * @param strengthEntry 候选人优势分页签
     */
    private void setStrengthEntry(String personalStrengths, DynamicObjectCollection strengthEntry) {
        // Same rules as the weakness setter, keyed on advantages and writing strength fields.
        if(HRStringUtils.isNotBlank(personalStrengths)){
            try {
                JSONObject strengthJson = JSON.parseObject(personalStrengths);
                if(strengthJson.containsKey("advantages")){
                    JSONArray advantagesJsonArray = strengthJson.getJSONArray("advantages");
                    for (int i = 0; i < advantagesJsonArray.size(); i++) {
                        JSONObject advantage = (JSONObject) advantagesJsonArray.get(i);
                        String title = advantage.getString("title");
                        String content = advantage.getString("content");
                        DynamicObject strengthObj = strengthEntry.addNew();
                        strengthObj.set("strengthtitle", title);
                        strengthObj.set("strengthcontent", content);
                    }
                } else {
                    noAnalyzeStrength(personalStrengths, strengthEntry);
                }
            } catch (Exception e) {
                LOGGER.warn("setStrengthEntry error", e);
                // The fallback row follows any rows the loop added before the exception.
                noAnalyzeStrength(personalStrengths, strengthEntry);
            }
        }
    }

    /**
     * 未解析出优势时写入默认条目
     * @param personalStrengths 候选人优势
     * @param strengthEntry 候选人优势分页签
     */
    private void noAnalyzeStrength(String personalStrengths, DynamicObjectCollection strengthEntry) {
        // Besides writing the fallback row, the raw text is logged for later inspection.
        String title = ResManager.loadKDString("未体现优势", "InterviewReportApp_0", "tsc-recru-business");
        DynamicObject strengthObj =strengthEntry.addNew();
        strengthObj.set("strengthtitle", title);
        strengthObj.set("strengthcontent", personalStrengths);
        LOGGER.info("noStrength:  personalStrengths={}", personalStrengths);
    }

    /**
     * 异步生成面试报告
     * @param interviewId 面试
     */
    public void asyncGenerateInterviewReport(Long interviewId) {
        // Queues the whole generation on the shared pool and returns at once; the outcome is
        // visible only through the log and the saved data.
        THREAD_POOL.execute(() -> generateInterviewReport(interviewId));
    }

    /**
     * 获取面试总结
     * @param interviewId 面试
     * @return 面试总结
     */
    public String getInterviewSummary(Long interviewId) {
        // 获取提示语ID
        long promptId = AIPromptService.getPromptId("interviewSummaryPrompt");
        // 获取面试结果数据
        String summary = getInterviewReportDataFormGPT(interviewId, promptId);
        // One call with no retry or JSON check: the summary is whatever
        // getInterviewReportDataFormGPT returned, empty when the model call reports an error.
        LOGGER.info("getInterviewSummary: interviewId={}, promptId={}, summary={}", interviewId, promptId, summary);
        return summary;
    }

    /**
     * 获取个人优势
     * @param interviewId 面试
     * @return 个人优势
     */
    public String getPersonalStrengths(Long interviewId) {
        // 获取提示语ID
        long promptId = AIPromptService.getPromptId("personalStrengthsPrompt");
        // 获取面试结果数据
        String personalStrengths = getInterviewReportDataFormGPT(interviewId, promptId);
        try {
            // One call has already been made; if its reply lacks the key or does not parse as an
            // object, up to two more calls follow, three in total.
            if (!personalStrengths.contains("advantages") || !isJsonObjectString(personalStrengths)) {
                for (int i = 0; i < 2; i++) {
                    personalStrengths = getInterviewReportDataFormGPT(interviewId, promptId);
                    if (personalStrengths.contains("advantages") && isJsonObjectString(personalStrengths)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // An exception inside the retry loop keeps the last reply received and stops retrying.
            LOGGER.warn("getPersonalStrengths: interviewId={}, promptId={}, personalStrengths={}", interviewId, promptId, personalStrengths, e);
        }
        LOGGER.info("getPersonalStrengths: interviewId={}, promptId={}, personalStrengths={}", interviewId, promptId, personalStrengths);
        // A reply that still does not parse as an object becomes empty, so setStrengthEntry adds
        // no rows; a parseable reply without advantages is returned and later stored through the
        // fallback row.
        if (!isJsonObjectString(personalStrengths)) {
            personalStrengths = "";
        }
        return personalStrengths;
    }

    /**
     * 获取个人劣势
     * @param interviewId 面试
     * @return 个人劣势
     */
    public String getPersonalWeaknesses(Long interviewId) {
        // 获取提示语ID
        long promptId = AIPromptService.getPromptId("personalWeaknessesPrompt");
        // 获取面试结果数据
        String personalWeaknesses = getInterviewReportDataFormGPT(interviewId, promptId);
        try {
            // Weaknesses get a larger budget: up to five more calls, six in total.
            if (!personalWeaknesses.contains("disadvantages") || !isJsonObjectString(personalWeaknesses)) {
                for (int i = 0; i < 5; i++) {
                    personalWeaknesses = getInterviewReportDataFormGPT(interviewId, promptId);
                    if (personalWeaknesses.contains("disadvantages") && isJsonObjectString(personalWeaknesses)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("getPersonalStrengths: interviewId={}, promptId={}, personalStrengths={}", interviewId, promptId, personalWeaknesses, e);
        }
        LOGGER.info("getPersonalWeaknesses: interviewId={}, promptId={}, personalWeaknesses={}", interviewId, promptId, personalWeaknesses);
        // Same final rule as for strengths: unparseable text becomes empty and yields no weakness
        // rows.
        if (!isJsonObjectString(personalWeaknesses)) {
            personalWeaknesses = "";
        }
        return personalWeaknesses;
    }

    /**
     * 获取面试标签
     * @param interviewId 面试
     * @return 面试标签
     */
    public String getInterviewLabels(Long interviewId) {
        // 获取提示语ID
        long promptId = AIPromptService.getPromptId("interviewLabelsPrompt");
        // 获取面试结果数据
        String interviewLabels = getInterviewReportDataFormGPT(interviewId, promptId);

        try {
            // Labels use the strength budget: up to two more calls, three in total.
            if (!interviewLabels.contains("tags") || !isJsonObjectString(interviewLabels)) {
                for (int i = 0; i < 2; i++) {
                    interviewLabels = getInterviewReportDataFormGPT(interviewId, promptId);
                    if (interviewLabels.contains("tags") && isJsonObjectString(interviewLabels)) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("getInterviewLabels: interviewId={}, promptId={}, interviewLabels={}", interviewId, promptId, interviewLabels, e);
        }
        LOGGER.info("getInterviewLabels: interviewId={}, promptId={}, interviewLabels={}", interviewId, promptId, interviewLabels);
        if (!isJsonObjectString(interviewLabels)) {
            // Empty text leaves the label entry with no rows.
            interviewLabels = "";
        }
        return interviewLabels;
    }

    /**
     * 获取KSAE模型分析
     * @param interviewId 面试
     * @return KSAE模型分析
     */
    public String getKSAEModelAnalysis(Long interviewId) {
        String ksaeModelAnalysis = getKSAEModelAnalysisFromGPT(interviewId);
        try {
            // Same retry rule, but the reply must contain matchList and parse as a JSON array;
            // every retry also re-reads the question records, CV and job portrait.
            if(!ksaeModelAnalysis.contains("matchList") || !isJsonArrayString(ksaeModelAnalysis)){
                for (int i = 0; i < 2; i++) {
                    ksaeModelAnalysis = getKSAEModelAnalysisFromGPT(interviewId);
                    if (ksaeModelAnalysis.contains("matchList") && isJsonArrayString(ksaeModelAnalysis)) {
                        break;
                    }
                }
            }
            if (!isJsonArrayString(ksaeModelAnalysis)) {
                ksaeModelAnalysis = "[]";
            }
        } catch (Exception e) {
            // An exception, or a reply that is still no JSON array after the retries, switches the
            // result to an empty array, which getMatchDegree turns into 0.
            ksaeModelAnalysis = "[]";
            LOGGER.warn("generateInterviewReport: interviewId={}, getKSAEModelAnalysis error", interviewId, e);
        }
        return ksaeModelAnalysis;
    }

    /**
     * 根据岗位发布人统计面试报告数
     *
     * @param userId 用户id
     * @return 面试报告数
     */
    public Integer getReportCountByPositionUserId(Long userId) {
        PositionApp positionApp = new PositionApp();
        // Each stage below returns 0 as soon as it finds nothing: no positions, no interviews, or
        // no reports.
        List<DynamicObject> positionList = positionApp.getPublicPositionByUserId(userId);
        if (positionList.isEmpty()) {
            LOGGER.warn("countReportByPositionPublishUserId: userId={} positions not found", userId);
            return 0;
        }
        // 获取岗位Id集合并去重
        Set<Long> positionIdSet = positionList.stream().map(position -> position.getLong("id"))
                .collect(Collectors.toSet());
        // 去重转为List
        List<Long> positionIds = new ArrayList<>(positionIdSet);

        // Interviews for all distinct position ids are loaded in one call.
        InterviewManageApp interviewManageApp = new InterviewManageApp();
        List<DynamicObject> interviewList = interviewManageApp.getPublicInterviewManagement(positionIds);
        if (interviewList.isEmpty()) {
            LOGGER.warn("countReportByPositionPublishUserId: userId={} interviews not found", userId);
            return 0;
        }
        // 过滤掉流程状态为10和20的面试
        List<DynamicObject> interviews = interviewList.stream().filter(interview ->
                !interview.getString("flowstatus").equals("10") && !interview.getString("flowstatus").equals("20")
        ).collect(Collectors.toList());

        // Ids go into a set, so each interview is looked up once; the result is the number of
        // report rows returned for those ids.
        Set<Long> interviewIdSet = interviews.stream().map(interview -> interview.getLong("id"))
                .collect(Collectors.toSet());
        InterviewReportService reportService = new InterviewReportService();
        DynamicObject[] reports = reportService.getReportByInterviewId(interviewIdSet);
        if (HRArrayUtils.isEmpty(reports)) {
            LOGGER.warn("countReportByPositionPublishUserId: userId={} reports not found", userId);
            return 0;
        }
        return reports.length;
    }

    /**
     * True when fastjson parses the text as an object without throwing; the parsed value is
     * discarded, the check only gates retries and the final empty-string fallback.
     */
    private boolean isJsonObjectString(String jsonString) {
        try {
            JSONObject.parseObject(jsonString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Array counterpart used only for the KSAE reply.
     */
    private boolean isJsonArrayString(String jsonString) {
        try {
            JSONArray.parseArray(jsonString);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取面试结果数据
     * @param interviewId 面试
     * @return 面试结果数据
     */
    private String getInterviewReportDataFormGPT(Long interviewId, long promptId) {
        // Question records are re-read on every call, so each retry sends the current list again.
        InterviewReportService reportService = new InterviewReportService();
        List<Map<String, String>> questionRecordList = reportService.getQuestionRecord(interviewId);

        // prompt参数
        Map<String, String> param = new HashMap<>(16);
        // The list goes into the prompt as its toString form, not as JSON.
        param.put("interview_QA", questionRecordList.toString());

        // The input argument is always "start", so syncCallGPTPrompt never takes its empty-input
        // shortcut here.
        Map<String, Object> gptResult = syncCallGPTPrompt(promptId, "start", param);
        LOGGER.info("getInterviewCommonGPTData: call gpt prompt result={}", SerializationUtils.toJsonString(gptResult));
        Map<String, String> data = (Map<String, String>) gptResult.get("data");
        String errCode = (String) gptResult.get("errCode");
        // Only errCode "0" counts as success, and then llmValue is passed through
        // LLMJsonUtils.extractAndCleanJson; any other code yields an empty string, which the
        // callers' checks treat as a reply to retry.
        if ("0".equals(errCode)) {
            String llmValue = data.get("llmValue");
            return LLMJsonUtils.extractAndCleanJson(llmValue);
        } else {
            return "";
        }
    }

    /**
     * 获取KSAE模型分析
     * @param interviewId 面试
     * @return KSAE模型分析
     */
    private String getKSAEModelAnalysisFromGPT(Long interviewId) {
        // 获取面试问答记录
        InterviewReportService reportService = new InterviewReportService();
        List<Map<String, String>> questionRecordList = reportService.getQuestionRecord(interviewId);

        // The prompt id is looked up on every call, retries included.
        long promptId = AIPromptService.getPromptId("KSAEModelAnalysisPrompt");
        // prompt参数
        Map<String, String> param = new HashMap<>(16);
        // 面试问答记录
        param.put("interview_qa", questionRecordList.toString());
        // 获取候选人CV数据
        String candidateCV = getCandidateCV(interviewId);
        param.put("CV", candidateCV);
        // 获取岗位画像数据
        String jobPortrait = getJobPortrait(interviewId);
        param.put("job_profile", jobPortrait);

        Map<String, Object> gptResult = syncCallGPTPrompt(promptId, "start", param);
        LOGGER.info("getInterviewCommonGPTData: promptId={}, call gpt prompt result={}", promptId, SerializationUtils.toJsonString(gptResult));
        Map<String, String> data = (Map<String, String>) gptResult.get("data");
        String errCode = (String) gptResult.get("errCode");
        if ("0".equals(errCode)) {
            String llmValue = data.get("llmValue");
            // KSAE replies are normalised by AIPromptService.formatResult rather than the JSON
            // extractor used by the other prompts.
            return AIPromptService.formatResult(llmValue, false);
        } else {
            return "";
        }
    }

    /**
     * Reads the interview's session id, then the portrait row bound to that session, and returns
     * its portrait_tag; a missing interview or portrait gives an empty string.
     */
    private String getJobPortrait(Long interviewId) {
        HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
        DynamicObject interview = interviewServiceHelper.queryOne(
                "sessionid,candidate",
                new QFilter[]{new QFilter("id", "=", interviewId)});
        if (interview == null) {
            LOGGER.warn("getJobPortrait: interviewId={}, interview not found", interviewId);
            return "";
        }
        String sessionId = interview.getString("sessionid");
        HRBaseServiceHelper jobPortraitServiceHelper = new HRBaseServiceHelper("recru_ai_portrait");
        DynamicObject jobPortrait = jobPortraitServiceHelper.queryOne(
                "id,name,portrait_tag",
                new QFilter[]{new QFilter("session", "=", sessionId)});
        if (jobPortrait == null) {
            LOGGER.warn("getJobPortrait: interviewId={}, sessionId={}, jobPortrait not found", interviewId, sessionId);
            return "";
        }
        String portrait = jobPortrait.getString("portrait_tag");
        LOGGER.info("getJobPortrait: interviewId={}, sessionId={}, jobPortraitId={}", interviewId, sessionId, jobPortrait.getLong("id"));
        return portrait;
    }

    /**
     * 获取候选人CV数据
     * @param interviewId 面试
     * @return 候选人CV数据
     */
    private String getCandidateCV(Long interviewId) {
        // Follows interview, candidate, standard resume (through externalresumeid) and parsed
        // resume (matched on its resume field) to return markdowncontent_tag; the first missing
        // row ends the chain with an empty string.
        HRBaseServiceHelper interviewServiceHelper = new HRBaseServiceHelper("recru_ai_interview");
        DynamicObject interview = interviewServiceHelper.queryOne(
                "sessionid,candidate",
                new QFilter[]{new QFilter("id", "=", interviewId)});
        if (interview == null) {
            LOGGER.warn("getCandidateCV: interviewId={}, interview not found", interviewId);
            return "";
        }
        // 候选人id
        long candidateId = interview.getLong("candidate.id");
        // 获取候选人信息
        HRBaseServiceHelper candidateServiceHelper = new HRBaseServiceHelper("recru_candidate");
        DynamicObject candidate = candidateServiceHelper.queryOne(
                "id,type,externalresumeid",
                new QFilter("id", "=", candidateId));
        if (candidate == null) {
            LOGGER.warn("getCandidateCV: interviewId={}, candidateId={}, candidate not found", interviewId, candidateId);
            return "";
        }
        // 标准简历id
        long stdResumeId = candidate.getLong("externalresumeid.id");
        // 获取标准简历
        HRBaseServiceHelper stdResumeServiceHelper = new HRBaseServiceHelper("recru_standardresume");
        DynamicObject stdResume = stdResumeServiceHelper.queryOne(
                "id,resume",
                new QFilter[]{new QFilter("id", "=", stdResumeId)});
        if (stdResume == null) {
            LOGGER.warn("getCandidateCV: interviewId={}, stdResumeId={}, stdResume not found", interviewId, stdResumeId);
            return "";
        }
        // 获取解析简历
        long resumeId = stdResume.getLong("resume.id");
        HRBaseServiceHelper parseResumeHelper = new HRBaseServiceHelper("recru_parseresume");
        DynamicObject parseResume = parseResumeHelper.queryOne(
                "id,markdowncontent_tag",
                new QFilter[]{new QFilter("resume", "=", resumeId)});
        if (parseResume == null) {
            LOGGER.warn("getCandidateCV: interviewId={}, resumeId={}, parseResume not found", interviewId, resumeId);
            return "";
        }
        String markdownContentTag = parseResume.getString("markdowncontent_tag");
        LOGGER.info("getCandidateCV:interviewId={}, resumeId={}, parseResumeId={}", interviewId, resumeId, parseResume.getLong("id"));
        return markdownContentTag;
    }

    /**
     * Blocking call to the syncCall business service of GaiPromptService through HRMServiceHelper;
     * an empty input returns an empty map without calling, and the elapsed milliseconds are
     * logged.
     */
    private Map<String, Object> syncCallGPTPrompt(long promptId, String input, Map<String, String> param) {
        if (HRStringUtils.isEmpty(input)) {
            return new HashMap<>(0);
        }
        long start = System.currentTimeMillis();
        // The reply is cast unchecked to a map; callers read only its errCode and data entries.
        Map<String, Object> map = (Map<String, Object>) HRMServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                promptId, input, param);
        LOGGER.info("syncCallGPTPrompt# promptId={}, invoke GPT cost {}ms, ", promptId, System.currentTimeMillis() - start);
        return map;
    }

}
