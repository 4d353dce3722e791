/*
 * Creates and reads standard, structured job records in recru_edu_stdjob. The save overloads copy
 * EduStdJobsDto fields one to one onto a new record, singly or in a batch, or write a record the
 * caller prepared. Each new record links to its raw posting through originjob and to a job type
 * through jobtype. getJob follows originjob to fetch the raw text, and queryStdJobsByStdJobIds
 * loads id and name for a set of ids into a map keyed by id. getJob's original-job lookup and
 * queryStdJobsByStdJobIds build their own helpers, and every other call uses the static one.
 */
package kd.tsc.recru.business.domain.edu.job;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.dto.edu.EduStdJobsDto;

public class StdJobService {

    private static final Log LOG = LogFactory.getLog(StdJobService.class);
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_edu_stdjob");

    /**
     * Returns the DTO's id or a generated one. A null DTO or a null name saves nothing and returns
     * null, and unlike original jobs the name is stored at full length.
     */
    public static Long save(EduStdJobsDto eduStdJobsDto) {

        LOG.info("save eduStdJobsDto info:{}", JSON.toJSONString(eduStdJobsDto));
        if (eduStdJobsDto == null || eduStdJobsDto.getName() == null) {
            return null;
        }
        DynamicObject stdJob = HELPER.generateEmptyDynamicObject();
        Long jobId = eduStdJobsDto.getId();
        if (jobId == null){
            jobId = ID.genLongId();
        }
        stdJob.set("id", jobId);
        // The number is a System.nanoTime() reading, the same scheme JobService uses for original
        // jobs.
        stdJob.set("number", System.nanoTime());
        stdJob.set("name", eduStdJobsDto.getName());
        stdJob.set("duty", eduStdJobsDto.getDuty());
        stdJob.set("anoposrequirement", eduStdJobsDto.getAnoposRequirement());
        stdJob.set("salary", eduStdJobsDto.getSalary());
        stdJob.set("education", eduStdJobsDto.getEducation());
        stdJob.set("recruitnum", eduStdJobsDto.getRecruitNum());
        stdJob.set("session", eduStdJobsDto.getSession());
        stdJob.set("startdate", eduStdJobsDto.getStartDate());
        stdJob.set("enddate", eduStdJobsDto.getEndDate());
        stdJob.set("workaddress", eduStdJobsDto.getWorkAddress());
        stdJob.set("recruittype", eduStdJobsDto.getRecruitType());
        stdJob.set("publishstatus", eduStdJobsDto.getPublishStatus());
        stdJob.set("workexperience", eduStdJobsDto.getWorkExperience());
        // originjob and jobtype take whatever reference values the DTO holds. getJob here and
        // getJobList in JobService reach the raw text, the labels and the type name through these
        // two links.
        stdJob.set("originjob", eduStdJobsDto.getOriginJob());
        stdJob.set("jobtype", eduStdJobsDto.getJobType());
        // This flag decides whether JobService.getJobList lists the job, because only records with
        // "1" match its filter.
        stdJob.set("issyspreset", eduStdJobsDto.getIsSysPreset());
        stdJob.set("enable", "1");
        stdJob.set("status", "C");
        stdJob.set("org", RequestContext.get().getOrgId());
        stdJob.set("creator", RequestContext.get().getCurrUserId());
        stdJob.set("createtime", new Date());

        LOG.info("save eduStdJobsDto job info:{}", stdJob.toString());

        HELPER.saveOne(stdJob);

        return jobId;
    }

    /**
     * The batch form applies the same mapping to every DTO and makes one HELPER.save call for the
     * array. It returns the ids that call gives back, or null for a null or empty list.
     */
    public static Object[] save(List<EduStdJobsDto> stdJobsDtoList){
        LOG.info("save original job info:{}", JSON.toJSONString(stdJobsDtoList));
        if (stdJobsDtoList == null || stdJobsDtoList.isEmpty()){
            return null;
        }
        DynamicObject[] stdJobs = new DynamicObject[stdJobsDtoList.size()];
        for (int i=0; i< stdJobsDtoList.size(); i++){
            EduStdJobsDto eduStdJobsDto = stdJobsDtoList.get(i);
            DynamicObject stdJob = HELPER.generateEmptyDynamicObject();
            Long jobId = eduStdJobsDto.getId();
            if (jobId == null){
                jobId = ID.genLongId();
            }
            stdJob.set("id", jobId);
            stdJob.set("number", System.nanoTime());
            stdJob.set("name", eduStdJobsDto.getName());
            stdJob.set("duty", eduStdJobsDto.getDuty());
            stdJob.set("anoposrequirement", eduStdJobsDto.getAnoposRequirement());
            stdJob.set("salary", eduStdJobsDto.getSalary());
            stdJob.set("education", eduStdJobsDto.getEducation());
            stdJob.set("recruitnum", eduStdJobsDto.getRecruitNum());
            stdJob.set("session", eduStdJobsDto.getSession());
            stdJob.set("startdate", eduStdJobsDto.getStartDate());
            stdJob.set("enddate", eduStdJobsDto.getEndDate());
            stdJob.set("workaddress", eduStdJobsDto.getWorkAddress());
            stdJob.set("recruittype", eduStdJobsDto.getRecruitType());
            stdJob.set("publishstatus", eduStdJobsDto.getPublishStatus());
            stdJob.set("workexperience", eduStdJobsDto.getWorkExperience());
            stdJob.set("originjob", eduStdJobsDto.getOriginJob());
            stdJob.set("jobtype", eduStdJobsDto.getJobType());
            stdJob.set("issyspreset", eduStdJobsDto.getIsSysPreset());
            stdJob.set("enable", "1");
            stdJob.set("status", "C");
            stdJob.set("org", RequestContext.get().getOrgId());
            stdJob.set("creator", RequestContext.get().getCurrUserId());
            // Each record's createtime is a fresh Date taken inside the loop, so records in one
            // batch can differ by a few milliseconds.
            stdJob.set("createtime", new Date());
            stdJobs[i] = stdJob;
        }
        LOG.info("save stdJobs size:{}", stdJobs.length);
        Object[] ids = HELPER.save(stdJobs);
        return ids;
    }
    /**
     * Saves a caller-built standard-job record unchanged. A null argument gives a null result.
     */
    public static Object save(DynamicObject jobDyn){
        LOG.info("update original job");
        if (jobDyn == null){
            return null;
        }
        return HELPER.saveOne(jobDyn);
    }

    /**
     * Does the same lookup as JobService.getJob. It loads the standard job by id, then the
     * original job through originjob.id, and returns jobId, jobName and description, or null when
     * either record is missing.
     */
    public Map<String,Object> getJob(long jobId) {

        LOG.info("JobService getJob input: jobId:{}", jobId);
        Map<String, Object> result = new HashMap<>(16);

        DynamicObject stdJobDy = HELPER.queryOne("id,name,originjob,originjob.rawtext_tag,originjob.keypoints_tag", new QFilter[]{new QFilter("id", "=", jobId)});

        if (stdJobDy == null) {
            LOG.warn("JobService getJob can not find job: jobId:{}", jobId);
            return null;
        }

        // originjob.id is the primary key of the linked original job, and that key is used for the
        // lookup below.
        long origJobsId = stdJobDy.getLong("originjob.id");
        // the raw text lives on the original job, not on the standard job
        DynamicObject origJobsDy = new HRBaseServiceHelper("recru_edu_origjobs").queryOne("rawtext_tag", origJobsId);

        if (origJobsDy == null){
            LOG.warn("JobService getJob can not find job: jobId:{}", jobId);
            return null;
        }

        result.put("jobId", stdJobDy.getString("id"));
        result.put("jobName", stdJobDy.getString("name"));
        result.put("description", origJobsDy.getString("rawtext_tag"));

        return result;
    }
    /**
     * 根据ID查询岗位信息，用于获取岗位名称等信息
     * @param stdJobIds 岗位ID集合
     * @return 岗位信息Map
     */
    public static Map<Long, DynamicObject> queryStdJobsByStdJobIds(List<Long> stdJobIds) {

        // stdJobIds must not be null. An empty list skips the query and returns an empty map.
        LOG.info("queryStdJobsByStdJobIds. stdJobIds:{}", stdJobIds);

        HRBaseServiceHelper stdJobServiceHelper = new HRBaseServiceHelper("recru_edu_stdjob");

        // 1.查询标准岗位信息(结构化数据)
        Map<Long, DynamicObject> stdJobMap = new HashMap<>(16);
        if (!stdJobIds.isEmpty()) {
            // A single "in" query loads all the ids. Ids with no record are absent from the map,
            // and a duplicate id in the list yields only one entry.
            DynamicObject[] stdJobDys = stdJobServiceHelper.query("id,name", new QFilter[] { new QFilter("id", "in", stdJobIds.toArray()) });
            for (DynamicObject dy : stdJobDys) {
                stdJobMap.put(dy.getLong("id"), dy);
            }
        }

        return stdJobMap;

    }

}
