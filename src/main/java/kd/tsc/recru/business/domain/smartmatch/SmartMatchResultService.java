/*
 * Creates, updates, lists and deletes smart match reports in the recru_smartreport entity, and
 * runs a configured AI process flow that matches resume markdown against a job description. Report
 * records and the LLM call are linked through the map that saveEmptyRecord returns, from resume id
 * to new report id. saveEmptyRecord stores one PROCESSING placeholder per resume. updateByIdMap
 * takes that map and a list of result maps with "id", "matchingScore", "matchingDesc" and
 * "matchList" entries, then fills the matching reports and marks them SUCCESS. updateStatusByIds
 * can set any other status, and the remaining methods read or delete reports for the UI.
 */
package kd.tsc.recru.business.domain.smartmatch;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tsc.recru.business.infra.aiplatform.AIProcessService;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;
import kd.tsc.recru.common.dto.StructStatusEnum;

/**
 * 智能匹配报告(recru_smartreport)ksaeanalysis_tag为结构化数据
 *
 */
public class SmartMatchResultService {

    /**
     * Shared by every method here.
     */
    private static final Log LOG = LogFactory.getLog(SmartMatchResultService.class);

    /**
     * One helper bound to recru_smartreport, shared by all static methods for queries, saves,
     * updates and deletes.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_smartreport");

    /**
     * 智能匹配结果生成
     * @param jobInfo 职位信息
     * @param resumeMarkdownMap 简历id以及markdown简历
     *
     * @return 匹配结果
     */
    public static Map<String, Object> smartMatch(String jobInfo, Map<Long, String> resumeMarkdownMap) {
        // Starts as a failure so that every early return reports success false; it flips to true
        // only after the LLM output has been cleaned.
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("success", false);

        // 获取智能匹配任务流
        AIProcessService aiProcessService = new AIProcessService();
        // The flow number comes from configuration. When it is empty, the method returns a
        // localized errMsg and never calls the LLM.
        String smartMatchProcess = CommonUtils.getValueByConfigNum("smartMatchProcess");
        if (HRStringUtils.isEmpty(smartMatchProcess)) {
            LOG.info("smartMatchProcess is null");
            String errorMsg = ResManager.loadKDString("招聘智能体字典中未配置智能匹配任务流【%s】", "SmartMatchResultService_0", "tsc-recru-business",
                    "smartMatchProcess");
            resultMap.put("errMsg", errorMsg);
            return resultMap;
        }
        // Turns the configured flow number into the process id that the synchronous call needs.
        long smartMatchProcessId = aiProcessService.getProcessId(smartMatchProcess);
        LOG.info("smartMatchProcessId is {}", smartMatchProcessId);

        // 调用第二遍大模型，匹配结果
        List<Map<String, Object>> empList = new ArrayList<>(resumeMarkdownMap.size());
        for (Map.Entry<Long, String> entry : resumeMarkdownMap.entrySet()) {
            Map<String, Object> empMap = new HashMap<>(16);
            empMap.put("id", String.valueOf(entry.getKey()));
            empMap.put("profile", entry.getValue());
            empList.add(empMap);
        }
        Map<String, String> paramMap = new HashMap<>(16);
        paramMap.put("emp", JSON.toJSONString(empList));
        paramMap.put("jd", jobInfo);

        // 同步调用大模型
        Map<String, Object> gptResultMap = aiProcessService.syncCallGPTProcess(smartMatchProcessId, paramMap);
        LOG.info("gptResultMap: {}", JSON.toJSONString(gptResultMap));
        String errCode = (String) gptResultMap.get("errCode");
        // Any errCode other than "0", a missing one included, counts as failure, and the flow's
        // own errMsg is passed back to the caller.
        if (!"0".equals(errCode)) {
            LOG.warn("The second call to the LLM failed, error message: {}", gptResultMap.get("errMsg"));
            resultMap.put("errMsg", gptResultMap.get("errMsg"));
            return resultMap;
        }

        // 解析JSON字符串
        Map<String, Object> dataMap = new HashMap<>(16);
        // The flow's data is read as a string map whose "matchresult" value holds the LLM answer.
        // It is cleaned to its JSON part but stays a string and is not parsed here.
        Map<String, String> gptResultStr = (Map) gptResultMap.get("data");
        String matchResult = gptResultStr.get("matchresult");
        matchResult = LLMJsonUtils.extractAndCleanJson(matchResult);
        dataMap.put("matchResult", matchResult);
        resultMap.put("success", true);
        resultMap.put("data", dataMap);
        return resultMap;
    }

    /**
     * 保存空的智能匹配结果
     * @param positionId 职位id
     * @param resumeIds 简历id
     */
    public static Map<Long, Long> saveEmptyRecord(Long positionId, List<Long> resumeIds) {
        // Returns resume id to new report id. A null or empty list returns an empty map without
        // saving anything.
        long startTime = System.currentTimeMillis();
        Map<Long, Long> idMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(resumeIds)) {
            return idMap;
        }
        List<DynamicObject> matchResultList = new ArrayList<>(resumeIds.size());
        resumeIds.forEach(resumeId -> {
            LOG.info("saveMatchResult for each by resumeId {}", resumeId);
            // Null resume ids are skipped, so they get neither a record nor a map entry.
            if (resumeId == null) {
                return;
            }
            long id = ID.genLongId();
            DynamicObject report = HELPER.generateEmptyDynamicObject();
            report.set("id", id);
            // A second generated id, separate from the record id, serves as both number and name.
            String number = ID.genLongId() + "";
            report.set("number", number);
            report.set("name", number);
            report.set("resume", resumeId);
            report.set("position", positionId);
            // 设置智能匹配状态为：预处理中
            report.set("reportstatus" , StructStatusEnum.PROCESSING.getStatus());
            report.set("status", "C");
            report.set("enable", "1");
            report.set("creator", RequestContext.get().getCurrUserId());
            report.set("createtime", new Date());
            LOG.info("The report to be saved. id is {}", id);
            // If a resume id appears twice, two records are saved but the map keeps only the later
            // report id.
            idMap.put(resumeId, id);
            matchResultList.add(report);
        });
        // All placeholders are saved in one batch after the loop.
        HELPER.save(matchResultList.toArray(new DynamicObject[0]));
        LOG.info("idMap is {}", JSON.toJSONString(idMap));
        LOG.info("saveMatchResult cost {} ms", System.currentTimeMillis() - startTime);
        return idMap;
    }

    /**
     * 有记录的简历更新
     * @param idMap 简历id和智能匹配报告的id
     * @param resultList 保存的匹配结果
     */
    public static void updateByIdMap(Map<Long, Long> idMap, List<Map<String, Object>> resultList) {
        long startTime = System.currentTimeMillis();
        // An empty result list returns before any query, so no status changes.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        List<DynamicObject> matchResultList = new ArrayList<>(resultList.size());
        resultList.forEach(map -> {
            Object idObj = map.get("id");
            LOG.info("saveMatchResult for each by resumeId {}", idObj);
            if (idObj == null) {
                return;
            }
            // The result's "id" is the resume id. Appending "" lets both numbers and strings
            // parse, so "1001" becomes 1001L.
            long resumeId = Long.parseLong(idObj + "");
            Long id = idMap.get(resumeId);
            // Results for resumes that are not in this batch's idMap are skipped.
            if (id == null) {
                LOG.info("idMap does not contain resumeId {}", resumeId);
                return;
            }
            QFilter qFilter = new QFilter("id", "=", id);
            // Each result costs one query, which reloads only the fields this method changes.
            DynamicObject report = HELPER.queryOne("id, matchingscore, matchingdesc, ksaeanalysis_tag, reportstatus", qFilter.toArray());
            if (report == null) {
                LOG.info("report does not exist. id is {}", id);
                return;
            }

            // The score is expected as a decimal string: "85.5" becomes BigDecimal 85.5. When it
            // is absent, the stored score is left as it was.
            String matchingScore = (String) map.get("matchingScore");
            if (matchingScore != null) {
                report.set("matchingScore", new BigDecimal(matchingScore));
            }
            report.set("matchingDesc", map.get("matchingDesc"));
            // The per-item match list is serialized back to JSON and stored in the structured
            // ksaeanalysis_tag field.
            String subMatchList = JSON.toJSONString(map.get("matchList"));
            report.set("ksaeanalysis_tag", subMatchList);
            // 智能匹配保存完成后设置匹配状态为：成功
            report.set("reportstatus" , StructStatusEnum.SUCCESS.getStatus());

            matchResultList.add(report);
        });
        // Only reports that were found and filled are updated, in one batch.
        HELPER.update(matchResultList.toArray(new DynamicObject[0]));
        LOG.info("update smart matching result size : {}", matchResultList.size());
        LOG.info("saveMatchResult cost {} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Sets the same status on every report whose id is in the list, using one query and one batch
     * update. Ids without a record are ignored, and an empty list does nothing.
     */
    public static void updateStatusByIds(List<Long> ids, String reportStatus) {
        long startTime = System.currentTimeMillis();
        LOG.info("update smart matching status by ids {}", JSON.toJSONString(ids));
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] reports = HELPER.query("id, reportstatus", qFilter.toArray());
        Arrays.stream(reports).forEach(report -> report.set("reportstatus" , reportStatus));
        HELPER.update(reports);
        LOG.info("update smart matching status cost {} ms", System.currentTimeMillis() - startTime);
    }



    public static List<Map<String, String>> getReportsList(String search, String sortByMatch, String sortByTime) {
        LOG.info("getReportsList search is {}", search);
        // Rows must be created by the current user or have a number matching "%_S", and must be
        // enabled.
        QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        qFilter.or(new QFilter("number", "like", "%_S"));
        qFilter.and(new QFilter("enable", "=", "1"));
        if (!StringUtils.isEmpty(search)) {
            // The search text matches as a substring of either the resume name or the position
            // name.
            qFilter.and(new QFilter("resume.name", "like", "%" + search + "%").or("position.name", "like", "%" + search + "%"));
        }
        // Score ordering comes before time ordering. For example, "desc" and "asc" give
        // "matchingScore DESC, createtime ASC".
        StringBuilder sort = new StringBuilder();
        String matchDirection = toSortDirection(sortByMatch);
        if (matchDirection != null) {
            sort.append("matchingScore").append(" ").append(matchDirection);
        }
        String timeDirection = toSortDirection(sortByTime);
        if (timeDirection != null) {
            if (sort.length() > 0) {
                sort.append(", ");
            }
            sort.append("createtime").append(" ").append(timeDirection);
        }
        // When neither direction is valid, the list falls back to newest first.
        if (sort.length() <= 0) {
            sort.append("createTime DESC");
        }
        DynamicObjectCollection smartReports = QueryServiceHelper.query("recru_smartreport",
                "id, resume.name, position.name, matchingScore, reportstatus, createtime", qFilter.toArray(), sort.toString());
        List<Map<String, String>> smartReportList = new ArrayList<>(smartReports.size());
        if (!CollectionUtils.isEmpty(smartReports)) {
            // The formatter is created per call and used only inside this method.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            smartReports.forEach(smartReport -> {
                Map<String, String> smartReportInfo = new HashMap<>(16);
                long id = smartReport.getLong("id");
                smartReportInfo.put("id", id + "");
                smartReportInfo.put("name", smartReport.getString("resume.name"));
                smartReportInfo.put("positionName", smartReport.getString("position.name"));
                BigDecimal matchingScore = smartReport.getBigDecimal("matchingScore");
                // 动态匹配度等级
                String matchLevel = CommonUtils.getMatchLevel(matchingScore);
                smartReportInfo.put("matchingLevel", matchLevel);
                String reportStatus = smartReport.getString("reportstatus");
                // Reports with an empty status are shown as SUCCESS.
                smartReportInfo.put("reportstatus", HRStringUtils.isEmpty(reportStatus) ? StructStatusEnum.SUCCESS.getStatus() : reportStatus);
                Date createTime = smartReport.getDate("createtime");
                smartReportInfo.put("createTime", sdf.format(createTime));
                LOG.info("smartReportInfo id is  {}", id);
                smartReportList.add(smartReportInfo);
            });
        }
        LOG.info("smartReportList is {}", JSON.toJSONString(smartReportList));
        return smartReportList;
    }

    /**
     * Returns "ASC" or "DESC", or null to skip that sort key. The value is trimmed and upper-cased
     * with the root locale, so " desc " gives "DESC". Only these two words can reach the sort
     * string, and any other value is logged and dropped.
     */
    private static String toSortDirection(String direction) {
        if (StringUtils.isEmpty(direction)) {
            return null;
        }
        String value = direction.trim().toUpperCase(Locale.ROOT);
        if ("ASC".equals(value) || "DESC".equals(value)) {
            return value;
        }
        LOG.warn("unsupported sort direction ignored");
        return null;
    }

    /**
     * Loads the fields a report detail needs, including the structured ksaeanalysis_tag.
     */
    public static DynamicObject[] getSmartReportById(long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        return HELPER.query("id, number, name, resume.id, position.id, position.name, matchingscore, matchingdesc, createtime, enable, " +
                "ksaeanalysis_tag", new QFilter[] {qFilter});
    }

    /**
     * Deletes by id and returns true only when at least one row was removed.
     */
    public static boolean deleteReportById(long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        int deleteCount = HELPER.deleteByFilter(new QFilter[]{qFilter});
        LOG.info("deleteReportById deleteCount is {}", deleteCount);
        return deleteCount > 0;
    }
}
