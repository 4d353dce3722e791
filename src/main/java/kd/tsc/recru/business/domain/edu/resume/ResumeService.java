/*
 * Writes and reads uploaded resumes in recru_edu_origresumes, storing the file name and extracted
 * raw text alongside a structuring status and an original flag. save creates each record in the
 * PROCESSING state and stamps it with the current organization and user. getOptimizedResumeList
 * uses those two values to list only that user's rows in that organization.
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
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.common.dto.StructStatusEnum;

public class ResumeService {
    private static final Log LOG = LogFactory.getLog(ResumeService.class);

    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_edu_origresumes");

    /**
     * 保存简历上传信息
     * @param resumeId resumeId
     * @param fileName 文件名
     * @param rawText 简历文件
     * @param isOriginal 是否原件
     * @return resumeId
     */
    public static Long save(Long resumeId, String fileName, String rawText, boolean isOriginal) {
        DynamicObject originResumeDy = HELPER.generateEmptyDynamicObject();
        // Both null and 0 mean "no id", and a new id is generated; the id in effect is what gets
        // returned.
        if (resumeId == null || resumeId == 0) {
            resumeId = ID.genLongId();
        }
        originResumeDy.set("id", resumeId);
        originResumeDy.set("number", System.nanoTime());
        // fileName must not be null, since its length is read. Names of 100 or more characters
        // keep only their first 100, so a 130-character name is cut to 100.
        if (fileName.length() >= 100) {
            fileName = fileName.substring(0, 100);
        }
        originResumeDy.set("name", fileName);
        originResumeDy.set("rawtext_tag", rawText);
        // Every new record starts in the PROCESSING structuring state, whatever isOriginal says.
        originResumeDy.set("structstatus", StructStatusEnum.PROCESSING.getStatus());
        originResumeDy.set("original", isOriginal);
        originResumeDy.set("enable", "1");
        originResumeDy.set("status", "C");
        originResumeDy.set("org", RequestContext.get().getOrgId());
        originResumeDy.set("creator", RequestContext.get().getCurrUserId());
        originResumeDy.set("createtime", new Date());
        HELPER.saveOne(originResumeDy);

        return resumeId;
    }

    /**
     * Empty or null input returns null rather than an empty array, so callers must check for null
     * before using the result.
     */
    public static Object[] save(DynamicObject[] resumeDys) {
        if (resumeDys == null || resumeDys.length == 0) {
            return null;
        }
        return HELPER.save(resumeDys);
    }

    /**
     * Queries the entity by name through QueryServiceHelper instead of the shared helper and reads
     * only id, name, number and rawtext_tag.
     */
    public static DynamicObject getOriginResumeById(long resumeId) {
        LOG.info("getOriginResumeById. resumeId:{}", resumeId);
        QFilter filter = new QFilter("id", "=", resumeId);
        return QueryServiceHelper.queryOne("recru_edu_origresumes",
                "id, name, number, rawtext_tag",
                new QFilter[]{filter});
    }

    public static List<Map<String, String>> getOptimizedResumeList(Integer pageNo, Integer pageSize) {
        LOG.info("getOptimizedResumeList start");
        final List<Map<String, String>> originResumeList = new ArrayList<>(10);
        QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.and(new QFilter("org", "=", RequestContext.get().getOrgId()));
        qFilter.and(new QFilter("enable", "=", "1"));
        // Besides matching user, organization and enable, rows must have their original flag equal
        // to "0".
        qFilter.and(new QFilter("original", "=", "0"));
        DynamicObject[] originResumeDys = null;

        if (pageNo == null) {
            DynamicObjectCollection originResumeColl = QueryServiceHelper.query("recru_edu_origresumes",
                    "id, name, createtime",
                    qFilter.toArray(), "createtime desc");
            if (originResumeColl != null && originResumeColl.size() > 0) {
                originResumeDys = originResumeColl.toArray(new DynamicObject[0]);
            }
        } else {
            // Only null or zero falls back to 20 here; a negative page size is passed to the
            // helper unchanged. For pageNo 1 with pageSize 0, the helper receives 0 and 20.
            if (pageSize == null || pageSize == 0) {
                pageSize = 20; // 默认查询20条
            }
            originResumeDys = HELPER.queryByPage("id, name, createtime",
                    qFilter.toArray(), "createtime desc", pageNo - 1, pageSize);
        }

        if (originResumeDys == null || originResumeDys.length == 0) {
            LOG.info("getOptimizedResumeList result is empty");
            return originResumeList;
        }
        LOG.info("getOptimizedResumeList.size : {}", originResumeDys.length);
        for (DynamicObject resumeDy : originResumeDys) {
            final Map<String, String> originResume = new HashMap<>(4);
            originResume.put("id", resumeDy.getString("id"));
            originResume.put("name", resumeDy.getString("name"));
            Date createTime = resumeDy.getDate("createtime");
            // A missing date becomes an empty string, and other dates are cut to yyyy-MM-dd.
            originResume.put("createtime", createTime == null ? "" : HRDateTimeUtils.format(createTime, "yyyy-MM-dd"));
            originResumeList.add(originResume);
        }
        LOG.info("getOptimizedResumeList end. result is {}", JSON.toJSONString(originResumeList));
        return originResumeList;
    }
}
