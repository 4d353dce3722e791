/*
 * Reads and writes interview records (entity recru_edu_interview) through HRBaseServiceHelper:
 * status and result updates, creation from an InterviewDto, and shaping data for a user's
 * interview history. The instance updaters load one interview by primary key and do nothing, or
 * return false, 0 or an empty map, when it is missing. To create an interview, createInterviewDto
 * fills the defaults and save persists them along with the configuration rows. For the history,
 * getInterviewDyByCreatorId fetches a user's interviews, and getIds collects the ids needed for
 * batch lookups of related records. processSingleInterviewRecord then turns one interview plus
 * those lookup maps into a flat map of strings.
 */
package kd.tsc.recru.business.domain.edu.interview;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.dto.edu.InterviewDto;
import kd.tsc.recru.common.dto.edu.interviewConfigDto;
import kd.tsc.recru.common.enums.aiinterview.InterviewStatusEnum;
import kd.tsc.recru.common.enums.eduinterview.InterviewConfigTypeEnum;
import kd.tsc.recru.common.enums.eduinterview.InterviewReportStatusEnum;

/**
 * 面试相关
 */
public class InterviewService {

    private static final Log LOG = LogFactory.getLog(InterviewService.class);

    /**
     * Shared helper for the static methods and queryInterview; the other instance methods create
     * their own.
     */
    private static final HRBaseServiceHelper INTERVIEW_SERVICE_HELPER = new HRBaseServiceHelper("recru_edu_interview");

    /**
     * 更新面试状态
     *
     * @param interviewId     面试id
     * @param interviewStatus 面试状态
     * @return 是否更新成功
     */
    public boolean updateInterviewStatus(long interviewId, String interviewStatus) {
        LOG.info("AIRecruitInterviewService updateInterviewStatus input: interviewId:{}, interviewStatus:{}", interviewId, interviewStatus);
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_edu_interview");
        // Only the field being changed is selected; the other setters in this class load their
        // fields the same way.
        DynamicObject interview = interviewHelper.queryOne("interviewstatus", interviewId);
        if (interview == null) {
            // Returns false only when no interview has this id; otherwise whatever status string
            // is passed gets written unchecked.
            return false;
        }
        interview.set("interviewstatus", interviewStatus);
        interviewHelper.saveOne(interview);
        LOG.info("AIRecruitInterviewService updateInterviewStatus result: TRUE");
        return true;
    }

    /**
     * 更新面试状态为进行中, 设置开始时间为当前时间
     *
     * @param interviewId 面试id
     */
    public void setStartInterviewStatus(long interviewId) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_edu_interview");
        DynamicObject interview = interviewHelper.queryOne("starttime,interviewstatus", interviewId);
        if (interview == null) {
            return;
        }
        // The start time comes from the clock at call time and replaces the start time that
        // createInterviewDto already set at creation.
        Date startTime = new Date();
        interview.set("starttime", startTime);
        interview.set("interviewstatus", InterviewStatusEnum.IN_PROGRESS.getCode());
        interviewHelper.saveOne(interview);
    }

    /**
     * 更新面试状态为已完成, 设置结束时间为当前时间
     *
     * @param interviewId 面试id
     */
    public void setEndInterviewStatus(long interviewId) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_edu_interview");
        DynamicObject interview = interviewHelper.queryOne("endtime,interviewstatus,interviewresult,reportstatus", interviewId);
        if (interview == null) {
            return;
        }
        Date endTime = new Date();
        interview.set("endtime", endTime);
        // Besides completing the interview, this also sets interviewresult and reportstatus to
        // fixed codes, overwriting any earlier values.
        interview.set("interviewstatus", InterviewStatusEnum.COMPLETED.getCode());
        interview.set("interviewresult", "00");
        interview.set("reportstatus", "10");

        interviewHelper.saveOne(interview);
    }

    /**
     * 获取招聘岗位id
     *
     * @param interviewId 面试id
     * @return 招聘岗位id
     */
    public long getInterviewJobId(Long interviewId) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_edu_interview");
        // job is selected so that job.id can be read; 0 signals a missing interview.
        DynamicObject interview = interviewHelper.queryOne("id,job", interviewId);
        if (interview == null) {
            return 0L;
        }
        return interview.getLong("job.id");
    }

    /**
     * 获取面试配置
     *
     * @param interviewId 面试id
     * @return 面试配置 key为配置类型编码，value为配置值名称
     */
    public Map<String, Object> getInterviewConfig(Long interviewId) {
        Map<String, Object> result = new HashMap<>(16);
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_edu_interview");
        DynamicObject interview = interviewHelper.queryOne("id,intvcfg.configvalue,intvcfg.configtype", interviewId);
        if (interview == null) {
            return result;
        }
        DynamicObjectCollection intvCfg = interview.getDynamicObjectCollection("intvcfg");
        // Maps configtype.number to configvalue.name for each config row; when two rows share a
        // type number the later row wins, so the second row's value is kept.
        result = intvCfg.stream().collect(Collectors.toMap(cfg -> cfg.getString("configtype.number"),
                cfg -> cfg.getString("configvalue.name"),
                (existingValue, replacementValue) -> replacementValue, () -> new HashMap<>(16)));
        return result;
    }

    /**
     * 更新面试结果
     *
     * @param interviewId 面试ID
     * @param status      状态
     */
    public void updateInterviewResult(long interviewId, String status) {
        HRBaseServiceHelper interviewHelper = new HRBaseServiceHelper("recru_edu_interview");
        DynamicObject interview = interviewHelper.queryOne("id,interviewresult", interviewId);
        if (interview == null) {
            return;
        }
        interview.set("interviewresult", status);
        interviewHelper.saveOne(interview);
    }

    /**
     * 查询面试信息
     *
     * @param interviewId 面试ID
     * @return 面试信息
     */
    public DynamicObject queryInterview(Long interviewId) {
        // This lookup filters by id instead of using the primary-key overload, and it returns null
        // after logging when nothing matches, so callers must handle null.
        DynamicObject interview = INTERVIEW_SERVICE_HELPER.queryOne("job,resume,starttime,endtime,deadline,interviewstatus,interviewresult,createtime,reportstatus", new QFilter[]{new QFilter("id", "=", interviewId)});
        if (interview == null) {
            LOG.warn("interviewId={}, interview not found", interviewId);
        }
        return interview;
    }


    /**
     * 保存面试信息
     *
     * @param interviewDto 面试信息
     * @return 面试id
     */
    public static Long save(InterviewDto interviewDto) {
        LOG.info("save interview record info:{}", JSON.toJSONString(interviewDto));
        if (interviewDto == null) {
            return null;
        }

        // 保存面试记录
        DynamicObject interviewDy = INTERVIEW_SERVICE_HELPER.generateEmptyDynamicObject();

        // 设置主键、编号、名称
        Long interviewId = interviewDto.getId();
        if (interviewId == null) {
            interviewId = ID.genLongId();
        }
        interviewDy.set("id", interviewId);
        // number and name come from two separate System.nanoTime calls, so they are not guaranteed
        // to match.
        interviewDy.set("number", String.valueOf(System.nanoTime()));
        interviewDy.set("name", String.valueOf(System.nanoTime()));
        interviewDy.set("enable", "1");
        interviewDy.set("status", "C"); // 数据状态
        interviewDy.set("org", RequestContext.get().getOrgId());
        interviewDy.set("creator", RequestContext.get().getCurrUserId());
        interviewDy.set("createtime", new Date());

        // 基础信息
        interviewDy.set("job", interviewDto.getStdJobId());
        interviewDy.set("resume", interviewDto.getOrigResumeId());
        interviewDy.set("starttime", interviewDto.getStartTime());
        interviewDy.set("endtime", interviewDto.getEndTime());
        interviewDy.set("deadline", interviewDto.getDeadLine());
        interviewDy.set("interviewstatus", interviewDto.getInterviewStatus());
        interviewDy.set("interviewresult", interviewDto.getInterviewResult());

        // 报告
        interviewDy.set("reportstatus", interviewDto.getReportStatus());
        interviewDy.set("reportstatus", interviewDto.getReportStatus());

        // 面试配置
        List<interviewConfigDto> interviewConfig = interviewDto.getInterviewConfig();
        // Each config DTO becomes one intvcfg row holding the type id and value id; the list is
        // iterated directly, so it must not be null.
        DynamicObjectCollection intvCfgEntry = interviewDy.getDynamicObjectCollection("intvcfg");
        for (interviewConfigDto cfg : interviewConfig) {
            DynamicObject intvCfgObj = intvCfgEntry.addNew();
            intvCfgObj.set("configtype", cfg.getConfigTypeId());
            intvCfgObj.set("configvalue", cfg.getConfigId());
        }

        // 保存面试记录
        INTERVIEW_SERVICE_HELPER.saveOne(interviewDy);

        LOG.info("save interview record info:{}", interviewDy.toString());
        // 返回面试id
        return interviewId;
    }

    /**
     * 使用面试id获取面试动态对象
     *
     * @param interviewId 面试id
     * @return 面试动态对象
     */
    public static DynamicObject getInterviewDyById(long interviewId) {
        // Loads by primary key, and logs and returns null when the interview is missing.
        DynamicObject interviewDy = INTERVIEW_SERVICE_HELPER.queryOne("id,name,number,job,resume,starttime,endtime,deadline,interviewstatus,interviewresult,reportstatus",
                interviewId);
        if (interviewDy == null) {
            LOG.warn("getInterviewDyById: interviewId={}, interview not found", interviewId);
            return null;
        }
        LOG.info("getInterviewDyById: interviewId={}", interviewId);
        return interviewDy;
    }

    /**
     * 生成面试dto
     *
     * @param resumeId   简历id
     * @param stdJobsId  标准岗位id
     * @param configs    面试配置
     * @return 面试dto
     */
    public static InterviewDto createInterviewDto(long resumeId, long stdJobsId, List<interviewConfigDto> configs) {
        LOG.info("createInterviewDto: resumeId={}, stdJobsId={}", resumeId, stdJobsId);
        InterviewDto interviewDto = new InterviewDto();

        interviewDto.setOrigResumeId(resumeId);
        interviewDto.setStdJobId(stdJobsId);
        interviewDto.setStartTime(new Date());
        // Status and result start as fixed codes and the report status as PENDING; getIds later
        // skips interviews that are still PENDING.
        interviewDto.setInterviewStatus("10");
        interviewDto.setInterviewResult("00");
        interviewDto.setReportStatus(InterviewReportStatusEnum.PENDING.getCode());
        interviewDto.setInterviewConfig(configs);

        return interviewDto;

    }



    /**
     * 使用创建者id获取面试集合动态对象
     * @param currUserId 创建者id
     * @return 面试集合动态对象
     */
    public static DynamicObject[] getInterviewDyByCreatorId(long currUserId) {
        // Returns the newest start time first; the intvcfg rows come along, so getIds and
        // processSingleInterviewRecord can read configuration ids without further queries.
        return INTERVIEW_SERVICE_HELPER.query("id,starttime,intvcfg.configtype,intvcfg.configvalue,job,reportstatus",
                new QFilter[]{new QFilter("creator", "=", currUserId)}, "starttime DESC");
    }

    /**
     * 获取需要查询的id，过滤报告未生成的面试
     * @param interviewDys 面试集合动态对象
     * @return 面试id、标准岗位id、配置值id、配置类型id集合
     */
    public static Map<String, Object> getIds(DynamicObject[] interviewDys) {

        Map<String, Object> result = new HashMap<>(16);
        List<Long> interviewIds = new ArrayList<>(10);
        List<Long> stdJobIds = new ArrayList<>(10);
        List<Long> allConfigValueIds = new ArrayList<>(10);
        List<Long> allConfigTypeIds = new ArrayList<>(10);

        for (DynamicObject interviewDy : interviewDys) {
            // Interviews whose report is still PENDING add nothing, so every list below covers
            // only interviews past that stage.
            if (InterviewReportStatusEnum.PENDING.getCode().equals(interviewDy.getString("reportstatus"))) {
                // 如果报告未生成，不处理
                continue;
            }
            // 面试id
            interviewIds.add(interviewDy.getLong("id"));
            // 标准岗位id
            stdJobIds.add(interviewDy.getLong("job.id"));
            // 面试配置
            DynamicObjectCollection intvCfgs = interviewDy.getDynamicObjectCollection("intvcfg");
            for (DynamicObject intvCfg : intvCfgs) {
                // Ids are appended per row with no de-duplication, so two interviews that share a
                // config value add its id twice.
                allConfigValueIds.add(intvCfg.getLong("configvalue.id"));
                allConfigTypeIds.add(intvCfg.getLong("configtype.id"));
            }
        }
        // Each value is a List<Long> stored under a fixed key.
        result.put("interviewIds", interviewIds);
        result.put("stdJobIds", stdJobIds);
        result.put("allConfigValueIds", allConfigValueIds);
        result.put("allConfigTypeIds", allConfigTypeIds);
        return result;
    }

    /**
     * 处理生成报告的面试记录
     *
     * @param interviewDy       面试
     * @param stdJobMap               标准岗位Map
     * @param intvConfigMap           面试配置项Map
     * @param configTypeMap           面试配置类型Map
     * @param reportMap               面试报告Map
     * @return 处理后的面试记录
     */
    public static Map<String, Object> processSingleInterviewRecord(DynamicObject interviewDy,
                                                                   Map<Long, DynamicObject> stdJobMap,
                                                                   Map<Long, DynamicObject> intvConfigMap,
                                                                   Map<Long, DynamicObject> configTypeMap,
                                                                   Map<Long, DynamicObject> reportMap) {

        Map<String, Object> result = new HashMap<>(16);
        String reportStatus = interviewDy.getString("reportstatus");
        long interviewId = interviewDy.getLong("id");
        // The id is stored as a string for output, while the reportMap lookup below uses the long
        // value.
        result.put("interviewId", String.valueOf(interviewId));

        // 1. 获取岗位信息
        DynamicObject stdJobDy = stdJobMap.get(interviewDy.getLong("job.id"));
        // A job missing from stdJobMap just leaves jobName out of the result.
        if (stdJobDy != null) {
            result.put("jobName", stdJobDy.getString("name"));
        }

        // 2. 处理面试配置信息
        DynamicObjectCollection intvCfgs = interviewDy.getDynamicObjectCollection("intvcfg");
        for (DynamicObject intvCfg : intvCfgs) {
            Long configValueId = intvCfg.getLong("configvalue.id");
            Long configTypeId = intvCfg.getLong("configtype.id");

            DynamicObject intvConfigDy = intvConfigMap.get(configValueId);
            DynamicObject configTypeDy = configTypeMap.get(configTypeId);

            // Rows whose value or type is absent from the lookup maps are skipped.
            if (intvConfigDy != null && configTypeDy != null) {
                String configValue = intvConfigDy.getString("name");
                String configType = configTypeDy.getString("number");

                // Only the difficulty and round types are copied out, and any other type falls to
                // default and is ignored; a repeated type overwrites the earlier value.
                InterviewConfigTypeEnum enumType = InterviewConfigTypeEnum.getByCode(configType);
                switch (enumType) {
                    case INTERVIEW_DIFFICULTY:
                        // 难度
                        result.put("difficulty", configValue);
                        break;
                    case INTERVIEW_ROUND:
                        // 轮次
                        result.put("round", configValue);
                        break;
                    default:
                        break;
                }
            }
        }

        // 3. 处理面试开始时间, 只保留年月日
        Date date = interviewDy.getDate("starttime");
        // Formats with the JVM's default time zone and keeps only the year, month and day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String onlyDate = sdf.format(date);
        result.put("startTime", onlyDate);
        // 报告状态
        result.put("reportstatus", interviewDy.getString("reportstatus"));
        // 4. 处理报告总体评级
        if (InterviewReportStatusEnum.GENERATED.getCode().equals(reportStatus)) {
            DynamicObject reportDy = reportMap.get(interviewId);
            if (reportDy == null) {
                LOG.warn("getInterViewRecord: reportDy is empty");
                // A generated status with no entry in reportMap returns null instead of a partial
                // map, so callers must handle null results.
                return null;
            }
            result.put("overallRating", reportDy.getString("overallrating"));
            result.put("overallRatingIcon", reportDy.getString("overallratingicon"));
        }
        // 5. 如果报告状态不为已生成，直接返回

        return result;
    }

}
