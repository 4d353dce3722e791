/*
 * Connects recruiting job descriptions to AI services and to the stored origin and standard job
 * records. verifyJdValid and searchExternalJob read prompts and keys from the configuration
 * dictionary and pass the text to a model. They report problems as a returned message or null
 * rather than by throwing. The two lookups by id read job records through JobService.
 * getOrCreateStdJobWithRawText finds or creates a pair of records: an origin job, which holds the
 * raw text, and a standard job that points to it. It returns the text and the standard job id
 * together in one map.
 */
package kd.tsc.recru.business.application.edu.job;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.domain.edu.job.JobService;
import kd.tsc.recru.business.domain.edu.job.StdJobService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.websearch.WebSearchUtils;
import kd.tsc.recru.common.dto.edu.EduJobsDto;
import kd.tsc.recru.common.dto.edu.EduStdJobsDto;

import org.apache.commons.lang.StringUtils;

public class JobApp {
    private static final Log LOG = LogFactory.getLog(JobApp.class);

    private static final String ARK_URL = "https://ark.cn-beijing.volces.com/api/v3/responses";

    /**
     * Returns null when the text is judged valid and a localized message otherwise, so callers
     * test for null rather than for a flag.
     */
    public String verifyJdValid(String jd) {
        LOG.info("judge：" + jd);
        /** 使用模型进行jd内容判断 **/
        long jdDetectorPromptId = AIPromptService.getPromptId("jbDetectorPrompt");
        // An id of 0 means the prompt code is not configured, and the returned message names the
        // missing code.
        if (jdDetectorPromptId == 0) {
            return ResManager.loadKDString("智能招聘配置字典中找不到编码为%s的配置信息！", "InitConfigService_7", "tsc-recru-business", "jbDetectorPrompt");
        }
        Map<String, Object> detectorResult = AIPromptService.callGptParse(jdDetectorPromptId, jd, new HashMap<>(16), Map.class);
        if (detectorResult == null) {
            return ResManager.loadKDString("模型调用失败，请检查日志！", "JobApp_1", "tsc-recru-business");
        }
        Object isValid = detectorResult.get("is_valid");
        // Only a Boolean true passes; a missing key, the string "true" or any other value falls
        // through to the invalid message.
        if (isValid instanceof Boolean && (boolean)isValid) {
            return null;
        }
        LOG.info("jd is not available!");
        return ResManager.loadKDString("有效信息不足，缺少岗位职责或任职要求的具体描述！", "JobApp_0", "tsc-recru-business");
    }

    /**
     * Returns the model's answer as text, or null when any setting is missing or the call fails;
     * failures are logged, never thrown to the caller.
     */
    public String searchExternalJob(String jd) {
        LOG.info("searchExternalJob start");
        long start = System.currentTimeMillis();

        String arkApiKey = CommonUtils.getValueByConfigNum("arkApiKey");
        // The three settings are checked in turn, and the first one that is missing ends the
        // search before any request is made.
        if (StringUtils.isEmpty(arkApiKey)) {
            LOG.warn("火山apiKey获取不到，请检查配置字典");
            return null;
        }
        String arkModel = CommonUtils.getValueByConfigNum("arkModel");
        if (StringUtils.isEmpty(arkModel)) {
            LOG.warn("火山arkModel获取不到，请检查配置字典");
            return null;
        }
        String systemPrompt = AIPromptService.getPrompt("searchExternalJobPrompt");
        if (StringUtils.isEmpty(systemPrompt)) {
            LOG.warn("searchExternalJobPrompt提示词获取不到，请检查配置字典和提示词配置");
            return null;
        }

        Object resultObj = null;
        // Exceptions are caught so that a search failure becomes a null result instead of breaking
        // the caller.
        try {
            resultObj = WebSearchUtils.getPromptDefineResult(arkApiKey, arkModel, systemPrompt, jd);
        } catch (Exception e) {
            LOG.warn("searchExternalJob error", e);
        }
        LOG.info("searchExternalJob Request external URL return result {}", resultObj);
        LOG.info("searchExternalJob cost time: {}ms", System.currentTimeMillis() - start);
        return null == resultObj ? null : resultObj.toString();
    }

    /**
     * Returns null when no record has this id.
     */
    public String getJobRawTextById(long id) {
        DynamicObject job = JobService.getJdById(id, "id, name, rawtext_tag");
        if (job != null) {
            return job.getString("rawtext_tag");
        }
        return null;
    }
    /**
     * Always returns a DTO; when the id matches nothing its fields stay unset, so a missing job
     * cannot be detected by a null result.
     */
    public EduJobsDto getJobInfoById(long id) {
        EduJobsDto eduJobsDto = new EduJobsDto();
        DynamicObject job = JobService.getJdById(id, "id, name, rawtext_tag, keypoints_tag");
        if (job != null) {
            eduJobsDto.setId(job.getLong("id"));
            eduJobsDto.setName(job.getString("name"));
            eduJobsDto.setRawText(job.getString("rawtext_tag"));
            eduJobsDto.setKeyPoints(job.getString("keypoints_tag"));
        }
        LOG.info("getJobInfoById: {}", JSON.toJSONString(eduJobsDto));
        return eduJobsDto;
    }

    /**
     * 获取或创建标准岗位，返回标准岗位的原文
     *
     * @param jobInfo 岗位信息，origJobId原岗位id，jobId标准岗位id，jobName岗位名称，rawtext岗位描述
     * @return 标准岗位原文= 标准岗位对应原始岗位的rawtext，以及标准岗位id；失败时返回errMsg
     */
    public static Map<String, Object> getOrCreateStdJobWithRawText(Map<String, Object> jobInfo) {
        LOG.info("getOrCreateStdJobWithRawText. jobInfo:{}", jobInfo);
        Map<String, Object> result = new HashMap<>(16);
        DynamicObject origJobsDy = null;
        String jobRawText = null;
        // Starts at 0, but every path that reaches the final put assigns it; error paths return
        // early with only errMsg in the map.
        Long stdJobsId = 0L;
        // The cast requires origJobId to be a String or absent; jobId below goes through
        // String.valueOf and accepts any type.
        String origJobIdStr = (String) jobInfo.get("origJobId");

        // 获取实体：岗位A、岗位B
        HRBaseServiceHelper origJobsServiceHelper = new HRBaseServiceHelper("recru_edu_origjobs");
        HRBaseServiceHelper stdJobsServiceHelper = new HRBaseServiceHelper("recru_edu_stdjob");

        /* 如果传入A岗位，查找关联A的标准岗位B，不存在则创建B关联A */
        if (HRStringUtils.isNotEmpty(origJobIdStr)) {
            // A non-numeric id makes Long.parseLong throw instead of producing an errMsg result.
            origJobsDy = JobService.getJdByIdForUpdate(Long.parseLong(origJobIdStr));
            if (origJobsDy == null) {
                result.put(
                        "errMsg",
                        ResManager.loadKDString(
                                "未查询到岗位来源!", "InterviewManageApp_3", "tsc-recru-business"));
                return result;
            }
            // 获取A岗位rawtext，A岗位id，A岗位name
            jobRawText = origJobsDy.getString("rawtext_tag");
            Long origJobId = origJobsDy.getLong("id");
            String name = origJobsDy.getString("name");

            // 通过b.origJob获取B岗位是否为空，为空则创建
            DynamicObject stdJobs =
                    stdJobsServiceHelper.queryOne(
                            "id",
                            new QFilter[]{
                                    new QFilter("originjob.id", "=", origJobId)
                            });


            // Example: origJobId "123" with no standard job whose originjob.id is 123 saves a new
            // standard job named after job 123 and linked to it; a later call with the same id
            // finds that record and returns its id instead of creating another.
            if (stdJobs == null) {
                EduStdJobsDto stdJobsDto = new EduStdJobsDto();
                stdJobsDto.setName(name);
                stdJobsDto.setOriginJob(origJobId);
                stdJobsId = StdJobService.save(stdJobsDto);
            } else {
                stdJobsId = stdJobs.getLong("id");
            }
        } else { // A岗位为空，选择的可能是B岗位或者新增1个岗位
            String jobId = "";
            if (jobInfo.get("jobId") != null) {
                jobId = String.valueOf(jobInfo.get("jobId"));
            }
            if (!jobId.isEmpty()) {
                // 通过jobId查询到B岗位是否存在
                long jobIdLong = Long.parseLong(jobId);
                DynamicObject stdJobsDy =
                        stdJobsServiceHelper.queryOne(
                                "id,originjob.id",
                                new QFilter[]{
                                        new QFilter("id", "=", jobIdLong)
                                });
                // A jobId that matches no standard job is treated as an error and does not lead to
                // a new record.
                if (stdJobsDy == null) {
                    result.put(
                            "errMsg",
                            ResManager.loadKDString(
                                    "未查询到标准岗位!", "InterviewManageApp_2", "tsc-recru-business"));
                    return result;
                }

                // 通过B岗位关联的A岗位查询A岗位是否存在
                origJobsDy =
                        origJobsServiceHelper.queryOne(
                                "id,rawtext_tag",
                                stdJobsDy.getLong("originjob.id"));
                // The standard job's text is stored on its origin job, so a link to a missing
                // origin job also ends with an error.
                if (origJobsDy == null) {
                    result.put(
                            "errMsg",
                            ResManager.loadKDString(
                                    "未查询到岗位来源!", "InterviewManageApp_3", "tsc-recru-business"));
                    return result;
                }

                // 获取A岗位rawtext，B岗位id
                jobRawText = origJobsDy.getString("rawtext_tag");
                stdJobsId = stdJobsDy.getLong("id");
            } else {
                // 获取rawtext
                Object rawtext = jobInfo.get("rawtext");
                // Any non-null value is accepted through toString, so non-string input is not
                // rejected here.
                jobRawText = rawtext == null ? null : rawtext.toString();

                String name = (String) jobInfo.get("jobName");
                // Name and text are required only in this branch, because here they are the only
                // source for the two new records.
                if (HRStringUtils.isEmpty(name) || HRStringUtils.isEmpty(jobRawText)) {
                    result.put(
                            "errMsg",
                            ResManager.loadKDString(
                                    "岗位名称或岗位描述为空!", "InterviewManageApp_9", "tsc-recru-business"));
                    return result;
                }
                // 创建A岗位，创建B岗位
                EduJobsDto eduJobsDto = new EduJobsDto();
                eduJobsDto.setName(name);
                eduJobsDto.setRawText(jobRawText);
                // The origin job must be saved first because the standard job stores the returned
                // id as its originjob link.
                Long origJobId = JobService.save(eduJobsDto);

                EduStdJobsDto stdJobsDto = new EduStdJobsDto();
                stdJobsDto.setName(name);
                stdJobsDto.setOriginJob(origJobId);
                stdJobsId = StdJobService.save(stdJobsDto);
            }
        }
        LOG.info("stdJobsId:{}, jobRawText:{}", stdJobsId, jobRawText);

        // Success results carry jobRawText and stdJobsId and no errMsg, so callers can branch on
        // whether errMsg is present.
        result.put("jobRawText", jobRawText);
        result.put("stdJobsId", stdJobsId);
        return result;
    }
}
