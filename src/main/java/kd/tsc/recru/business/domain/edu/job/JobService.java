/*
 * Stores raw job postings in recru_edu_origjobs and reads the system-preset standard jobs from
 * recru_edu_stdjob for display. The static save overloads build new original-job records from
 * EduJobsDto, one at a time or as a batch, and mark each one as still being structured; a third
 * overload writes a record the caller prepared. getJdById and getJdByIdForUpdate each load one
 * original job. getJobList groups the preset standard jobs by job type and reads labels through
 * each job's originjob link, and getJob follows the same link to return the raw text as a
 * description. Both helpers are static and shared by every call.
 */
package kd.tsc.recru.business.domain.edu.job;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.dto.StructStatusEnum;
import kd.tsc.recru.common.dto.edu.EduJobsDto;

public class JobService {
    private static final Log LOG = LogFactory.getLog(JobService.class);
    /**
     * This shared helper for the original-job entity serves every save and load method here.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_edu_origjobs");

    /**
     * The standard-job helper is used only by getJob.
     */
    private static final HRBaseServiceHelper STD_JOB_HELPER = new HRBaseServiceHelper("recru_edu_stdjob");

    /**
     * Returns the id that was used: the DTO's own id, or a fresh one from ID.genLongId. When the
     * DTO or its name is null, nothing is saved and the method returns null.
     */
    public static Long save(EduJobsDto eduJobsDto){
        LOG.info("save original job info:{}", JSON.toJSONString(eduJobsDto));
        if (eduJobsDto == null || eduJobsDto.getName() == null){
            return null;
        }
        DynamicObject originJob = HELPER.generateEmptyDynamicObject();
        Long jobId = eduJobsDto.getId();
        if (jobId == null){
            jobId = ID.genLongId();
        }
        originJob.set("id", jobId);
        // The number comes from System.nanoTime(), so it is a tick value and not taken from the
        // DTO.
        originJob.set("number", System.nanoTime());
        String name = eduJobsDto.getName();
        // A name longer than 100 characters keeps only its first 100, while a name of exactly 100
        // passes through the substring unchanged.
        if(name.length() >= 100){
            name = name.substring(0, 100);
        }
        originJob.set("name", name);
        originJob.set("rawtext_tag", eduJobsDto.getRawText());
        originJob.set("source", eduJobsDto.getSource());
        originJob.set("sourceurl", eduJobsDto.getSourceUrl());
        originJob.set("keypoints_tag", eduJobsDto.getKeyPoints());
        originJob.set("labels", eduJobsDto.getLabels());
        // New records start in the PROCESSING structuring state until later work changes it.
        originJob.set("structstatus", StructStatusEnum.PROCESSING.getStatus());
        originJob.set("enable", "1");
        originJob.set("status", "C");
        originJob.set("org", RequestContext.get().getOrgId());
        originJob.set("creator", RequestContext.get().getCurrUserId());
        originJob.set("createtime", new Date());
        LOG.info("save original job info:{}", originJob.toString());

        HELPER.saveOne(originJob);

        return jobId;
    }
    /**
     * The batch form applies the single save's field mapping to every DTO and then makes one
     * HELPER.save call for the whole array. It returns what that call returns, or null for a null
     * or empty list.
     */
    public static Object[] save(List<EduJobsDto> eduJobsDtoList){
        LOG.info("save original job info:{}", JSON.toJSONString(eduJobsDtoList));
        if (eduJobsDtoList == null || eduJobsDtoList.isEmpty()){
            return null;
        }
        DynamicObject[] originJobs = new DynamicObject[eduJobsDtoList.size()];
        for (int i=0; i<eduJobsDtoList.size(); i++){
            EduJobsDto eduJobsDto = eduJobsDtoList.get(i);
            if (eduJobsDto.getName() == null){
                continue;
            }
            DynamicObject originJob = HELPER.generateEmptyDynamicObject();
            Long jobId = eduJobsDto.getId();
            if (jobId == null){
                jobId = ID.genLongId();
            }
            originJob.set("id", jobId);
            // Each record gets its own nanoTime reading as its number, taken inside the loop.
            originJob.set("number", System.nanoTime());
            String name = eduJobsDto.getName();
            if(name.length() >= 100){
                name = name.substring(0, 100);
            }
            originJob.set("name", name);
            originJob.set("rawtext_tag", eduJobsDto.getRawText());
            originJob.set("source", eduJobsDto.getSource());
            originJob.set("sourceurl", eduJobsDto.getSourceUrl());
            originJob.set("keypoints_tag", eduJobsDto.getKeyPoints());
            originJob.set("labels", eduJobsDto.getLabels());
            originJob.set("structstatus", StructStatusEnum.PROCESSING.getStatus());
            originJob.set("enable", "1");
            originJob.set("status", "C");
            originJob.set("org", RequestContext.get().getOrgId());
            originJob.set("creator", RequestContext.get().getCurrUserId());
            originJob.set("createtime", new Date());
            originJobs[i] = originJob;
        }
        LOG.info("save original job size:{}", originJobs.length);
        Object[] ids = HELPER.save(Arrays.stream(originJobs).filter(o -> o != null).toArray(DynamicObject[]::new));
        return ids;
    }
    /**
     * Saves an already built record unchanged, for example one loaded by getJdByIdForUpdate and
     * edited. A null argument returns null.
     */
    public static Object save(DynamicObject jobDyn){
        LOG.info("update original job");
        if (jobDyn == null){
            return null;
        }
        return HELPER.saveOne(jobDyn);
    }
    /**
     * Reads through QueryServiceHelper with the caller's field list, so the result holds only
     * those fields and does not come from HELPER.
     */
    public static DynamicObject getJdById(long jobId, String select){


        DynamicObject dynamicObject = QueryServiceHelper.queryOne("recru_edu_origjobs", select, new QFilter[]{new QFilter("id", "=", jobId)});

        return dynamicObject;
    }

    /**
     * Loads the original job through HELPER with a fixed field list, in a form a caller can change
     * and pass to save(DynamicObject).
     */
    public static DynamicObject getJdByIdForUpdate(long jobId) {

        DynamicObject dynamicObject = HELPER.queryOne("id, number, name, rawtext_tag, keypoints_tag, source, sourceurl", new QFilter[]{new QFilter("id", "=", jobId)});

        return dynamicObject;
    }

    /**
     * Returns null, not an empty list, when no standard job has issyspreset "1".
     */
    public List<Map<String,Object>> getJobList(){
        List<Map<String, Object>> result = new ArrayList<>(10);
        DynamicObjectCollection stdJobDys = QueryServiceHelper.query("recru_edu_stdjob", "id,name,jobtype,jobtype.name,jobtype.id,originjob.labels"
                , new QFilter[]{new QFilter("issyspreset", "=", "1")});
        if (stdJobDys == null || stdJobDys.size() == 0){
            return null;
        }
        // Keys are job type ids, and each value is a map holding type, typeId and a jobs list that
        // later rows append to. The groups come out in HashMap order, not query order.
        Map<Long, Map<String, Object>> groupJob = new HashMap<>(16);
        for (DynamicObject stdJobDy : stdJobDys) {
            long typeId = stdJobDy.getLong("jobtype.id");
            if (!groupJob.containsKey(typeId)){
                Map<String, Object> group = new HashMap<>(16);
                group.put("type", stdJobDy.getString("jobtype.name"));
                group.put("typeId", typeId);
                group.put("jobs", new ArrayList<>());
                groupJob.put(typeId, group);
            }
            // The jobs entry was stored as an ArrayList when its group was created, so the cast
            // reads it back for appending.
            List<Map<String, Object>> jobs = (List<Map<String, Object>>) groupJob.get(typeId).get("jobs");
            Map<String, Object> job = new HashMap<>(16);
            job.put("jobId", stdJobDy.getLong("id"));
            job.put("jobName", stdJobDy.getString("name"));
            // Labels are stored as one comma-separated string, and each part is trimmed and loses
            // one leading and one trailing double quote. For example, "java", "sql" splits into
            // "java" and  "sql", trimming gives "sql", and removing the quotes yields the entries
            // java and sql.
            String labelText = stdJobDy.getString("originjob.labels");
            String[] labels = labelText == null ? new String[0] : Arrays.stream(labelText.split(","))
                    .map(String::trim)
                    .map(s -> s.replaceAll("^\"|\"$", ""))
                    .toArray(String[]::new);
            job.put("labels" , labels);
            jobs.add(job);
        }
        result.addAll(groupJob.values());
        LOG.info("getJobList. job number:{}", result.size());
        return result;
    }

    /**
     * Finds the standard job, follows its originjob link to the original job, and returns jobId,
     * jobName and the raw text as description. It returns null when either record is missing.
     */
    public Map<String,Object> getJob(long jobId) {
        LOG.info("JobService getJob input: jobId:{}", jobId);
        Map<String, Object> result = new HashMap<>(16);

        DynamicObject stdJobDy = STD_JOB_HELPER.queryOne("id,name,originjob,originjob.rawtext_tag,originjob.keypoints_tag", new QFilter[]{new QFilter("id", "=", jobId)});

        if (stdJobDy == null) {
            LOG.warn("JobService getJob can not find job: jobId:{}", jobId);
            return null;
        }

        long origJobsId = stdJobDy.getLong("originjob.id");
        // The raw text is read from the original job by its primary key.
        DynamicObject origJobsDy = HELPER.queryOne("rawtext_tag", origJobsId);

        if (origJobsDy == null){
            LOG.warn("JobService getJob can not find job: jobId:{}", jobId);
            return null;
        }

        result.put("jobId", stdJobDy.getString("id"));
        result.put("jobName", stdJobDy.getString("name"));
        result.put("description", origJobsDy.getString("rawtext_tag"));

        return result;
    }

}
