/*
 * Runs resume optimization against a job description and serves the stored results. A request is
 * validated, one usage right is deducted, and then work runs in parallel on a shared pool: the AI
 * prompt service rewrites the resume, an external job search runs, and in the by-text path the
 * original resume is scored against the JD. Results are saved as a job, match scores, an optimized
 * resume and an optimization record, and are gathered into a result map with errMsg, data and
 * success keys; the private helpers fill the data map in place. A finally block inspects data and
 * returns the right when key fields are missing. External job results must be handled before the
 * optimization result, because the record built there reads recom_positions from data.
 */
package kd.tsc.recru.business.application.edu.optimization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.edu.job.JobApp;
import kd.tsc.recru.business.application.edu.resume.ResumeMatchApp;
import kd.tsc.recru.business.application.right.SkuRightApp;
import kd.tsc.recru.business.domain.edu.job.JobService;
import kd.tsc.recru.business.domain.edu.resume.ResumeMatchService;
import kd.tsc.recru.business.domain.edu.resume.ResumeOptService;
import kd.tsc.recru.business.domain.edu.resume.ResumeService;
import kd.tsc.recru.business.domain.rights.BizReqMappingDomainService;
import kd.tsc.recru.business.domain.rights.RightRecordDomainService;
import kd.tsc.recru.business.domain.rights.SkuRightService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.common.dto.edu.EduJobsDto;
import kd.tsc.recru.common.dto.edu.ResumeMatchDto;
import kd.tsc.recru.common.dto.edu.ResumeOptDto;
import kd.tsc.recru.common.vo.ResumeEvalVo;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 简历优化应用层
 */
public class ResumeOptApp {

    private static final Log LOG = LogFactory.getLog(ResumeOptApp.class);

    /**
     * One static pool shared by every call of this class; it runs the parallel optimization,
     * scoring and external search tasks.
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("RecruBaseResumeAppServicePool",
            8, 20);

    /**
     * @param jobName 岗位名称
     * @param jd 岗位描述
     * @param resumeId 简历ID
     * @return java.util.Map<java.lang.String,java.lang.Object>
     * @description: 传参触发简历优化
     */
    public Map<String, Object> executeOptimizing(String jobName, String jd, long resumeId) {
        LOG.info("start optimization");

        long start = System.currentTimeMillis();

        // Every early return carries success=false. The data map is held by reference in result,
        // so entries added to it later still show up in the returned map. success becomes true
        // only after the try block completes.
        Map<String, Object> result = new HashMap<>(16);
        result.put("errMsg", null);
        Map<String, Object> data = new HashMap<>(16);
        result.put("data", data);
        result.put("success", false);

        // 验证JD内容是否有效
        JobApp jobApp = new JobApp();
        // A non-null return from verifyJdValid is treated as the error message and ends the call
        // before any right is deducted.
        String jdAvailable = jobApp.verifyJdValid(jd);
        if (jdAvailable != null) {
            result.put("errMsg", jdAvailable);
            return result;
        }

        // 查询简历原始信息
        DynamicObject originResume = ResumeService.getOriginResumeById(resumeId);
        // A missing resume or one with empty raw text fails here, before the deduction, so no
        // refund check is needed on this path.
        if (originResume == null || StringUtils.isEmpty(originResume.getString("rawtext_tag"))) {
            result.put("errMsg", ResManager.loadKDString("未获取到简历信息！", "ResumeOptApp_0",
                    "tsc-recru-business", new Object[0]));
            return result;
        }

        SkuRightApp skuRightApp = new SkuRightApp(new RightRecordDomainService(), new BizReqMappingDomainService(), new SkuRightService());
        // 扣减权益
        Map<String, Object> reduceSkuResult = skuRightApp.reportShenResumeOptUsedCountToCbb(null, Collections.singletonList(resumeId), 1);
        // The deduction counts as failed when status equals "0" or data is null. The service's
        // message becomes errMsg, and checkSkuRightReturn is not reached because the try/finally
        // comes later.
        if ("0".equals(reduceSkuResult.get("status")) || reduceSkuResult.get("data") == null) {
            LOG.info("reduce sku is failed. reduceSkuResult: {}", JSON.toJSONString(reduceSkuResult));
            result.put("errMsg", reduceSkuResult.get("message"));
            return result;
        }

        // 获取简历原始信息
        String resumeText = originResume.getString("rawtext_tag");
        // All three tasks get the same input text, built as the job name in 【】 followed by a space
        // and the JD. For example, name "Java Dev" and JD "3 years" give "【Java Dev】 3 years".
        String inputJd = "【" + jobName + "】 " + jd;

        // 匹配评分
        ResumeMatchApp resumeMatchApp = new ResumeMatchApp();
        // Scores the original resume against the JD text. A non-empty result supplies both
        // jd_requirements and match_evaluation, which are used below.
        CompletableFuture<Map<String, Object>> jdAndResumeEvaluateFuture = CompletableFuture.supplyAsync(() ->
                        resumeMatchApp.matchByJd(inputJd, resumeText), EXECUTOR_SERVICE);

        // 优化
        CompletableFuture<Map<String, Object>> resumeOptimizeFuture = CompletableFuture.supplyAsync(() -> {
            long begin = System.currentTimeMillis();

            long resumeOptimizePromptId = AIPromptService.getPromptId("resumeOptimizePrompt");

            Map<String, String> params = new HashMap<>(16);
            params.put("jd", inputJd);
            params.put("resume", resumeText);
            Map<String, Object> gptResult = AIPromptService.callGptParse(resumeOptimizePromptId, null, params, HashMap.class);

            LOG.info("优化简历结果 gptResult：{}", JSON.toJSONString(gptResult));
            LOG.info("优化简历耗时：{}ms", System.currentTimeMillis() - begin);
            return gptResult;
        }, EXECUTOR_SERVICE);

        // 搜索外部岗位
        CompletableFuture<String> searchExternalJobFuture = CompletableFuture.supplyAsync(() ->
                jobApp.searchExternalJob(inputJd), EXECUTOR_SERVICE);

        // Blocks until all three tasks finish, so the join calls below only read completed values.
        try {
            CompletableFuture.allOf(jdAndResumeEvaluateFuture, resumeOptimizeFuture, searchExternalJobFuture).join();
            // These stay null when the evaluation is empty. A null jdKeyPoints then skips scoring
            // of the optimized resume, and a null resumeMatchDto is passed to the contrast
            // builder.
            String jdKeyPoints = null;
            Long jobId = null;
            ResumeMatchDto resumeMatchDto = null;
            Map<String, Object> resumeEvaluateResult = jdAndResumeEvaluateFuture.join();
            // jd_requirements is serialized and saved with the job as its key points. The new
            // jobId links both match records and the optimization record.
            if (resumeEvaluateResult != null && !resumeEvaluateResult.isEmpty()) {
                // 保存JD
                jdKeyPoints = JSON.toJSONString(resumeEvaluateResult.get("jd_requirements"));

                EduJobsDto jobEduDto = new EduJobsDto();
                jobEduDto.setName(jobName);
                jobEduDto.setRawText(jd);
                jobEduDto.setKeyPoints(jdKeyPoints);
                jobId = JobService.save(jobEduDto);

                // 保存匹配评分
                Map<String, Object> resumeEvaluation = (Map<String, Object>) resumeEvaluateResult.get("match_evaluation");
                // The match record for the original resume is keyed by the new jobId and the
                // original resumeId.
                resumeMatchDto = ResumeMatchService.buildResumeMatchDto(jobId, resumeId, resumeEvaluation);
                ResumeMatchService.save(resumeMatchDto);
            }

            // 处理外部岗位搜索结果
            String searchExternalJobResult = searchExternalJobFuture.join();
            // Must run before handleResumeOptimizeResult, which copies data's recom_positions into
            // the saved optimization record.
            handleSearchExternalJobResult(searchExternalJobResult, data);

            Map<String, Object> resumeOptimizeResult = resumeOptimizeFuture.join();
            // The resume's name is combined with the job name to name the optimization record.
            String resumeName = originResume.getString("name");

            // 处理简历优化结果
            ResumeMatchDto optedResumeMatchDto = handleResumeOptimizeResult(resumeOptimizeResult, data, jdKeyPoints, jobId,
                    jobName, resumeId, resumeName);

            // 生成优化前、后评分对比结果
            List<ResumeEvalVo> dimensions = ResumeMatchService.buildContrastScoreForResumeOpt(resumeMatchDto, optedResumeMatchDto);
            // The refund check in finally reads dimensions, so an empty list here causes the right
            // to be returned.
            data.put("dimensions", dimensions);
        } catch (Exception e) {
            // Any failure while saving or assembling yields a generic error. finally still runs,
            // and because data then usually lacks the required fields, the deducted right is
            // returned.
            LOG.warn("executeOptimizing failed", e);
            result.put("errMsg", ResManager.loadKDString("简历优化失败。", "ResumeOptApp_4", "tsc-recru-business", new Object[0]));
            return result;
        } finally {
            // 检查操作结果
            checkSkuRightReturn(skuRightApp, data, String.valueOf(resumeId));
        }

        // Reached only when the try block completed without an exception. The refund check may
        // still have returned the right if a field was missing.
        result.put("success", true);
        LOG.info("end optimization, cost time: {}ms", System.currentTimeMillis() - start);
        return result;
    }

    /**
     * @param jobId 岗位ID
     * @param resumeId 简历ID
     * @return java.util.Map<java.lang.String,java.lang.Object>
     * @description: 传ID触发简历优化
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> executeOptimizingById(long jobId, long resumeId) {
        LOG.info("start optimizingById, jobId : {}, resumeId : {}", jobId, resumeId);

        long start = System.currentTimeMillis();

        // An existing record for the same resume and job short-circuits to its stored detail, so
        // no right is deducted and nothing is recomputed.
        Long optId = ResumeOptService.getOptIdByCondition(resumeId, jobId);
        if (optId != null) {
            LOG.info("该简历已优化过，请勿重复操作, id: {}", optId);
            return getOptimizeDetail(optId);
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("errMsg", null);
        Map<String, Object> data = new HashMap<>(16);
        result.put("data", data);
        result.put("success", false);

        JobApp jobApp = new JobApp();

        // 由jobId获取到岗位名称、JD、JD keyPoints
        EduJobsDto eduJobsDto = jobApp.getJobInfoById(jobId);
        String jobName = eduJobsDto.getName();
        String jd = eduJobsDto.getRawText();
        String jobKeyPoints = eduJobsDto.getKeyPoints();

        // 获取简历原始信息
        DynamicObject originResume = ResumeService.getOriginResumeById(resumeId);
        // Same guard as the by-text path: it runs before the deduction, so a missing resume costs
        // no right.
        if (originResume == null || StringUtils.isEmpty(originResume.getString("rawtext_tag"))) {
            result.put("errMsg", ResManager.loadKDString("未获取到简历信息！", "ResumeOptApp_0",
                    "tsc-recru-business", new Object[0]));
            return result;
        }

        SkuRightApp skuRightApp = new SkuRightApp(new RightRecordDomainService(), new BizReqMappingDomainService(), new SkuRightService());
        // 扣减权益
        Map<String, Object> reduceSkuResult = skuRightApp.reportShenResumeOptUsedCountToCbb("", Collections.singletonList(resumeId), 1);
        if ("0".equals(reduceSkuResult.get("status")) || reduceSkuResult.get("data") == null) {
            LOG.info("reduce sku is failed. reduceSkuResult: {}", JSON.toJSONString(reduceSkuResult));
            result.put("errMsg", reduceSkuResult.get("message"));
            return result;
        }

        String resumeText = originResume.getString("rawtext_tag");
        // 给简历优化拼接格式
        String inputJd = "【" + jobName + "】 " + jd;
        LOG.info("输入JD：{}", inputJd);
        LOG.info("输入简历：{}", resumeText);

        // 优化
        CompletableFuture<Map<String, Object>> resumeOptimizeFuture = CompletableFuture.supplyAsync(() -> {
            long begin = System.currentTimeMillis();

            long resumeOptimizePromptId = AIPromptService.getPromptId("resumeOptimizePrompt");

            Map<String, String> params = new HashMap<>(16);
            params.put("jd", inputJd);
            params.put("resume", resumeText);
            Map<String, Object> gptResult = AIPromptService.callGptParse(resumeOptimizePromptId, null, params, HashMap.class);

            LOG.info("优化简历结果 gptResult：{}", JSON.toJSONString(gptResult));
            LOG.info("优化简历耗时：{}ms", System.currentTimeMillis() - begin);
            return gptResult;
        }, EXECUTOR_SERVICE);

        // 搜索外部岗位
        CompletableFuture<String> searchExternalJobFuture = CompletableFuture.supplyAsync(() ->
                jobApp.searchExternalJob(inputJd), EXECUTOR_SERVICE);

        // The original resume is not rescored here. Its stored match for this job is read on the
        // calling thread while the two tasks run, and becomes the "before" side of the comparison.
        ResumeMatchDto resumeMatchDto = ResumeMatchService.getInfoByResumeIdAndJobId(resumeId, jobId);

        // Only two tasks run on this path, because the original score already exists.
        try {
            CompletableFuture.allOf(resumeOptimizeFuture, searchExternalJobFuture).join();
            // 获取招聘岗位信息
            String searchExternalJobResult = searchExternalJobFuture.join();
            handleSearchExternalJobResult(searchExternalJobResult, data);
            Map<String, Object> resumeOptimizeResult = resumeOptimizeFuture.join();
            String resumeName = originResume.getString("name");
            // If the job has no stored key points, the optimized resume is not scored and the
            // "after" side is null.
            ResumeMatchDto optedResumeMatchDto = handleResumeOptimizeResult(resumeOptimizeResult, data, jobKeyPoints, jobId,
                    jobName, resumeId, resumeName);

            List<ResumeEvalVo> dimensions = ResumeMatchService.buildContrastScoreForResumeOpt(resumeMatchDto, optedResumeMatchDto);
            data.put("dimensions", dimensions);
        } catch (Exception e) {
            LOG.warn("executeOptimizingById failed", e);
            result.put("errMsg", ResManager.loadKDString("简历优化失败。", "ResumeOptApp_4", "tsc-recru-business", new Object[0]));
            return result;
        } finally {
            // The same refund rule as the by-text path, applied whether the try block succeeded,
            // failed or returned early.
            checkSkuRightReturn(skuRightApp, data, String.valueOf(resumeId));
        }

        result.put("success", true);
        LOG.info("end optimization, cost time: {}ms", System.currentTimeMillis() - start);
        return result;
    }

    /**
     * @param resumeOptimizeResult 大模型优化简历返回结果
     * @param data 入参接口返回data数据
     * @param jdKeyPoints jdKeyPoints
     * @param jobId 岗位ID
     * @param jobName 岗位名
     * @param resumeId 原始简历id
     * @param resumeName 简历名称
     * @return 优化后简历的匹配Dto
     * @description: 处理优化简历接口返回结果
     */
    @SuppressWarnings("unchecked")
    private ResumeMatchDto handleResumeOptimizeResult(Map<String, Object> resumeOptimizeResult, Map<String, Object> data, String jdKeyPoints,
                                                       Long jobId, String jobName, Long resumeId, String resumeName) {
        LOG.info("start handleResumeOptimizeResult");
        // Stays null unless the reply is non-empty, key points and optimized text both exist, and
        // the scoring returns a non-empty map.
        ResumeMatchDto optedResumeMatchDto = null;
        ResumeMatchApp resumeMatchApp = new ResumeMatchApp();
        if (resumeOptimizeResult != null && !resumeOptimizeResult.isEmpty()) {
            // The key_changes list from the model goes into data unchanged. Its presence is one of
            // the fields the refund check requires.
            List<Map<String, String>> optChanges = (List<Map<String, String>>) resumeOptimizeResult.get("key_changes");
            data.put("key_changes", optChanges);
            String optimizedResume = (String) resumeOptimizeResult.get("optimized_resume");

            // 保存优化后的简历
            Long optResumeId = ResumeService.save(null, jobName, optimizedResume, false);
            data.put("opt_resume_id", optResumeId);

            // 评估优化后的简历保存并且计算对比评分项
            if (!StringUtils.isEmpty(jdKeyPoints) && !StringUtils.isEmpty(optimizedResume)) {
                Map<String, Object> optedResumeEval = resumeMatchApp.matchByJdKeyPoints(jdKeyPoints, optimizedResume);
                if (optedResumeEval != null && !optedResumeEval.isEmpty()) {
                    // 保存优化后的简历匹配Dto
                    optedResumeMatchDto = ResumeMatchService.buildResumeMatchDto(jobId, optResumeId, optedResumeEval);
                    ResumeMatchService.save(optedResumeMatchDto);
                }
            }

            // Set earlier by handleSearchExternalJobResult. When the search yielded nothing, the
            // record stores a single space instead of JSON.
            Object recJobsObject = data.get("recom_positions");
            // 保存优化记录
            ResumeOptDto resumeOptDto = new ResumeOptDto();
            // Named "jobName-resumeName"; for example, "Java Dev" and "Li resume" give "Java
            // Dev-Li resume".
            resumeOptDto.setName(jobName + "-" + resumeName);
            // The record number is the current System.nanoTime value as a string.
            resumeOptDto.setNumber(System.nanoTime() + "");
            resumeOptDto.setResumeId(resumeId);
            resumeOptDto.setOptResumeId(optResumeId);
            resumeOptDto.setJobId(jobId);
            resumeOptDto.setOptOrigin("10");
            resumeOptDto.setExtJobs(recJobsObject == null ? " " : JSON.toJSONString(recJobsObject));
            // The raw key change maps are converted into child rows of the optimization record,
            // and getOptimizeDetail later reads them back.
            resumeOptDto.setOptChangesDtoList(ResumeOptService.buildOptChangesDtoList(optChanges));
            ResumeOptService.save(resumeOptDto);
        }
        LOG.info("end handleResumeOptimizeResult. optedResumeMatchDto: {}", JSON.toJSONString(optedResumeMatchDto));
        return optedResumeMatchDto;
    }

    /**
     * @param result 外部库接口返回JSON
     * @param data 入参data数据
     * @return void
     * @description: 解析recom_positions字段，封装入参
     */
    private void handleSearchExternalJobResult(String result, Map<String, Object> data) {
        LOG.info("start handleSearchExternalJobResult. result: {}", result);
        try {
            // A null or empty search result leaves recom_positions unset in data.
            if (StringUtils.isNotEmpty(result)) {
                List<Map<String, Object>> externalJdList = JSON.parseObject(result,
                        new TypeReference<List<Map<String, Object>>>(){});
                List<Map<String, String>> returnJobList = new ArrayList<>(externalJdList.size());
                List<EduJobsDto> eduJobsDtoList = new ArrayList<>(externalJdList.size());
                for (Map<String, Object> externalJd : externalJdList) {
                    Map<String, String> returnJobMap = new HashMap<>(4);
                    String name = (String)externalJd.get("position_name");

                    // 外部岗位JD数据是JSON，提取到details里面
                    String jobDescriptionObj = externalJd.get("job_description").toString();
                    Map<String, Object> jobDescriptionMap = JSON.parseObject(jobDescriptionObj,
                            new TypeReference<Map<String, Object>>(){});
                    String jd = (String)jobDescriptionMap.get("details");

                    // 生成招聘岗位ID
                    Long id = ID.genLongId();

                    EduJobsDto eduJobsDto = new EduJobsDto();
                    eduJobsDto.setId(id);
                    eduJobsDto.setName(name);
                    eduJobsDto.setSource((String)externalJd.get("source"));
                    eduJobsDto.setSourceUrl((String)externalJd.get("application_url"));
                    eduJobsDto.setRawText(jd);
                    eduJobsDtoList.add(eduJobsDto);

                    // Only the id, as a string, and the name go back to the caller; source, URL
                    // and JD text are saved but not returned.
                    returnJobMap.put("position_id", String.valueOf(id));
                    returnJobMap.put("position_name", name);
                    returnJobList.add(returnJobMap);
                }

                // 保存外部岗位
                JobService.save(eduJobsDtoList);
                data.put("recom_positions", returnJobList);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the optimization continues without
            // recommendations and the refund check does not consider them.
            LOG.warn("handleSearchExternalJobResult error: ", e);
        }
        LOG.info("end handleSearchExternalJobResult");
    }

    /**
     * @param skuRightApp skuRightApp
     * @param data data
     * @param resumeId resumeId
     * @return void
     * @description: 检查返回结果字段，归还权益
     */
    private void checkSkuRightReturn(SkuRightApp skuRightApp, Map<String, Object>data, String resumeId) {
        // The right is returned when key_changes, dimensions or opt_resume_id is missing, or when
        // dimensions is empty. For example, a reply with key_changes but no optimized score still
        // triggers it if the contrast list is empty. The refund reports -1 keyed by the resume id
        // string, with a null list.
        if (data.get("key_changes") == null || data.get("dimensions") == null ||
                ((List<Object>)data.get("dimensions")).isEmpty() || data.get("opt_resume_id") == null) {
            skuRightApp.reportShenResumeOptUsedCountToCbb(resumeId, null, -1);
        }
    }

    /**
     * @param isThisWeek 是否当周
     * @param pageNo pageNo
     * @param pageSize pageSize
     * @return java.util.List<java.util.Map<java.lang.String,java.lang.String>>
     * @description: 优化记录查询
     */
    public List<Map<String, String>> getOptRecordList(boolean isThisWeek, Integer pageNo, Integer pageSize) {
        // Passes the week filter and paging arguments straight through to ResumeOptService.
        return ResumeOptService.getOptRecordList(isThisWeek, pageNo, pageSize);
    }

    /**
     * @param jobId 外部岗位ID
     * @param resumeId resumeId
     * @return java.util.Map<java.lang.String,java.lang.Object>
     * @description: 针对指定简历和招聘岗位进行评估，给出评分评语
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> resumeEvaluateByExternalJd(long jobId, long resumeId) {
        long start = System.currentTimeMillis();

        LOG.info("start resumeEvaluateByExternalJd, externalJdId: {}, resumeId: {}", jobId, resumeId);

        Map<String, Object> result = new HashMap<>(16);
        result.put("errMsg", null);
        Map<String, Object> data = new HashMap<>(16);
        result.put("data", data);
        result.put("success", false);

        // 查询岗位信息
        DynamicObject originJob = JobService.getJdByIdForUpdate(jobId);
        if (originJob == null || StringUtils.isEmpty(originJob.getString("rawtext_tag"))) {
            result.put("errMsg", ResManager.loadKDString("未查询到推荐岗位信息！", "ResumeOptApp_1",
                    "tsc-recru-business", new Object[0]));
            return result;
        }

        // 获取岗位信息
        String jd = originJob.getString("rawtext_tag");
        // The source URL saved by the external search is returned as job_url.
        String jobUrl = originJob.getString("sourceurl");

        // 查询简历原始信息
        DynamicObject originResume = ResumeService.getOriginResumeById(resumeId);
        if (originResume == null || StringUtils.isEmpty(originResume.getString("rawtext_tag"))) {
            result.put("errMsg", ResManager.loadKDString("未查询到简历信息！", "ResumeOptApp_0",
                    "tsc-recru-business", new Object[0]));
            return result;
        }
        // 获取简历原始信息
        String resumeText = originResume.getString("rawtext_tag");

        // 查询匹配评分
        ResumeMatchDto resumeMatchDto = ResumeMatchService.getInfoByResumeIdAndJobId(resumeId, jobId);

        // 如果匹配评分为空，则调用大模型进行简历评分
        if (resumeMatchDto.getTotalScore() == null || resumeMatchDto.getEvalDetailDtoList() == null || resumeMatchDto.getEvalDetailDtoList().isEmpty()) {
            ResumeMatchApp resumeMatchApp = new ResumeMatchApp();
            // Unlike the optimization paths, the raw JD is sent without the 【name】 prefix.
            Map<String, Object> resumeEvaluateResult = resumeMatchApp.matchByJd(jd, resumeText);
            if (resumeEvaluateResult != null && !resumeEvaluateResult.isEmpty()) {
                String jdKeyPoints = JSON.toJSONString(resumeEvaluateResult.get("jd_requirements"));
                // 保存JD
                originJob.set("keypoints_tag", jdKeyPoints);
                JobService.save(originJob);

                // 保存匹配评分
                Map<String, Object> resumeEvaluation = (Map<String, Object>) resumeEvaluateResult.get("match_evaluation");
                resumeMatchDto = ResumeMatchService.buildResumeMatchDto(jobId, resumeId, resumeEvaluation);
                ResumeMatchService.save(resumeMatchDto);
            }
        }

        // Ids are returned as strings in this response.
        data.put("job_id", String.valueOf(jobId));
        data.put("resume_id", String.valueOf(resumeId));
        data.put("job_details", jd);
        data.put("job_url", jobUrl);
        // With no optimization, the contrast is built from the single match record.
        data.put("dimensions", ResumeMatchService.buildContrastScoreWhenNoOpt(resumeMatchDto));

        LOG.info("data: {}", JSON.toJSONString(data));

        result.put("success", true);
        LOG.info("end resumeEvaluateByExternalJd, cost time: {}ms", System.currentTimeMillis() - start);

        return result;
    }

    /**
     * @param optId 优化ID
     * @return java.util.Map<java.lang.String,java.lang.Object>
     * @description: 查询优化记录详情
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getOptimizeDetail(long optId) {
        long start = System.currentTimeMillis();
        LOG.info("start getOptimizeDetail: {}", optId);

        Map<String, Object> result = new HashMap<>(16);
        result.put("errMsg", null);
        Map<String, Object> data = new HashMap<>(16);
        result.put("data", data);
        result.put("success", false);

        // A missing record is the only early error before the change rows are read.
        DynamicObject optDetail = ResumeOptService.getOptDetailById(optId);
        if (optDetail == null) {
            result.put("errMsg", ResManager.loadKDString("未查询到优化记录！", "ResumeOptApp_2",
                    "tsc-recru-business", new Object[0]));
            return result;
        }

        DynamicObjectCollection optChangeColl = optDetail.getDynamicObjectCollection("optchanges");
        LOG.info("keyChangeColl size: {}", optChangeColl.size());
        List<Map<String, String>> optChanges = new ArrayList<>(optChangeColl.size());
        // Each stored change row is mapped to original, optimized and interview_tips entries for
        // the response.
        for (DynamicObject keyChangeDyn : optChangeColl) {
            Map<String, String> keyChange = new HashMap<>(8);
            keyChange.put("original", keyChangeDyn.getString("originaldesc"));
            keyChange.put("optimized", keyChangeDyn.getString("optdesc"));
            keyChange.put("interview_tips", keyChangeDyn.getString("interviewtips_tag"));
            optChanges.add(keyChange);
        }
        LOG.info("optChanges: {}", JSON.toJSONString(optChanges));

        // 取jobId
        Long resumeId = optDetail.getLong("resume.id");
        Long optResumeId = optDetail.getLong("optresume.id");
        long jobId = optDetail.getLong("job.id");
        ResumeMatchDto resumeMatchDto = ResumeMatchService.getInfoByResumeIdAndJobId(resumeId, jobId);
        LOG.info("resumeMatchDto: {}", JSON.toJSONString(resumeMatchDto));

        ResumeMatchDto optResumeMatchDto = ResumeMatchService.getInfoByResumeIdAndJobId(optResumeId, jobId);
        LOG.info("optResumeMatchDto: {}", JSON.toJSONString(optResumeMatchDto));

        // 生成优化前、后评分对比结果
        List<ResumeEvalVo> dimensions = ResumeMatchService.buildContrastScoreForResumeOpt(resumeMatchDto, optResumeMatchDto);
        // An existing record still fails when no score comparison can be built from the two stored
        // matches.
        if (dimensions.isEmpty()) {
            result.put("errMsg", ResManager.loadKDString("未查询到简历评分详情！", "ResumeOptApp_3",
                    "tsc-recru-business", new Object[0]));
            return result;
        }
        data.put("dimensions", dimensions);

        // 返回结果
        data.put("resume_id", String.valueOf(resumeId));
        data.put("opt_resume_id", String.valueOf(optResumeId));
        // Unlike resume_id and opt_resume_id, job_id is put as a number here.
        data.put("job_id", jobId);
        data.put("job_name", optDetail.getString("job.name"));

        JobApp jobApp = new JobApp();
        // The job text is fetched again by id through JobApp rather than taken from the record.
        data.put("job_text", jobApp.getJobRawTextById(jobId));
        data.put("key_changes", optChanges);

        String externalJobs = optDetail.getString("extjobs");
        // extjobs holds the recommendation list serialized in handleResumeOptimizeResult, which is
        // parsed back into the same name and id maps; a blank value means there were none.
        data.put("recom_positions", StringUtils.isBlank(externalJobs) ? null
                : JSON.parseObject(externalJobs, new TypeReference<List<Map<String, String>>>(){}));

        result.put("success", true);

        LOG.info("end getOptimizeDetail, result is {}", JSON.toJSONString(result));
        LOG.info("end getOptimizeDetail, cost time: {}ms", System.currentTimeMillis() - start);

        return result;
    }
}
