/*
 * Prepares an AI mock interview and lists the current user's past interviews. interviewPrepare
 * charges one usage unit for the resume first, then builds a question bank from the job text, the
 * resume text and the chosen settings through an AI prompt. It stores the interview together with
 * a welcome line, the generated questions and a closing line. If no interview id comes back, it
 * returns the unit. Both prepare paths share one result shape: errMsg, a data map and a success
 * flag. getInterViewRecord batch-loads the reports, standard jobs and config values and types
 * once, then builds one row per interview.
 */
package kd.tsc.recru.business.application.edu.interview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.business.application.edu.job.JobApp;
import kd.tsc.recru.business.application.right.SkuRightApp;
import kd.tsc.recru.business.domain.edu.config.InterviewConfigService;
import kd.tsc.recru.business.domain.edu.interview.InterviewQuestionService;
import kd.tsc.recru.business.domain.edu.interview.InterviewReportService;
import kd.tsc.recru.business.domain.edu.interview.InterviewService;
import kd.tsc.recru.business.domain.edu.job.StdJobService;
import kd.tsc.recru.business.domain.edu.resume.ResumeService;
import kd.tsc.recru.business.domain.rights.BizReqMappingDomainService;
import kd.tsc.recru.business.domain.rights.RightRecordDomainService;
import kd.tsc.recru.business.domain.rights.SkuRightService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.dto.edu.InterviewDto;
import kd.tsc.recru.common.dto.edu.interviewConfigDto;
import kd.tsc.recru.common.enums.eduinterview.InterviewConfigTypeEnum;

/**
 * 面试流程功能
 */
public class InterviewManageApp {

    private static final Log LOG = LogFactory.getLog(InterviewManageApp.class);

    /**
     * 面试模拟准备主要流程
     *
     * @param resumeId
     * @param jobInfo
     * @param config
     */
    public Map<String, Object> interviewPrepare(long resumeId, Map<String, Object> jobInfo, List<String> config) {
        LOG.info("interviewPrepare start.resumeId:{} jobInfo:{} config:{}", resumeId, jobInfo, config);
        // 数量扣减
        SkuRightApp skuRightApp = new SkuRightApp(new RightRecordDomainService(), new BizReqMappingDomainService(), new SkuRightService());
        // One unit is charged before any work, keyed by a one-element list of the resume id. If
        // status is "0" or there is no data, the charge response itself goes back to the caller in
        // place of the usual errMsg/data/success map.
        Map<String, Object> reduceSkuResult = skuRightApp.reportShenInterviewUsedCountToCbb(null, Collections.singletonList(resumeId), 1);
        if ("0".equals(reduceSkuResult.get("status")) || reduceSkuResult.get("data") == null) {
            LOG.info("reduce sku is failed. interviewPrepare: {}", JSON.toJSONString(reduceSkuResult));
            return reduceSkuResult;
        }

        Map<String, Object> result;
        // Any exception is turned into a failure result with an empty data map. This keeps the
        // refund check below running instead of letting the exception escape with the unit still
        // charged.
        try {
            result = this.generateQuestionBank(resumeId, jobInfo, config);
        } catch (Exception e) {
            LOG.warn("interviewPrepare failed", e);
            result = new HashMap<>(16);
            result.put("errMsg", ResManager.loadKDString("生成面试题失败，请联系管理员！", "InterviewManageApp_6", "tsc-recru-business", new Object[0]));
            result.put("data", new HashMap<>(16));
            result.put("success", false);
        }

        Map<String, Object> data = (Map<String, Object>) result.get("data");
        // 面试流程失败了，扣减数量需要退回，数量修正
        if (data.isEmpty() || data.get("interviewId") == null) {
            skuRightApp.reportShenInterviewUsedCountToCbb(String.valueOf(resumeId), null, -1);
        }

        return result;
    }

    /**
     * 生成题库
     *
     * @param resumeId  简历id
     * @param jobInfo   jobInfo
     * @param config    配置
     */
    private Map<String, Object> generateQuestionBank(long resumeId, Map<String, Object> jobInfo, List<String> config) {
        LOG.info("generate question start");
        // The map starts as a failure with an empty data map that is already linked in. Early
        // returns therefore only set errMsg, and interviewId is added to data only at the very
        // end.
        Map<String, Object> result = new HashMap<>(16);
        result.put("errMsg", null);
        Map<String, Object> data = new HashMap<>(16);
        result.put("data", data);
        result.put("success", false);
        Map<String, Object> input = new HashMap<>(16);

        //处理岗位信息
        Map<String, Object> stdJobWithRawText = JobApp.getOrCreateStdJobWithRawText(jobInfo);
        // JobApp signals failure by the presence of the errMsg key. On success, the same map
        // carries jobRawText and stdJobsId.
        if (stdJobWithRawText.containsKey("errMsg")) {
            result.put("errMsg", stdJobWithRawText.get("errMsg"));
            return result;
        }
        String jobRawText = (String) stdJobWithRawText.get("jobRawText");
        Long stdJobsId = (Long) stdJobWithRawText.get("stdJobsId");
        input.put("job_description", jobRawText);

        //获取简历信息
        DynamicObject origResumesDy = ResumeService.getOriginResumeById(resumeId);
        if (origResumesDy == null) {
            result.put("errMsg", ResManager.loadKDString("未查询到简历来源!", "InterviewManageApp_4", "tsc-recru-business", new Object[0]));
            return result;
        }
        String resumeRawText = origResumesDy.getString("rawtext_tag");
        input.put("resume_content", resumeRawText);

        // Maps config value strings to their ids, filled from the config lookup below. It is later
        // used to build the difficulty, round and style config DTOs saved with the interview.
        Map<String, Long> configValue2Id = new HashMap<>(16);
        //处理配置项
        Map<String, Object> interviewConfig = InterviewConfigService.getInterviewConfig(config);
        // Config failure is also signalled by an errMsg key. On success, its input entries are
        // merged into the prompt input next to job_description and resume_content.
        if (interviewConfig.containsKey("errMsg")) {
            result.put("errMsg", interviewConfig.get("errMsg"));
            return result;
        }
        input.putAll((Map<? extends String, ?>) interviewConfig.get("input"));
        configValue2Id.putAll((Map<? extends String, ? extends Long>) interviewConfig.get("configValue2Id"));

        // 生成问题
        long generateQuestionBankPromptId = AIPromptService.getPromptId("generateQuestionBank");

        Map<String, Object> gptResultMap = null;
        // The reply may wrap its JSON in other text. extractAndCleanJson pulls the JSON out before
        // it is parsed.
        String gptResultMd = AIPromptService.dealSyncGPTResult(generateQuestionBankPromptId, JSON.toJSONString(input), new HashMap<>(16));
        LOG.info("gptResultMd:{}", gptResultMd);

        // 使用 LLMJsonUtils 清理并提取 JSON 数据
        String gptResultJson = LLMJsonUtils.extractAndCleanJson(gptResultMd);
        LOG.info("gptResultJson:{}", gptResultJson);

        // Only one retry: if parsing throws, the same prompt is run again with the same input. A
        // second parse failure ends the run with the generic error message.
        try {
            gptResultMap = JSON.parseObject(gptResultJson, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception e) {
            LOG.warn("JSON解析失败，尝试重新生成: {}", e.getMessage());
            gptResultMd = AIPromptService.dealSyncGPTResult(generateQuestionBankPromptId, JSON.toJSONString(input), new HashMap<>(16));
            gptResultJson = LLMJsonUtils.extractAndCleanJson(gptResultMd);
            try {
                gptResultMap = JSON.parseObject(gptResultJson, new TypeReference<Map<String, Object>>() {
                });
            } catch (Exception ex) {
                LOG.error("重新生成后JSON解析仍然失败", ex);
                result.put("errMsg", ResManager.loadKDString("生成面试题失败，请联系管理员！", "InterviewManageApp_6", "tsc-recru-business", new Object[0]));
                return result;
            }
        }

        // Each entry is expected to carry id, question, category, sub_category, is_personalized,
        // resume_reference, evaluation_focus, good_answer_keywords and follow_up_direction, read
        // by the save loop below.
        List<Map<String, Object>> questions = gptResultMap == null ? null : (List<Map<String, Object>>) gptResultMap.get("question_bank");
        if (questions == null) {
            result.put("errMsg", ResManager.loadKDString("生成面试题失败，请联系管理员！", "InterviewManageApp_6", "tsc-recru-business", new Object[0]));
            return result;
        }

        // 保存题目
        DynamicObject configTypeDy1 = InterviewConfigService.getConfigTypeByNumber(InterviewConfigTypeEnum.INTERVIEW_DIFFICULTY.getCode());
        DynamicObject configTypeDy2 = InterviewConfigService.getConfigTypeByNumber(InterviewConfigTypeEnum.INTERVIEW_ROUND.getCode());
        DynamicObject configTypeDy3 = InterviewConfigService.getConfigTypeByNumber(InterviewConfigTypeEnum.INTERVIEW_STYLE.getCode());

        // All three config types (difficulty, round, style) must exist before anything is saved.
        // Otherwise no interview record is written.
        if (configTypeDy1 == null || configTypeDy2 == null || configTypeDy3 == null) {
            result.put("errMsg", ResManager.loadKDString("面试配置获取失败，请联系管理员!", "InterviewManageApp_8", "tsc-recru-business", new Object[0]));
            return result;
        }
        // 构造面试配置信息
        List<interviewConfigDto> configs = InterviewConfigService.createInterviewConfigDtos(configTypeDy1, configTypeDy2, configTypeDy3, configValue2Id);

        // 保存 interviewDto
        InterviewDto interviewDto = InterviewService.createInterviewDto(resumeId, stdJobsId, configs);

        // A null id counts as a failed save and ends the run before any question rows are written.
        Long interviewIdObj = InterviewService.save(interviewDto);
        if (interviewIdObj == null) {
            result.put("errMsg", ResManager.loadKDString("面试流程记录信息不全!", "InterviewManageApp_7", "tsc-recru-business", new Object[0]));
            return result;
        }
        long interviewId = interviewIdObj;

        // 构造并保存第一道题目（index为0），保存欢迎语到数据库
        Map<String, Object> introQuestionParams = new HashMap<>(16);
        // Indexes frame the question list: the welcome line is 0 and the closing line is
        // questions.size() + 1. For example, if the model numbers five questions 1 to 5, the
        // closing line gets index 6 and sits after them.
        introQuestionParams.put("questionIndex", 0);
        introQuestionParams.put("questionStatus", "10");
        introQuestionParams.put("questionText", ResManager.loadKDString("你好，感谢你今天抽时间参加面试。能先请你简单介绍一下自己吗？", "InterviewManageApp_0", "tsc-recru-business", new Object[0]));
        introQuestionParams.put("type", "00");  // 欢迎语保存为00类型
        InterviewQuestionService.createAndSaveInterviewQuestion(interviewId, introQuestionParams);

        // 构造并保存最后一道题目（结束语），保存结束语到数据库
        Map<String, Object> endQuestionParams = new HashMap<>(16);
        endQuestionParams.put("questionIndex", questions.size() + 1);  // 结束语的index是题目数+1
        endQuestionParams.put("questionStatus", "10");
        endQuestionParams.put("questionText", ResManager.loadKDString("你已顺利完成本次AI面试的全部环节，感谢你的认真参与。面试评估的生成需要一些时间，稍后可前往个人中心查看。", "InterviewManageApp_1", "tsc-recru-business", new Object[0]));
        endQuestionParams.put("type", "30");  // 结束语类型为30
        // The closing line is stored before the main questions. Its index comes only from the list
        // size, not from the save order.
        InterviewQuestionService.createAndSaveInterviewQuestion(interviewId, endQuestionParams);

        // 构造并保存面试题目
        for (Map<String, Object> question : questions) {
            Map<String, Object> mainQuestionParams = new HashMap<>(16);
            // The model's own id is used as the index as given, with no renumbering or check for
            // gaps or duplicates.
            mainQuestionParams.put("questionIndex", question.get("id"));
            mainQuestionParams.put("questionStatus", "10");
            mainQuestionParams.put("questionText", question.get("question"));
            mainQuestionParams.put("type", "10");  // 主问题类型为10

            // 处理其他字段
            mainQuestionParams.put("category", question.get("category"));
            mainQuestionParams.put("subCategory", question.get("sub_category"));
            mainQuestionParams.put("isPersonalized", question.get("is_personalized"));
            mainQuestionParams.put("resumeReference", question.get("resume_reference"));
            mainQuestionParams.put("evaluationFocus", question.get("evaluation_focus"));
            mainQuestionParams.put("goodAnswerKeywords", question.get("good_answer_keywords"));
            mainQuestionParams.put("followUpDirection", question.get("follow_up_direction"));

            // 保存问题到数据库
            InterviewQuestionService.createAndSaveInterviewQuestion(interviewId, mainQuestionParams);
        }

        // success is set only after every question row has been saved. interviewId in data is the
        // key interviewPrepare checks to decide on the refund.
        result.put("success", true);
        data.put("interviewId", interviewId);
        data.put("questionnum", questions.size());
        LOG.info("generate question end");
        return result;
    }


    /**
     * Returns null, not an empty list, when the current user has no interviews. An empty list
     * comes back when every record is skipped or yields no row.
     */
    public List<Map<String, Object>> getInterViewRecord() {
        List<Map<String, Object>> results = new ArrayList<>(10);
        DynamicObject[] interviewDys = InterviewService.getInterviewDyByCreatorId(RequestContext.get().getCurrUserId());
        if (interviewDys == null || interviewDys.length == 0) {
            LOG.warn("getInterViewRecord: interviewDys is empty");
            return null;
        }
        List<Long> interviewIds = new ArrayList<>(10);
        List<Long> stdJobIds = new ArrayList<>(10);
        List<Long> allConfigValueIds = new ArrayList<>(10);
        List<Long> allConfigTypeIds = new ArrayList<>(10);
        // Ids are gathered across all records first so that each related entity is loaded in a
        // single batch query. Each per-record call then only looks values up in these id-keyed
        // maps.
        Map<String, Object> ids = InterviewService.getIds(interviewDys);
        interviewIds.addAll((List<Long>) ids.get("interviewIds"));
        stdJobIds.addAll((List<Long>) ids.get("stdJobIds"));
        allConfigValueIds.addAll((List<Long>) ids.get("allConfigValueIds"));
        allConfigTypeIds.addAll((List<Long>) ids.get("allConfigTypeIds"));

        Map<Long, DynamicObject> reportMap = InterviewReportService.queryInterviewReportsByInterviewIds(interviewIds);
        Map<Long, DynamicObject> stdJobMap = StdJobService.queryStdJobsByStdJobIds(stdJobIds);
        Map<Long, DynamicObject> intvConfigMap = InterviewConfigService.queryConfigValuesByConfigValueIds(allConfigValueIds);
        Map<Long, DynamicObject> configTypeMap = InterviewConfigService.queryConfigTypesByConfigTypeIds(allConfigTypeIds);

        for (DynamicObject interviewDy : interviewDys) {
            // 跳过报告状态为10的记录
            if ("10".equals(interviewDy.getString("reportstatus"))) {
                continue;
            }
            Map<String, Object> result = InterviewService.processSingleInterviewRecord(interviewDy, stdJobMap, intvConfigMap, configTypeMap, reportMap);
            if (result != null) {
                results.add(result);
            }
        }
        LOG.info("getInterViewRecord. result:{}", results);
        return results;
    }
}
