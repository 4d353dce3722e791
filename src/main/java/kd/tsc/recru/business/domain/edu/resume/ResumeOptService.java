/*
 * Stores and reads resume-optimization records in recru_edu_optrecord, each linking a source
 * resume, an optimized resume and a target job, with an optchanges entry of per-section original
 * and optimized text plus interview tips. Callers turn model output maps into OptChangesDto
 * objects with buildOptChangesDtoList, put them on a ResumeOptDto and pass it to save, which
 * writes header and entry rows together. The list, detail and lookup queries read those records
 * back. The list is scoped to the current user and organization taken from RequestContext, the
 * same values save stamps on each record.
 */
package kd.tsc.recru.business.domain.edu.resume;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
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
import kd.tsc.recru.business.infra.util.BillBuildUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.common.dto.edu.OptChangesDto;
import kd.tsc.recru.common.dto.edu.ResumeOptDto;

public class ResumeOptService {

    private static final Log LOG = LogFactory.getLog(ResumeOptService.class);
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_edu_optrecord");

    /**
     * dto must not be null. Only a null id triggers generation; an id of 0 is kept and written as
     * the key.
     */
    public static Long save(ResumeOptDto dto) {
        LOG.info("save resume optimized record");
        DynamicObject resumeOptDy = HELPER.generateEmptyDynamicObject();
        Long id = dto.getId();
        if (id == null) {
            id = ID.genLongId();
        }
        resumeOptDy.set("id", id);
        // Unlike the number on match records, this number comes from the DTO and is not generated
        // here.
        resumeOptDy.set("number", dto.getNumber());
        resumeOptDy.set("name", dto.getName());
        resumeOptDy.set("resume", dto.getResumeId());
        resumeOptDy.set("optresume", dto.getOptResumeId());
        resumeOptDy.set("job", dto.getJobId());
        resumeOptDy.set("optorigin", dto.getOptOrigin());
        resumeOptDy.set("extjobs", dto.getExtJobs());
        resumeOptDy.set("status", "C");
        resumeOptDy.set("creator", RequestContext.get().getCurrUserId());
        // The organization stored here is what getOptRecordList later filters on, together with
        // the creator.
        resumeOptDy.set("org", RequestContext.get().getOrgId());
        resumeOptDy.set("createtime", new Date());
        resumeOptDy.set("enable", "1");

        // 构建多行评估数据
        buildOptChangesEntry(resumeOptDy, dto.getOptChangesDtoList());

        // Entry rows were attached just above, so one call saves the record and all its optchanges
        // rows.
        HELPER.saveOne(resumeOptDy);

        return id;
    }

    /**
     * Adds one optchanges row per DTO; the interview tips go into the interviewtips_tag field.
     */
    public static void buildOptChangesEntry(DynamicObject resumeOptDy, List<OptChangesDto> optChangesDtoList) {
        BillBuildUtils.buildEntryEntity(HELPER, resumeOptDy, "optchanges", optChangesDtoList, (cd, dy) -> {
            dy.set("title", cd.getTitle());
            dy.set("originaldesc", cd.getOriginalDesc());
            dy.set("optdesc", cd.getOptDesc());
            dy.set("interviewtips_tag", cd.getInterviewTips());
        });
    }

    /**
     * Reads the keys title, original, optimized and interview_tips from each map. A missing key
     * leaves that DTO field null, and null or empty input gives an empty list.
     */
    public static List<OptChangesDto> buildOptChangesDtoList(final List<Map<String, String>> dimensions) {
        final List<OptChangesDto> optChangesDtoList = new ArrayList<>(10);
        if (dimensions == null || dimensions.isEmpty()) {
            return optChangesDtoList;
        }
        dimensions.forEach(dimension -> {
            final OptChangesDto optChangesDto = new OptChangesDto();
            optChangesDto.setTitle(dimension.get("title"));
            optChangesDto.setOriginalDesc(dimension.get("original"));
            optChangesDto.setOptDesc(dimension.get("optimized"));
            optChangesDto.setInterviewTips(dimension.get("interview_tips"));
            optChangesDtoList.add(optChangesDto);
        });
        return optChangesDtoList;
    }

    /**
     * Lists enabled records created by the current user in the current organization whose
     * optorigin is "10", newest first. isThisWeek narrows this to rows created since the start of
     * the current week.
     */
    public static List<Map<String, String>> getOptRecordList(boolean isThisWeek, Integer pageNo, Integer pageSize) {
        LOG.info("getOptRecordList start");
        final List<Map<String, String>> resumeOptList = new ArrayList<>(10);
        QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and(new QFilter("org", "=", RequestContext.get().getOrgId()));
        qFilter.and(new QFilter("optorigin", "=", "10"));
        qFilter.and(new QFilter("enable", "=", "1"));
        if (isThisWeek) {
            qFilter.and(new QFilter("createtime", ">=", HRDateTimeUtils.getStartOfWeek()));
        }
        DynamicObject[] resumeOptDys = null;

        // Without a page number, every matching row is read in one query and no page size applies.
        if (pageNo == null) {
            DynamicObjectCollection originResumeColl = QueryServiceHelper.query("recru_edu_optrecord",
                    "id, name, createtime",
                    qFilter.toArray(), "createtime desc");
            if (originResumeColl != null && originResumeColl.size() > 0) {
                resumeOptDys = originResumeColl.toArray(new DynamicObject[0]);
            }
        } else {
            // A null, zero or negative page size falls back to 20. For pageNo 2 with pageSize
            // null, the helper receives 1 and 20.
            if (pageSize == null || pageSize <= 0) {
                pageSize = 20; // 默认查询20条
            }
            resumeOptDys = HELPER.queryByPage("id, name, createtime",
                    qFilter.toArray(), "createtime desc", pageNo - 1, pageSize);
        }

        if (resumeOptDys == null || resumeOptDys.length == 0) {
            LOG.info("getOptRecordList result is empty");
            return resumeOptList;
        }
        LOG.info("getOptRecordList.size : {}", resumeOptDys.length);
        for (DynamicObject resumeOptDy : resumeOptDys) {
            final Map<String, String> resumeOptMap = new HashMap<>(4);
            resumeOptMap.put("id", resumeOptDy.getString("id"));
            resumeOptMap.put("name", resumeOptDy.getString("name"));
            Date createTime = resumeOptDy.getDate("createtime");
            // Dates are cut to yyyy-MM-dd, and a missing date becomes an empty string so every map
            // value is a string.
            resumeOptMap.put("createtime", createTime == null ? "" : HRDateTimeUtils.format(createTime, "yyyy-MM-dd"));
            resumeOptList.add(resumeOptMap);
        }
        LOG.info("getOptRecordList end. result is {}", JSON.toJSONString(resumeOptList));
        return resumeOptList;
    }

    /**
     * Returns the raw record with header fields, the job name and all optchanges rows, leaving the
     * mapping to the caller.
     */
    public static DynamicObject getOptDetailById(long optId) {
        QFilter qFilter = new QFilter("id", "=", optId);
        return HELPER.queryOne(""
                + "number, name, resume.id, optresume.id, job.id, job.name, extjobs,"
                + "optchanges.title, optchanges.originaldesc, optchanges.optdesc, optchanges.interviewtips_tag",
                qFilter.toArray());
    }


    /**
     * Returns the id of the first row matching the resume and job, or null if there is none; no
     * sort order is passed, so with several matches the query decides which one comes first.
     */
    public static Long getOptIdByCondition(long resumeId, long jobId) {
        QFilter qFilter = new QFilter("resume", "=", resumeId);
        qFilter.and(new QFilter("job", "=", jobId));
        DynamicObjectCollection optRecordColl = HELPER.queryOriginalCollection("id", qFilter.toArray());
        if (optRecordColl != null && optRecordColl.size() > 0) {
            return optRecordColl.get(0).getLong("id");
        }
        return null;
    }
}
