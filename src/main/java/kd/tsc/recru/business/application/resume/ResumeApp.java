/*
 * Handles resumes from arrival through AI profiling, then answers position owners' queries about
 * the applicants. uploadResumes creates resume records with their files as attachments.
 * parseResumeByOcr turns those attachments into markdown, asks an AI prompt whether each one is
 * really a resume, and stores parse rows. generateTalentProfile reads that stored markdown and
 * runs several AI prompts per resume in parallel on the shared EXECUTOR_SERVICE. The remaining
 * methods share the same apply-record visibility filter (getPublicApplyRecord) and interview
 * lookup (getResumeInterviewedMap) to count or list applicants for a user's public positions.
 */
package kd.tsc.recru.business.application.resume;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.position.PositionApp;
import kd.tsc.recru.business.application.resume.bean.ResumeResponseVo;
import kd.tsc.recru.business.application.resume.bean.ResumeResultData;
import kd.tsc.recru.business.application.resume.bean.ResumeTextUploadParam;
import kd.tsc.recru.business.domain.interview.CandidateService;
import kd.tsc.recru.business.domain.interview.InterviewManageService;
import kd.tsc.recru.business.domain.resume.ResumeDetailService;
import kd.tsc.recru.business.domain.resume.ResumeService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.textin.TextinOcrUtil;
import kd.tsc.recru.business.infra.util.AttachUtils;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.ParseStatusEnum;
import kd.tsc.recru.common.dto.ResumeDto;
import kd.tsc.recru.common.dto.ResumeSaveDto;
import kd.tsc.recru.common.dto.ScoreInfoDto;
import kd.tsc.recru.common.dto.StructStatusEnum;
import kd.tsc.recru.common.enums.airecruit.agent.GenerationTypeEnum;
import kd.tsc.recru.common.vo.ResumeVo;

public class ResumeApp {

    private static final Log LOG = LogFactory.getLog(ResumeApp.class);

    /**
     * Static, so every ResumeApp instance uses it. generateTalentProfile puts each per-resume
     * task's nested AI calls on this one pool.
     */
    private static final ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("RecruResumeAppServicePool", 8, 20);


    public void handleResumeAndGenTalentPortrait() {

    }

    /**
     * 上传简历
     *
     * @param fileList
     * @return
     */
    public Map<String, Object> uploadResumes(List<OpenApiFile> fileList, Map<String, Object> params) {
        // Used only for the cost log at the end.
        long start = System.currentTimeMillis();
        // The result starts as a failure with an empty message and empty data, so every early
        // return reports success false.
        Map<String, Object> result = new HashMap<>();
        result.put("msg", "");
        result.put("data", new HashMap<String, String>());
        result.put("success", false);

        // 先校验下文件内容是否为空
        Map<String, Object> checkFilesResult = AttachUtils.checkFilesIsEmpty(fileList);
        // 如果结果是true，则返回包含为空内容的文件列表
        if (Boolean.TRUE.equals(checkFilesResult.get("result"))) {
            // The names of all empty files are joined with a full-width comma into a single
            // message, and no resume is built.
            String emptyFileNames = String.join("，", (List<String>) checkFilesResult.get("emptyFileNames"));
            result.put("msg", ResManager.loadKDString("文件内容为空，请检查；{0}", "ResumeApp_0", "tsc-recru-business", emptyFileNames));
            return result;
        }

        ResumeService resumeService = new ResumeService();

        // 组装 key value, value： 简历id -> 文件名
        Map<Long, String> resume2FileMap = new HashMap<>();
        List<DynamicObject> resumeDyList = new ArrayList<>();
        // Resume objects are only collected inside this loop and saved after it. If any file
        // throws, the method returns at once and none of the resumes built so far are saved.
        for (OpenApiFile file : fileList) {
            try {
                // 根据文件名组装简历（filename、creator...等）
                DynamicObject resume = resumeService.buildResumeByUpload(file.getFileName(), params);
                // The id is read before any save, so buildResumeByUpload must already have
                // assigned it. The attachment and the returned map are both keyed by this id.
                long resumeId = resume.getLong("id");
                resume2FileMap.put(resumeId, file.getFileName());
                // Attaches the file bytes to the resume under the "attachmentpanel" panel;
                // parseResumeByOcr later reads files from the same "recru_resume" entity.
                AttachUtils.uploadFile(file.getFileName(), file.getFileData(), "recru_resume", resumeId, "attachmentpanel");
                resumeDyList.add(resume);
            } catch (Exception e) {
                LOG.warn("uploadResumes fail for file: {}", file.getFileName(), e);
                result.put("msg", ResManager.loadKDString("上传失败，请重试。", "ResumeApp_4", "tsc-recru-business"));
                return result;
            }
        }

        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_resume");
        // 新增
        resumeServiceHelper.save(resumeDyList.toArray(new DynamicObject[0]));
        result.put("success", Boolean.TRUE);
        // 返回新增简历的id和对应的文件名
        result.put("data", resume2FileMap);
        LOG.info("uploadResumes success:{}", JSON.toJSONString(result));
        LOG.info("uploadResumes cost:{}ms", (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * 根据简历id、调用Textin OCR Markdown模型解析
     *
     * @param resumeIds
     * @return key：successData/failData，value：简历id -> ocr后的markdown
     */
    public Map<String, Map<Long, String>> parseResumeByOcr(List<Long> resumeIds) {
        // Returns two maps: "successData" holds resumes confirmed as resumes (or parsed earlier),
        // and "failData" holds those rejected by the AI detector. Both map a resume id to its OCR
        // markdown.
        LOG.info("parseResumeByOcr resumeIds:{}", JSON.toJSONString(resumeIds));
        // 计算HashMap的初始容量, 默认负载因子0.75
        int initialCapacity = (int) (resumeIds.size() / 0.75f) + 1;
        // ocr解析结果
        Map<Long, String> successResultMap = new HashMap<>(initialCapacity);
        Map<Long, String> failResultMap = new HashMap<>(initialCapacity);
        Map<String, Map<Long, String>> resultMap = new HashMap<>();
        resultMap.put("successData", successResultMap);
        resultMap.put("failData", failResultMap);


        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_resume");
        HRBaseServiceHelper parseResumeServiceHelper = new HRBaseServiceHelper("recru_parseresume");
        ResumeService resumeService = new ResumeService();
        // 待新增的解析简历
        List<DynamicObject> parseResumeDyList = new ArrayList<>(10);
        // 解析状态为成功的简历实体
        List<DynamicObject> successResumeList = new ArrayList<>(10);
        // 根据简历id，查询是否已经解析过
        DynamicObject[] resumeDyArr = resumeServiceHelper.query("parsestatus", new QFilter[]{new QFilter("id", "in", resumeIds)});
        // Ids that match no resume leave both maps empty, and nothing is written.
        if (resumeDyArr == null || resumeDyArr.length == 0) {
            LOG.info("parseResumeByOcr no resumes to parse");
            return resultMap;
        }
        // 历史解析成功过的简历，直接获取解析结果，不再调用ocr
        List<DynamicObject> resumeList = Arrays.asList(resumeDyArr);
        // Resumes already COMPLETED reuse their stored originmarkdown_tag instead of calling OCR
        // again. A completed resume with no parse row appears in neither map.
        List<Long> parsedResumeIds = resumeList.stream().filter(p -> ParseStatusEnum.COMPLETED.getStatus().equals(p.getString("parsestatus"))).map(p -> p.getLong("id")).collect(Collectors.toList());
        DynamicObject[] parsedResumeDys = parseResumeServiceHelper.query("resume.id,originmarkdown_tag", new QFilter[]{new QFilter("resume.id", "in", parsedResumeIds)});
        // If one resume has several parse rows, the merge function keeps the first value met.
        Map<Long, String> parsedResumeId2MdMap = Arrays.stream(parsedResumeDys).collect(Collectors.toMap(p -> p.getLong("resume.id"), p-> p.getString("originmarkdown_tag"), (v1,v2) -> v1));
        successResultMap.putAll(parsedResumeId2MdMap);

        // Everything not COMPLETED is pending, including resumes whose parsestatus is empty.
        List<Long> pendingResumeIds = resumeList.stream().filter(p -> !ParseStatusEnum.COMPLETED.getStatus().equals(p.getString("parsestatus"))).map(p -> p.getLong("id")).collect(Collectors.toList());
        LOG.info("parseResumeByOcr pendingResumeIds:{}", JSON.toJSONString(pendingResumeIds));
        // 异步调用Textin OCR Markdown模型解析功能
        Map<Long, String> resumeId2MdMap = TextinOcrUtil.getOcrParseResumeMdResultAsync(pendingResumeIds, "recru_resume");
        // The detector prompt id is looked up once and reused for every resume in the loop.
        long talentProfileResumeDetectorPromptId = AIPromptService.getPromptId("talentProfileResumeDetector");
        for (Map.Entry<Long, String> entry : resumeId2MdMap.entrySet()) {
            Long resumeId = entry.getKey();
            String originMarkdown = entry.getValue();
            // 调用AI判断是否是简历，结果不为"true"时视为非简历
            // 当非简历时，删除简历
            String detectorResult = AIPromptService.callGptParse(talentProfileResumeDetectorPromptId, originMarkdown, new HashMap<>(), String.class);
            // The comparison is exact and case-sensitive. An answer such as "True" or "true " is
            // treated as not a resume.
            if("true".equals(detectorResult)){
                // 简历
                DynamicObject parseResume = resumeService.buildParseResume(resumeId, originMarkdown);
                parseResumeDyList.add(parseResume);
                successResultMap.put(resumeId, originMarkdown);
            }else {
                // 非简历
                LOG.info("parseResumeByOcr resumeId:{} is not a resume", resumeId);
                failResultMap.put(resumeId, originMarkdown);
            }
        }
        // This is a live view of successResultMap, so it also contains the previously completed
        // resumes. Those are set to COMPLETED again and re-saved.
        Set<Long> successResumeIds = successResultMap.keySet();
        if (!successResumeIds.isEmpty()) {
            // The objects come from the earlier query, which selected only parsestatus, so only
            // that field is changed before the save.
            successResumeList = Arrays.stream(resumeDyArr).filter(r -> successResumeIds.contains(r.getLong("id"))).collect(Collectors.toList());
            successResumeList.forEach(r -> r.set("parsestatus", ParseStatusEnum.COMPLETED.getStatus()));
        }
        // 新增/更新
        TXHandle txhandle = TX.required();
        try {
            if (!parseResumeDyList.isEmpty()) {
                parseResumeServiceHelper.save(parseResumeDyList.toArray(new DynamicObject[0]));
            }

            if (!successResumeIds.isEmpty()){
                resumeServiceHelper.save(successResumeList.toArray(new DynamicObject[0]));
            }
            // 删除非简历
            if(!failResultMap.keySet().isEmpty()){
                // Removes the resume records, keyed by id, that the detector rejected.
                resumeServiceHelper.delete(failResultMap.keySet().toArray(new Long[0]));
            }
        } catch (Exception exc) {
            LOG.warn("parseResumeByOcr failed, rollback triggered", exc);
            txhandle.markRollback();
            // After a rollback only resumes parsed in an earlier call stay in successData, since
            // none of the writes were kept.
            successResultMap.keySet().retainAll(parsedResumeId2MdMap.keySet());
            return resultMap;
        } finally {
            txhandle.close();
        }
        return resultMap;
    }


    /**
     * 生成人才画像
     *
     * @return
     */
    public Map<String, Object> generateTalentProfile(List<Long> resumeIds, HashMap<String, String> params) {
        // Returns success, msg, successIds and failIds. Resumes whose structstatus is already
        // SUCCESS count as successes without being processed again.
        LOG.info("generateTalentProfile resumeIds:{}", JSON.toJSONString(resumeIds));
        long totalStartTime = System.currentTimeMillis();
        Map<String, Object> resultMap = new HashMap<>();
        // These lists are synchronized because the worker tasks below append to them.
        List<Long> successIds = Collections.synchronizedList(new ArrayList<>());
        List<Long> failIds = Collections.synchronizedList(new ArrayList<>());
        // A null params becomes an empty map, so the later getOrDefault calls cannot fail on it.
        params = params == null ? new HashMap<>() : params;
        resultMap.put("success", false);
        resultMap.put("msg", "");
        resultMap.put("successIds", successIds);
        resultMap.put("failIds", failIds);

        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_resume");
        HRBaseServiceHelper parseResumeServiceHelper = new HRBaseServiceHelper("recru_parseresume");
        HRBaseServiceHelper resumeScoreServiceHelper = new HRBaseServiceHelper("recru_resumescore");

        // The full resume objects are loaded here because these same objects are modified by the
        // workers and saved later.
        DynamicObject[] resumeDys = resumeServiceHelper.loadDynamicObjectArray("recru_resume", new QFilter[]{new QFilter("id", "in", resumeIds)});
        if (resumeDys == null || resumeDys.length == 0) {
            String errorMsg = ResManager.loadKDString("简历列表为空。", "ResumeApp_1", "tsc-recru-business");
            resultMap.put("msg", errorMsg);
            return resultMap;
        }

        // 已经结构化完成的简历，添加到成功id中
        List<DynamicObject> structResumeDys = Arrays.stream(resumeDys).filter(p -> StructStatusEnum.SUCCESS.getStatus().equals(p.getString("structstatus"))).collect(Collectors.toList());
        List<Long> structResumeIds = structResumeDys.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
        successIds.addAll(structResumeIds);
        // 过滤未完成"人才画像"的简历
        List<DynamicObject> collect = Arrays.stream(resumeDys).filter(p -> !StructStatusEnum.SUCCESS.getStatus().equals(p.getString("structstatus"))).collect(Collectors.toList());
        resumeDys = collect.toArray(new DynamicObject[0]);

        // Marks the remaining resumes PROCESSING and saves them at once. This save sits outside
        // the transaction used at the end.
        Arrays.stream(resumeDys).forEach(p -> p.set("structstatus", StructStatusEnum.PROCESSING.getStatus()));
        resumeServiceHelper.save(resumeDys);
        // resumeDys 是resume类型
        List<Long> resumeIdList = Arrays.stream(resumeDys).map(r -> r.getLong("id")).collect(Collectors.toList());
        DynamicObject[] parseResumeDys = parseResumeServiceHelper.query("id,resume.id,formatstatus,markdowncontent_tag,originmarkdown_tag", new QFilter[]{new QFilter("resume.id", "in", resumeIdList)});
        // Both maps take the first parse row per resume. Because both come from the same rows, a
        // resume with non-blank markdown always has a parse object as well.
        Map<Long, String> resumeId2Markdown = Arrays.stream(parseResumeDys).collect(Collectors.toMap(p -> p.getLong("resume.id"), p -> p.getString("originmarkdown_tag"), (v1, v2) -> v1));
        // 简历id为key，解析后简历为value
        Map<Long, DynamicObject> resumeId2ParseMap = Arrays.stream(parseResumeDys).collect(Collectors.toMap(p -> p.getLong("resume.id"), p -> p, (v1, v2) -> v1));
        long coreHighlightsPromptId = AIPromptService.getPromptId("talentProfileCoreHighlightsPromptId");
        // Tag extraction runs only when the caller passes smartMatchTagPrompt. Its value is a
        // prompt number, resolved to an id inside each task.
        String smartMatchTagExtractPromptNum = params.getOrDefault("smartMatchTagPrompt", "");
        // KSAE评分
        long ksaeScorePromptId = AIPromptService.getPromptId("talentProfileKsaeScorePromptId");
        LOG.info("coreHighlightsPromptId:{}, ksaeScorePromptId:{}", coreHighlightsPromptId, ksaeScorePromptId);
        // 简历元数据生成markdown
        long resumeMarkdownFormatPromptId = AIPromptService.getPromptId("talentProfileResumeMarkdownFormatPromptId");
        LOG.info("resumeMarkdownFormatPromptId:{}", resumeMarkdownFormatPromptId);
        ResumeService resumeService = new ResumeService();



        // 待保存的简历、简历标准、简历评分结构列表（记住事务）
        List<DynamicObject> resumeDyList = Collections.synchronizedList(new ArrayList<>());
        List<DynamicObject> successParseResumeDyList = Collections.synchronizedList(new ArrayList<>());
        List<DynamicObject> resumeScoreDyList = Collections.synchronizedList(new ArrayList<>());
        List<DynamicObject> standardResumeDyList = Collections.synchronizedList(new ArrayList<>());

        // 使用线程池优化循环任务处理开始......
        HashMap<String, String> finalParams = params;
        // One task per resume, each run in turn on the calling thread. Each task starts three or
        // four AI calls on EXECUTOR_SERVICE and waits for them.
        List<CompletableFuture<Void>> tasks = Arrays.stream(resumeDys).map(resumeDy -> CompletableFuture.runAsync(() -> {
            long resumeId = resumeDy.getLong("id");
            String markdown = resumeId2Markdown.get(resumeId);
            // A resume without stored markdown (for example, one never parsed) fails straight
            // away, with no AI call.
            if (HRStringUtils.isBlank(markdown)) {
                failIds.add(resumeId);
                return;
            }

            DynamicObject parseResume = resumeId2ParseMap.get(resumeId);

            try {
                // 核心亮点
                CompletableFuture<ResumeDto> resumeFuture = CompletableFuture.supplyAsync(() -> AIPromptService.callGptParse(coreHighlightsPromptId, markdown, new HashMap<>(), ResumeDto.class), EXECUTOR_SERVICE);
                // KSAE评分
                CompletableFuture<ScoreInfoDto> scoreFuture = CompletableFuture.supplyAsync(() -> AIPromptService.callGptParse(ksaeScorePromptId, markdown, new HashMap<>(), ScoreInfoDto.class), EXECUTOR_SERVICE);
                // 智能匹配，标签抽取
                CompletableFuture<ResumeDto> tagExtractFuture = null;
                if (HRStringUtils.isNotBlank(smartMatchTagExtractPromptNum)) {
                    // Both values go through the prompt variables var001 (the markdown) and var002
                    // (the caller's positionInfo, default empty), while the content argument is
                    // left empty.
                    tagExtractFuture = CompletableFuture.supplyAsync(() -> {
                        long tagExtractPromptId = AIPromptService.getPromptId(smartMatchTagExtractPromptNum);
                        Map paramMap = new HashMap<>();
                        paramMap.put("var001", markdown);
                        paramMap.put("var002", finalParams.getOrDefault("positionInfo", ""));
                        return (ResumeDto) AIPromptService.callGptParse(tagExtractPromptId, "", paramMap, ResumeDto.class);
                    }, EXECUTOR_SERVICE);
                }
                // 简历元数据生成markdown
                CompletableFuture<DynamicObject> formatFuture = CompletableFuture.supplyAsync(() -> resumeService.formatMarkdown(resumeMarkdownFormatPromptId, parseResume), EXECUTOR_SERVICE);
                // 等待所有异步任务完成
                if (tagExtractFuture != null) {
                    // join throws if any AI call failed. The catch below then puts the resume in
                    // failIds before anything from it has been collected.
                    CompletableFuture.allOf(resumeFuture, scoreFuture, formatFuture, tagExtractFuture).join();
                } else {
                    CompletableFuture.allOf(resumeFuture, scoreFuture, formatFuture).join();
                }
                String markdownContentTag = "";
                // 保存格式化后的markdown
                DynamicObject parseResumeDy = formatFuture.join();
                // When formatting returns null, the parse row is not saved and markdownContentTag
                // stays empty for buildResumeBasicData.
                if(parseResumeDy != null){
                    markdownContentTag = parseResumeDy.getString("markdowncontent_tag");
                }

                ResumeDto resumeDto = resumeFuture.join();
                // Fills the resume object from the core-highlights result and the formatted
                // markdown. The object is saved later from resumeDyList.
                resumeService.buildResumeBasicData(resumeDy, resumeDto, markdownContentTag);
                resumeDyList.add(resumeDy);

                // 收集智能匹配-标签提取任务结果
                if (tagExtractFuture != null) {
                    ResumeDto tagExtractResultDto = tagExtractFuture.join();
                    // 处理后续节点信息（优势信息，关注点）
                    ResumeDetailService resumeDetailService = new ResumeDetailService();
                    resumeDetailService.buildGoodPointEntry(resumeServiceHelper, resumeDy, tagExtractResultDto.getGoodPoints());
                    resumeDetailService.buildFocusEntry(resumeServiceHelper, resumeDy, tagExtractResultDto.getFocusPoints());
                }

                // 构建标准简历
                DynamicObject standardResume = resumeService.buildStandardResume(resumeDy);
                standardResumeDyList.add(standardResume);

                // 收集ksae评分
                ScoreInfoDto scoreInfoDto = scoreFuture.join();
                DynamicObject resumeScore = resumeService.buildResumeScore(resumeId, scoreInfoDto);
                resumeScoreDyList.add(resumeScore);
                // A resume counts as a success only after all its collections have been appended.
                // An exception in the steps above can still leave earlier appends in place while
                // the id goes to failIds.
                if (parseResumeDy != null) {
                    successParseResumeDyList.add(parseResumeDy);
                }
                successIds.add(resumeId);
            } catch (Exception e) {
                LOG.warn("generateTalentProfile task failed, resumeId={}", resumeId, e);
                failIds.add(resumeId);
            }
        }, Runnable::run)).collect(Collectors.toList());
        // 等待所有任务全部执行完成
        CompletableFuture.allOf(tasks.toArray(new CompletableFuture[0])).join();
        LOG.info("generateTalentProfile task finished, successIds={}, failIds={}", successIds, failIds);
        // 保存（需要记住事务）
        TXHandle txhandle = TX.required();
        try {
            resumeServiceHelper.save(resumeDyList.toArray(new DynamicObject[0]));
            resumeScoreServiceHelper.save(resumeScoreDyList.toArray(new DynamicObject[0]));
            // Only resumes whose formatting returned a row reach SUCCESS here. Others that reached
            // successIds keep the PROCESSING status set earlier.
            updateResumeStatus(successParseResumeDyList);
            LOG.info("generateTalentProfile save data success");
        } catch (Exception exc) {
            LOG.warn("generateTalentProfile save error", exc);
            txhandle.markRollback();
            for (Long id : resumeIdList) {
                if (successIds.remove(id)) {
                    failIds.add(id);
                }
            }
            return resultMap;
        } finally {
            txhandle.close();
        }
        // The current millisecond makes the name differ between calls.
        String threadName = "generateTalentProfile-" + System.currentTimeMillis();
        // 异步入库
        ThreadPools.executeOnce(threadName, () -> {
            LOG.info("generateTalentProfile async task start");
            DynamicObjectCollection standardResumeColl = new DynamicObjectCollection();
            standardResumeColl.addAll(standardResumeDyList);
            resumeService.saveOrUpdateStanderResume(standardResumeColl);
            resumeService.buildStructResumeData(resumeId2Markdown);
        });
        resultMap.put("successIds", successIds);
        resultMap.put("failIds", failIds);
        // success only means processing ran to the end; per-resume outcomes are in successIds and
        // failIds.
        resultMap.put("success", true);
        LOG.info("generateTalentProfile resultMap:{}", JSON.toJSONString(resultMap));
        LOG.info("generateTalentProfile cost time : {}ms", (System.currentTimeMillis() - totalStartTime));
        return resultMap;
    }

    /**
     * 更新解析简历状态
     */
    private void updateResumeStatus(List<DynamicObject> successParseResumeDyList) {
        // Nothing to update when no resume got a formatted markdown row.
        if(CollectionUtils.isEmpty(successParseResumeDyList)){
            LOG.info("updateParseStatus successParseResumeDyList is empty");
            return;
        }
        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_resume");
        HRBaseServiceHelper parseResumeServiceHelper = new HRBaseServiceHelper("recru_parseresume");
        // The resumes are found through each parse row's resume reference.
        List<Long> resumeIds = successParseResumeDyList.stream().map(p -> p.getLong("resume.id")).collect(Collectors.toList());
        DynamicObject[] resumeDys = resumeServiceHelper.query("parsestatus,structstatus", new QFilter[]{new QFilter("id", "in", resumeIds)});

        if(resumeDys != null && resumeDys.length > 0){
            Arrays.stream(resumeDys).forEach(resumeDy -> {
                // Sets both statuses together, marking the resume as both parsed and structured.
                resumeDy.set("parsestatus", ParseStatusEnum.COMPLETED.getStatus());
                resumeDy.set("structstatus", StructStatusEnum.SUCCESS.getStatus());
            });
            resumeServiceHelper.save(resumeDys);
        }

        // The parse rows with their formatted markdown are saved after the resume statuses, in the
        // caller's transaction.
        parseResumeServiceHelper.save(successParseResumeDyList.toArray(new DynamicObject[0]));
    }

    /**
     * 根据人员id查询待评估简历数量
     *
     * @param userId 用户id
     * @return 待评估简历数量
     */
    public Integer getResumeCountByPositionUserId(long userId) {
        // 根据用户id，查询是否负责的公开职位ids
        PositionApp positionApp = new PositionApp();
        // Returns 0 as soon as the user has no public positions or no visible apply records.
        List<DynamicObject> positionList = positionApp.getPublicPositionByUserId(userId);
        if (positionList.isEmpty()) {
            LOG.warn("getResumeCountByUserId: userId={} has no position", userId);
            return 0;
        }

        // 根据公开职位ids，查询投递简历的记录
        List<Long> positionIds = positionList.stream().map(position -> position.getLong("id")).collect(Collectors.toList());
        // Applies the same visibility rule as the interview list, so the count and that list
        // agree.
        List<DynamicObject> records = getPublicApplyRecord(positionIds);
        if (records.isEmpty()) {
            LOG.warn("getResumeCountByUserId: userId={} has no apply record", userId);
            return 0;
        }

        // 统计待评估简历数量（简历尚未面试）
        Map<Long, Boolean> resumeInterviewedMap = getResumeInterviewedMap(records);

        // Keys are resume ids, so a resume applied to two positions counts once. Three distinct
        // resumes with one interviewed give 2.
        long count = resumeInterviewedMap.entrySet().stream().filter(entry -> !entry.getValue()).count();
        // Math.toIntExact throws ArithmeticException instead of wrapping if the count exceeds the
        // int range.
        return Math.toIntExact(count); // 使用Java 8的Math.toIntExact方法将long转换为int
    }


    /**
     * 根据职位查询投递简历记录
     *
     * @param positionIds 公开职位列表
     * @return 投递简历人员信息
     */
    public List<DynamicObject> getPublicApplyRecord(List<Long> positionIds) {
        // Keeps every record on a non-public position. A record on a public position is kept only
        // if the current user created it or its number is listed in the publicApplyRecord setting.
        List<DynamicObject> applyRecordList = new ArrayList<>(10);
        // 1. 查询当前登录人是否是公开职位的设置人员（招聘经理、招聘负责人） True:公开职位的设置人员  False:不是公开职位的设置人员
        HRBaseServiceHelper applyRecordServiceHelper = new HRBaseServiceHelper("recru_applyrecord");
        // 全局参数_公开投递记录权限，配置值为逗号分隔的编号
        List<String> publicNumbers = new ArrayList<>(10);
        String publicApplyRecord = CommonUtils.getValueByConfigNum("publicApplyRecord");
        if (HRStringUtils.isNotEmpty(publicApplyRecord)) {
            // The setting is split on commas exactly, with no trimming, so each entry must match a
            // record number character for character.
            String[] numbers = publicApplyRecord.split(",");
            publicNumbers = Arrays.stream(numbers).collect(Collectors.toList());
        }
        PositionApp positionApp = new PositionApp();
        // The caller's positionIds may include non-public positions, so public ones are told apart
        // with this set.
        Set<Long> publicPositionIds = positionApp.getPublicPositionIds();

        long currUserId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("position", "in", positionIds);
        String fields = "id,name,number,openid,position,resume,creator,createtime";
        DynamicObject[] records = applyRecordServiceHelper.query(fields, new QFilter[]{filter});
        if (HRArrayUtils.isNotEmpty(records)) {
            for (DynamicObject record : records) {
                long positionId = record.getLong("position.id");
                // The record's creator is compared with the logged-in user, not with the userId
                // passed to the callers.
                long userId = record.getLong("creator.id");
                String number = record.getString("number");
                if (publicPositionIds.contains(positionId)) {
                    // 公开职位
                    if (currUserId == userId || publicNumbers.contains(number)) {
                        // 公开职位的设置人员 || 全局参数_公开投递记录权限有该权限
                        applyRecordList.add(record);
                    }
                } else {
                    // 不是公开职位
                    applyRecordList.add(record);
                }
            }
        }
        return applyRecordList;
    }

    public ResumeResponseVo uploadTextResume(String name, String cellPhone,
                                             String email, String resumeText, long resumeChannelId, long distributeChannelId,
                                             String otherParam, long resumeId, boolean isAddNew) {

        // The parameters are echoed back in every response, including the error responses.
        ResumeTextUploadParam uploadParam = new ResumeTextUploadParam();
        try {
            uploadParam.setEmail(email);
            uploadParam.setName(name);
            uploadParam.setCellPhone(cellPhone);
            uploadParam.setResumeText(resumeText);
            uploadParam.setResumeChannelId(resumeChannelId);
            uploadParam.setDistributeChannelId(distributeChannelId);
            uploadParam.setOtherParam(otherParam);

            ResumeSaveDto resumeSaveDto = new ResumeSaveDto();
            // With isAddNew a fresh id replaces the passed resumeId. Otherwise the passed id names
            // the resume that saveResumeData receives.
            if (isAddNew) {
                resumeId = ID.genLongId();
            }
            resumeSaveDto.setResumeId(resumeId);
            resumeSaveDto.setName(name);
            resumeSaveDto.setCellPhone(cellPhone);
            resumeSaveDto.setEmail(email);
            resumeSaveDto.setResumeText(resumeText);
            // Marks the resume as created through the API generation type.
            resumeSaveDto.setGenerationType(GenerationTypeEnum.API.getCode());
            resumeSaveDto.setResumeChannelId(resumeChannelId);
            resumeSaveDto.setDistributeChannelId(distributeChannelId);

            ResumeService resumeService = new ResumeService();
            resumeService.saveResumeData(resumeSaveDto, isAddNew);

            ResumeResultData resumeResultData = new ResumeResultData();
            resumeResultData.setResumeId(resumeSaveDto.getResumeId());
            resumeResultData.setParamObj(uploadParam);
            ResumeResponseVo resumeResponseVo = new ResumeResponseVo();
            // Code 200 on success, 1001 with the business exception's message, and 500 with a
            // generic message for any other error.
            resumeResponseVo.setCode(200);
            resumeResponseVo.setSuccess(true);
            resumeResponseVo.setTimeStamp(System.currentTimeMillis());
            resumeResponseVo.setData(resumeResultData);
            return resumeResponseVo;
        } catch (KDBizException bizException) {
            LOG.error("ResumeApp.uploadResumeData has BizException:", bizException);
            ResumeResultData resumeResultData = new ResumeResultData();
            resumeResultData.setParamObj(uploadParam);
            // Failure responses carry no resume id, even when updating an existing one.
            resumeResultData.setResumeId(null);
            ResumeResponseVo resumeResponseVo = new ResumeResponseVo();
            resumeResponseVo.setCode(1001);
            resumeResponseVo.setSuccess(false);
            resumeResponseVo.setTimeStamp(System.currentTimeMillis());
            resumeResponseVo.setData(resumeResultData);
            resumeResponseVo.setMessage(bizException.getMessage());
            return resumeResponseVo;
        } catch (Exception e) {
            LOG.error("ResumeApp.uploadResumeData has error:", e);
            ResumeResultData resumeResultData = new ResumeResultData();
            resumeResultData.setParamObj(uploadParam);
            resumeResultData.setResumeId(null);
            ResumeResponseVo resumeResponseVo = new ResumeResponseVo();
            resumeResponseVo.setCode(500);
            resumeResponseVo.setSuccess(false);
            resumeResponseVo.setTimeStamp(System.currentTimeMillis());
            resumeResponseVo.setData(resumeResultData);
            resumeResponseVo.setMessage(ResManager.loadKDString("简历保存失败，请联系管理员。", "AiRecruitResumeController_0", "tsc-recru-webapi"));
            return resumeResponseVo;
        }
    }

    public List<Map<String, Object>> getResumeListForInterview(long userId ) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        // 根据用户id，查询是否负责的公开职位ids
        PositionApp positionApp = new PositionApp();
        List<DynamicObject> positionList = positionApp.getPublicPositionByUserId(userId);
        if (positionList.isEmpty()) {
            LOG.warn("getResumeListForInterview: userId={} has no position", userId);
            return result;
        }
        // 根据公开职位ids，查询投递简历的记录
        List<Long> positionIds = positionList.stream().map(position -> position.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> records = getPublicApplyRecord(positionIds);
        if (records.isEmpty()) {
            LOG.warn("getResumeListForInterview: userId={} has no apply record", userId);
            return result;
        }
        // 记录【简历id】是否已经面试
        Map<Long, Boolean> resumeIsInterviewedMap = getResumeInterviewedMap(records);

        // Keyed by the resume id as a string because ResumeVo ids are strings. When one resume has
        // several apply records, the last one processed wins.
        Map<String, Map<String, Object>> applyInfo = new HashMap<>(16);
        for (DynamicObject record : records) {
            Map<String, Object> infoItem = new HashMap<>(16);
            String openId = record.getString("openid");
            Long resumeId = record.getLong("resume.id");
            String positionName = record.getString("position.name");
            Long positionId = record.getLong("position.id");
            Date deliverTime = record.getDate("createtime");

            // The interviewed flag is per resume, taken from getResumeInterviewedMap, so every
            // record of the same resume gets the same value.
            infoItem.put("interviewed", resumeIsInterviewedMap.get(resumeId));
            infoItem.put("openId", openId);
            infoItem.put("positionName", positionName);
            infoItem.put("positionId", String.valueOf(positionId));
            infoItem.put("deliverTime", deliverTime);
            applyInfo.put(String.valueOf(resumeId), infoItem);
        }
        // May hold the same id more than once when a resume has several apply records.
        List<Long> resumeIdSet = records.stream().map(record -> record.getLong("resume.id")).collect(Collectors.toList());
        ResumeService resumeService = new ResumeService();
        // 根据简历id，查询简历信息
        List<ResumeVo> briefResumeList = resumeService.getBriefResumeList(resumeIdSet);
        // 查询AI报告中简历匹配报告的匹配结果
        Map<String, String> matchResultMap = getSmartReportMatchResult(resumeIdSet);
        // 组装返回结果
        result = constructResumeListInfo(briefResumeList, applyInfo, matchResultMap);
        return result;
    }

    private Map<String, String> getSmartReportMatchResult(List<Long> resumeIdSet) {
        Map<String, String> result = new HashMap<>(16);
        QFilter qFilter = new QFilter("resume", "in", resumeIdSet);
        // Reads the matching score from the AI smart reports for these resumes.
        DynamicObjectCollection smartReports = QueryServiceHelper.query("recru_smartreport", "id,resume.id,matchingScore", qFilter.toArray());
        if (CollectionUtils.isEmpty(smartReports)) {
            LOG.warn("getSmartReportMatchResult: resumeIdSet={} has no smart report", resumeIdSet);
            return result;
        }
        for (DynamicObject smartReport : smartReports) {
            Long resumeId = smartReport.getLong("resume.id");
            // 根据匹配分数计算匹配等级
            BigDecimal score = smartReport.getBigDecimal("matchingScore");
            // The numeric score is turned into a level by CommonUtils.getMatchLevel. If several
            // reports exist for one resume, the last one read wins.
            String matchLevel = CommonUtils.getMatchLevel(score);
            result.put(String.valueOf(resumeId), matchLevel);
        }
        return result;
    }

    /**
     * Every resume starts as not interviewed. It becomes true only if an interview exists for the
     * same standard resume and the same position as its apply record, found through the chain
     * apply record → standard resume → candidate → interview.
     */
    private Map<Long, Boolean> getResumeInterviewedMap(List<DynamicObject> records) {
        List<Long> resumeIds = records.stream().map(record -> record.getLong("resume.id")).collect(Collectors.toList());
        Map<Long, Boolean> result = new HashMap<>(16);
        for (Long resumeId : resumeIds) {
            result.put(resumeId, false);
        }
        // 1. 根据简历id，查询标准简历信息
        Map<Long, Long> resumeIdToPositionIdMap = records.stream().collect(Collectors.toMap(
                record -> record.getLong("resume.id"),
                record -> record.getLong("position.id"),
                (v1, v2) -> v1));
        ResumeService resumeService = new ResumeService();
        DynamicObject[] standardResumes = resumeService.getStandardResumes(resumeIds);
        // Each lookup that finds nothing returns the all-false map at once.
        if (HRArrayUtils.isEmpty(standardResumes)) {
            LOG.warn("getResumeListForInterview: resumeIds={} standardResumes not found", resumeIds);
            return result;
        }
        Map<Long, Long> resumeIdToStdResumeIdMap = Arrays.stream(standardResumes).collect(Collectors.toMap(
                resume -> resume.getLong("resume.id"),
                resume -> resume.getLong("id"),
                (v1, v2) -> v1));
        List<Long> stdResumeIds = Arrays.stream(standardResumes).map(stdResume -> stdResume.getLong("id")).collect(Collectors.toList());

        // 2. 根据标准简历id，查询候选人信息
        CandidateService candidateService = new CandidateService();
        DynamicObject[] candidates = candidateService.getCandidateByStandardResumeId(stdResumeIds);
        if (HRArrayUtils.isEmpty(candidates)) {
            LOG.warn("getResumeListForInterview: resumeIds={} candidates not found", resumeIds);
            return result;
        }
        // A candidate's externalresumeid points to the standard resume, which links interviews
        // back to resumes.
        Map<Long, Long> candidateIdToStdResumeIdMap = Arrays.stream(candidates).collect(Collectors.toMap(
                candidate -> candidate.getLong("id"),
                candidate -> candidate.getLong("externalresumeid.id"),
                (v1, v2) -> v1));
        List<Long> candidateIds = Arrays.stream(candidates).map(candidate -> candidate.getLong("id")).collect(Collectors.toList());


        // 3. 根据候选人id，查询面试信息
        InterviewManageService interviewManageService = new InterviewManageService();
        DynamicObject[] interviews = interviewManageService.getInterviewByCandidateId(candidateIds);
        if (HRArrayUtils.isEmpty(interviews)) {
            LOG.warn("getResumeListForInterview: candidateIds={} interviews not found", candidateIds);
            return result;
        }
        List<String> interviewUnionKeys = new ArrayList<>(10);
        for (DynamicObject interview : interviews) {
            long candidateId = interview.getLong("candidate.id");
            Long stdResumeId = candidateIdToStdResumeIdMap.get(candidateId);
            long positionId = interview.getLong("position.id");
            // The match key is the standard resume id followed by the position id; standard resume
            // 12 at position 345 gives "12345".
            interviewUnionKeys.add(stdResumeId + String.valueOf(positionId));
        }
        for (Long resumeId : resumeIds) {
            Long stdResumeId = resumeIdToStdResumeIdMap.get(resumeId);
            Long positionId = resumeIdToPositionIdMap.get(resumeId);
            // Built the same way as the interview keys. A resume with no standard resume gets a
            // key starting with "null", which only matches an interview whose candidate also had
            // no mapped standard resume.
            String interviewedUnionKeyFormRecord = stdResumeId + String.valueOf(positionId);
            if (interviewUnionKeys.contains(interviewedUnionKeyFormRecord)) {
                result.put(resumeId, true);
            }
        }
        return result;
    }

    private List<Map<String, Object>> constructResumeListInfo(List<ResumeVo> briefResumeList,
                                                              Map<String, Map<String, Object>> applyInfo,
                                                              Map<String, String> matchResultMap) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        for (ResumeVo resumeVo : briefResumeList) {
            String resumeId = resumeVo.getId();
            // Every resume in briefResumeList is expected to have an apply entry, since
            // getApplyItem's values are read directly below.
            Map<String, Object> applyItem = applyInfo.get(resumeId);

            Map<String, Object> item = new HashMap<>(10);
            item.put("name", resumeVo.getName());
            item.put("age", resumeVo.getAge());
            item.put("gender", resumeVo.getGender());
            item.put("education", resumeVo.getMaxEducation());
            item.put("position", applyItem.get("positionName"));
            item.put("positionId", applyItem.get("positionId"));
            item.put("job", resumeVo.getRecentJob());
            item.put("company", resumeVo.getRecentCompany());
            // 匹配状态，无匹配结果时为0
            item.put("matchStatus", HRStringUtils.isEmpty(matchResultMap.get(resumeId)) ? "0" : matchResultMap.get(resumeId));
            // Flattens the labels of all keypoints into one tag list.
            List<String> labels = resumeVo.getKeypoints().stream().flatMap(keypoint -> keypoint.getLabel().stream()).collect(Collectors.toList());
            item.put("tags", labels);
            item.put("deliverTime", applyItem.get("deliverTime"));
            item.put("interviewed", applyItem.get("interviewed"));
            item.put("resumeId", resumeId);
            item.put("openId", applyItem.get("openId"));
            result.add(item);
        }
        return result;
    }

    public int getUploadResumeNumByUser(){
        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_resume");
        long currUserId = RequestContext.get().getCurrUserId();
        // Counts all resumes created by the logged-in user.
        int count = resumeServiceHelper.count("recru_resume", new QFilter[]{new QFilter("creator.id", "=", currUserId)});
        return count;
    }

    /**
     * 上传简历原件
     * @param resumeId
     * @param file
     * @return
     */
    public String uploadSharedFile(long resumeId, OpenApiFile file) {
        LOG.info("uploadSharedFile resumeId={}", resumeId);
        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_resume");
        // Returns an empty string, and uploads nothing, when the resume id does not exist.
        DynamicObject resume = resumeServiceHelper.queryOne(resumeId);
        if (resume == null) {
            LOG.info("uploadSharedFile resume is null");
            return "";
        }
        // Stores the original file under the "sharedfilepanel" panel, separate from the
        // "attachmentpanel" used by uploadResumes, and returns the URL from AttachUtils.
        String url = AttachUtils.uploadFile(file.getFileName(), file.getFileData(), "recru_resume", resumeId, "sharedfilepanel");
        LOG.info("uploadSharedFile url={}", url);
        return url;
    }
}
