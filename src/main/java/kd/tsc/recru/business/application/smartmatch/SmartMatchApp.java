/*
 * Scores resumes against a job position and stores one match report per resume, then lists, reads
 * and deletes those reports. smartMatch first makes sure the position exists, creating it from a
 * name and description when no id is given. It turns resumes into Markdown by OCR, keeps only
 * those that parsed, and saves an empty report for each. Talent profiling and matching then run in
 * parallel on a shared pool, with a ten-minute wait. Every failure after the reports exist marks
 * all of them failed; on success each match entry gets the brief resume, a match level and the
 * position. smartMatchForInterview builds the same input from a stored position and one resume.
 */
package kd.tsc.recru.business.application.smartmatch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.resume.ResumeApp;
import kd.tsc.recru.business.domain.position.PositionParseService;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.domain.resume.ResumeService;
import kd.tsc.recru.business.domain.smartmatch.SmartMatchResultService;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.common.dto.StructStatusEnum;
import kd.tsc.recru.common.vo.ResumeVo;

public class SmartMatchApp {
    private static final Log LOG = LogFactory.getLog(SmartMatchApp.class);

    /**
     * Static pool shared by every call; both asynchronous tasks of each smartMatch request run on
     * it.
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("RecruSmartMatchAppServicePool", 8, 20);

    /**
     * Expects positionName and positionInfo as String, positionId as Long and resumeIds as a List
     * of numeric strings. The returned map always has "success"; on failure it also has "errMsg",
     * on success "data" holds the enriched match list.
     */
    public static Map<String,Object> smartMatch(Map<String, Object> matchInfo) {
        long totalStartTime = System.currentTimeMillis();
        LOG.info("Start smart matching: {}", JSON.toJSONString(matchInfo));
        //定义返回结果
        Map<String, Object> result = new HashMap<>(16);
        // Starting at false means every early return below reports failure without setting it
        // again.
        result.put("success", false);

        //从请求参数中拿到职位Id与职位名称、职位描述
        String positionName = (String) matchInfo.get("positionName");
        String positionInfo = (String) matchInfo.get("positionInfo");
        Long positionId = (Long) matchInfo.get("positionId");

        //保存职位信息
        if(positionId == null || positionId == 0L){
            String positionMarkdown = positionInfo;
            //判断是否已经是Markdown格式，如果不是则转换
            //判断职位描述是否符合指定格式，不符合则转成格式化后的Markdown文本
       String patternNormal = "(招聘人数|工作地点|薪酬范围|学历要求|工作经验|工作职责|任职要求|其他说明)\\s*[:：]";
            String patternBold = "\\*\\*"+patternNormal+"\\*\\*";
            String pattern = "[\\s\\S]*";

            // String.matches needs the whole text to match, so the wildcard on both sides turns this into
            // "contains a bold label". Only text without one is rewritten, e.g. "工作经验：3年" becomes
            // "**工作经验：** 3年".
            if(!positionMarkdown.matches(pattern + patternBold + pattern)) {    // 判断句子是否符合规则
                positionMarkdown = positionMarkdown.replaceAll(patternNormal, "**$1：** ");
            }
            positionId = PositionParseService.save(positionName, positionMarkdown);
        }

        //格式化简历数据信息
        List<String> resumeIdsStr = (List<String>) matchInfo.get("resumeIds");
        // Long.parseLong throws on a non-numeric id, and nothing here catches it, so such input
        // fails before any report record is created.
        List<Long> resumeIdList = new ArrayList<>(resumeIdsStr.size());
        resumeIdsStr.forEach(resumeId -> resumeIdList.add(Long.parseLong(resumeId)));

        //将简历附件内容解析成Markdown文本
        ResumeApp resumeApp = new ResumeApp();
        long startTime = System.currentTimeMillis();
        // Only the "successData" entry (resume id to Markdown) is used; resumes that failed to
        // parse drop out of the rest of the run.
        Map<String, Map<Long, String>> resumeMarkdownMap = resumeApp.parseResumeByOcr(resumeIdList);
        LOG.info("Parse resume by OCR: {}ms", System.currentTimeMillis() - startTime);
        Map<Long,String> validResumeMap = resumeMarkdownMap.get("successData");
        List<Long> validResumeIdList = new ArrayList<>(validResumeMap.keySet());
        LOG.info("validResumeIdList: {}", JSON.toJSONString(validResumeIdList));
        //有效则落库
        if (validResumeIdList.isEmpty()) {
            result.put("errMsg", ResManager.loadKDString("上传的简历无效！", "SmartMatchApp_0", "tsc-recru-business"));
            return result;
        }

        //员工画像与AI智能匹配并行操作
        //自定义线程池
        HashMap<String, String> params = new HashMap<>(8);
        params.put("smartMatchTagPrompt", "smartMatchResumeTagPrompt");
        params.put("positionInfo", positionInfo);
        // Profiling starts before the empty reports are saved and runs at the same time as
        // matching.
        CompletableFuture<Map<String, Object>> talentProfileFuture = CompletableFuture.supplyAsync(
            () -> resumeApp.generateTalentProfile(validResumeIdList, params),
            EXECUTOR_SERVICE
        );
        // Saved on the calling thread before matching starts, so the match task can fill these
        // rows; the values are the record ids every failure path marks failed.
        Map<Long, Long> reportIdMap = SmartMatchResultService.saveEmptyRecord(positionId, validResumeIdList);
        AtomicBoolean abandoned = new AtomicBoolean(false);
        // On success, data.matchResult is a JSON array whose items are themselves JSON strings, so
        // each item is parsed again into a map. The list is saved into the reports unless the
        // reports were already marked failed, and added to the result as "matchResultList".
        CompletableFuture<Map<String, Object>> smartMatchFuture = CompletableFuture.supplyAsync(
                () -> {
                    long startMatchTime = System.currentTimeMillis();
                    Map<String, Object> matchResult = SmartMatchResultService.smartMatch(positionInfo, validResumeMap);
                LOG.info("SmartMatchResultService : {}ms", System.currentTimeMillis() - startMatchTime);
                    // 处理 matchResult（如字符转换等）
                    if (matchResult.get("success") != null && (boolean)matchResult.get("success")) {
                        Map<String, Object> dataMap = (Map<String, Object>) matchResult.get("data");
                        String matchResultStr = (String) dataMap.get("matchResult");
                        List<String> jsonResultList = JSON.parseArray(matchResultStr, String.class);
                        List<Map<String,Object>> matchResultList = new ArrayList<>(jsonResultList.size());
                        for (String item : jsonResultList) {
                            Map<String,Object> matchMap = JSON.parseObject(item, new TypeReference<Map<String,Object>>() {});
                            matchResultList.add(matchMap);
                        }
                        //保存结果
                        synchronized (abandoned) {
                            if (!abandoned.get()) {
                                SmartMatchResultService.updateByIdMap(reportIdMap, matchResultList);
                            }
                        }
                        matchResult.put("matchResultList",matchResultList);
                        LOG.info("matchResultList: {}", JSON.toJSONString(matchResultList));
                    }

                    return matchResult;
                },
                EXECUTOR_SERVICE
        );

        // 等待两个任务完成，最多10分钟
        try{
            // An exception in either task surfaces as ExecutionException and is handled like a
            // timeout. On timeout the tasks are not cancelled and keep running on the pool.
            CompletableFuture.allOf(talentProfileFuture, smartMatchFuture).get(10, TimeUnit.MINUTES);
        }catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOG.info("Timeout waiting for all tasks to complete", e);
            synchronized (abandoned) {
                abandoned.set(true);
                SmartMatchResultService.updateStatusByIds(new ArrayList<>(reportIdMap.values()), StructStatusEnum.FAIL.getStatus());
            }
            result.put("errMsg", ResManager.loadKDString("智能匹配任务超时！", "SmartMatchApp_1", "tsc-recru-business"));
        return result;
        }

        //分别获取两个任务的结果，失败直接返回
        try{
            // Both futures have already completed at this point, so join returns at once.
            Map<String, Object> matchResult = smartMatchFuture.join();
            Object matchResultObj = matchResult.get("matchResultList");
            if(matchResultObj == null){
                SmartMatchResultService.updateStatusByIds(new ArrayList<>(reportIdMap.values()), StructStatusEnum.FAIL.getStatus());
                result.put("errMsg", matchResult.get("errMsg"));
                return result;
            }

            startTime = System.currentTimeMillis();
            // Profiling failures are only logged; the match result is still returned.
            Map<String, Object> talentProfileMap = talentProfileFuture.join();
            List<Long> talentFailIds = (List<Long>) talentProfileMap.get("failIds");
            if(!talentFailIds.isEmpty()){
                //可以进一步操作，比如保存失败日志、通知用户等
                LOG.info("talentFailIds: {}", JSON.toJSONString(talentFailIds));
            }

            //拿取匹配结果中人才的基本信息
            ResumeService resumeService = new ResumeService();
            // 查询简历基本信息
            List<ResumeVo> briefResumeList = resumeService.getBriefResumeList(validResumeIdList);
            LOG.info("Get resume brief info: {}ms", System.currentTimeMillis() - startTime);
        // Keyed by the id as a string so it can be looked up with String.valueOf of each match
        // entry's "id"; duplicate ids keep the first resume.
        Map<String, ResumeVo> resumeMap = briefResumeList.stream()
                    .collect(Collectors.toMap(resumeVo -> String.valueOf(resumeVo.getId()), resumeVo -> resumeVo,(existing, replacement) -> existing));
            LOG.info("resumeMap: {}", JSON.toJSONString(resumeMap));
            //匹配结果组装人才信息
            List<Map<String,Object>> matchResultList = (List<Map<String,Object>>) matchResultObj;
            for(Map<String,Object> matchResultMap : matchResultList){
                String resumeId = String.valueOf(matchResultMap.get("id"));
                // A match whose resume has no brief record gets an empty ResumeVo instead of null.
                matchResultMap.put("resume",resumeMap.getOrDefault(resumeId, new ResumeVo()));
                // matchingScore must be a numeric String; a different type or text fails here and
                // lands in the catch below, marking every report failed.
                String matchingScore = (String) matchResultMap.get("matchingScore");
                matchResultMap.put("matchingLevel", CommonUtils.getMatchLevel(new BigDecimal(matchingScore)));
                matchResultMap.put("position",positionName);
                matchResultMap.put("positionId",positionId+"");
            }

            result.put("data", matchResultList);
            result.put("success", true);
        }catch (Exception e){
            LOG.warn("Get talent profile failed: {}", e.getMessage());
            SmartMatchResultService.updateStatusByIds(new ArrayList<>(reportIdMap.values()), StructStatusEnum.FAIL.getStatus());
            result.put("errMsg", "smart matching result parse failed");
        }

        LOG.info("Smart match end cost time : {}ms", System.currentTimeMillis() - totalStartTime);
        return result;
    }
    
    public static List<Map<String,String>> getReportsList(String search, String sortByMatch, String sortByTime) {
        return SmartMatchResultService.getReportsList(search, sortByMatch, sortByTime);
    }

    /**
     * Returns an empty map when no report has this id; otherwise only the first report found is
     * used.
     */
    public static Map<String, Object> getDetailInfoById(long id) {
        LOG.info("Get the smart matching report by ID: {}", id);
        //定义返回结果
        Map<String, Object> smartReportInfo = new HashMap<>(16);
        DynamicObject[] smartReports = SmartMatchResultService.getSmartReportById(id);
        if(smartReports != null && smartReports.length > 0){
            DynamicObject smartReport = smartReports[0];
            // Created inside the call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            smartReportInfo.put("id",id+"");
            smartReportInfo.put("positionId",smartReport.getString("position.id"));
            smartReportInfo.put("positionName",smartReport.getString("position.name"));
            // Trailing zeros are dropped and scientific notation avoided, e.g. 85.50 gives "85.5"
            // and 80.00 gives "80".
            smartReportInfo.put("matchingScore",smartReport.getBigDecimal("matchingscore").stripTrailingZeros().toPlainString());
            smartReportInfo.put("matchingDesc",smartReport.getString("matchingdesc"));
            smartReportInfo.put("matchingLevel",CommonUtils.getMatchLevel(smartReport.getBigDecimal("matchingscore")));
            Date createTime = smartReport.getDate("createtime");
            smartReportInfo.put("createtime",sdf.format(createTime));
            String matchResultStr = smartReport.getString("ksaeanalysis_tag");
            // The stored match detail is a JSON array of objects and is returned as a list of
            // maps.
            List<Map<String,Object>> matchResultList = JSON.parseObject(matchResultStr, new TypeReference<List<Map<String,Object>>>() {});
            smartReportInfo.put("matchList",matchResultList);
    
            Long resumeId = smartReport.getLong("resume.id");
            ResumeService resumeService = new ResumeService();
            // The resume is looked up by itself; when none is found an empty ResumeVo stands in.
            List<ResumeVo> resumeInfoList = resumeService.getBriefResumeList(Collections.singletonList(resumeId));
            smartReportInfo.put("resume", resumeInfoList.isEmpty() ? new ResumeVo() : resumeInfoList.get(0));
        }
        LOG.info("getSmartReportById result {}", JSON.toJSONString(smartReportInfo));
        return smartReportInfo;
    }

    public static boolean deleteReportById(long id) {
        return SmartMatchResultService.deleteReportById(id);
    }


        /**
     * 对指定职位与单份简历执行智能匹配
     *
     * @param resumeId   简历id
     * @param positionId 招聘职位id
     */
    public void smartMatchForInterview(long resumeId, long positionId) {
        // Reads the position from recru_aiposition and only logs a warning and returns when no row
        // has this id.
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("recru_aiposition");
        QFilter qFilter = new QFilter("id", "=", positionId);
        DynamicObject position = positionServiceHelper.queryOne("id,name,posrespon", new QFilter[]{qFilter});
        if (position == null) {
            LOG.warn("smartMatchForInterview.Position not found, positionId: {}", positionId);
            return;
        }

        //职位信息
        PositionService positionService = new PositionService();
        String positionName = position.getString("name");
        // The description sent to matching is the position map serialized as JSON. Because
        // positionId is non-zero, smartMatch neither reformats nor saves it again.
        Map<String, Object> positionInfoMap = positionService.getPosition(positionId + "");
        String positionInfoMarkDown = JSON.toJSONString(positionInfoMap);
        Map<String, Object> matchInfo = new HashMap<>(16);
        matchInfo.put("positionName", positionName);
        matchInfo.put("positionInfo", positionInfoMarkDown);
        matchInfo.put("positionId", positionId);
        matchInfo.put("resumeIds", Collections.singletonList(String.valueOf(resumeId)));
        // The result map is discarded, so the outcome shows only in the saved report records and
        // the logs.
        SmartMatchApp.smartMatch(matchInfo);
    }
}
