/*
 * Imports a batch of resume files as a background task that runs in stages, each stage fanning out
 * over a shared thread pool. First it checks that the talent quota covers every file. Then it
 * uploads each file under a freshly generated resume id and runs OCR to markdown. Next it calls
 * the AI prompts for structured data and builds the resume, parse-resume, score and
 * standard-resume records. Each stage reads only the map the previous stage filled, so an id that
 * fails drops out of later stages and leaves one entry in a shared failure queue. Progress is
 * reported as 20, 40, 60, 80 and 100, and per-file results go back through the custom data.
 */
package kd.tsc.recru.business.application.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;
import kd.tsc.recru.business.application.right.SkuRightApp;
import kd.tsc.recru.business.domain.resume.ResumeDetailService;
import kd.tsc.recru.business.domain.resume.ResumeService;
import kd.tsc.recru.business.domain.rights.BizReqMappingDomainService;
import kd.tsc.recru.business.domain.rights.RightRecordDomainService;
import kd.tsc.recru.business.domain.rights.SkuRightService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.textin.PdfToMarkdownResponse;
import kd.tsc.recru.business.infra.textin.Result;
import kd.tsc.recru.business.infra.textin.TextinOcrUtil;
import kd.tsc.recru.business.infra.util.AttachUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRMapUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.common.dto.BasicInfoSimpleDto;
import kd.tsc.recru.common.dto.ClientParseStatusEnum;
import kd.tsc.recru.common.dto.MDFormatStatusEnum;
import kd.tsc.recru.common.dto.OneWordSummaryDto;
import kd.tsc.recru.common.dto.ParseStatusEnum;
import kd.tsc.recru.common.dto.ResumeSimpleDto;
import kd.tsc.recru.common.dto.StructStatusEnum;
import kd.tsc.recru.common.enums.airecruit.agent.GenerationTypeEnum;
import kd.tsc.recru.common.vo.UploadInfoVo;

/**
 *
 * 异步简历导入任务
 *
 */
public class ResumeUploadTaskV2 extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(ResumeUploadTaskV2.class);
    private static final HRBaseServiceHelper RESUME_HELPER = new HRBaseServiceHelper("recru_resume");
    private static final HRBaseServiceHelper RESUME_SCORE_HELPER = new HRBaseServiceHelper("recru_resumescore");
    private static final HRBaseServiceHelper PARSE_RESUME_HELPER = new HRBaseServiceHelper("recru_parseresume");
    /**
     * Static, so every stage of every task run submits its work to this one pool.
     */
    private final static ExecutorService EXECUTOR_SERVICE = ThreadPools.newCachedExecutorService("RecruAttachUtilsPool",8, 20);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        //记录总的解析时间
        long totalUseTimeS = System.currentTimeMillis();


        // A list of attachment maps, each carrying at least the "name" key read below and whatever
        // the upload helper needs.
        String attachJsonData= (String)params.get("attachdata");
        List<Map> attachmentDataList= JSON.parseArray(attachJsonData,Map.class);

        Map<String, Object> customData = new HashMap(16);
        // Covers parseArray returning null as well as an empty list. Progress jumps to 100 and no
        // result list is sent.
        if (attachmentDataList == null || attachmentDataList.isEmpty()) {
            feedbackProgress(100, "", customData);
            return;
        }

        //简历数量
        int size=attachmentDataList.size();

        //校验人才库
        //人才点是否够用
        SkuRightApp skuRightService = new SkuRightApp(new RightRecordDomainService(),
                new BizReqMappingDomainService(), new SkuRightService());

        // The check needs a "status" entry that is not the string "0" and a "data" map whose
        // "left" count is at least the number of files.
        Map<String, Object> talentQuota = skuRightService.getTalentQuota();

        LOG.info("ResumeUploadTaskV2 talentQuota:{}", talentQuota);

        Object talentStatus = talentQuota.getOrDefault("status", "0");

        // Stays -1 when "data" is not a map, so the check below always stops the task in that
        // case, because size is at least 1 here.
        int left = -1;
        Object dataObj = talentQuota.get("data");
        if (dataObj instanceof Map) {
            Map<String, Object> first = (Map<String, Object>)dataObj;
            left = Integer.parseInt(String.valueOf(first.getOrDefault("left", "0")));
        }

        // Example: left is 5 and six files are submitted, so 5 < 6 and the task returns. It
        // reports no progress and no result list, and it uploads nothing.
        if ("0".equals(talentStatus) || left < size) {
            LOG.info("ResumeUploadTaskV2 Insufficient rights and interests");
            //权益不足的话
            return;
        }

        //队列
        Queue<DynamicObject> resumeQueue = new ConcurrentLinkedDeque<>();
        // Concurrent queues, because worker threads in the build stage offer into them at the same
        // time. They are drained only after every worker has joined.
        Queue<DynamicObject> parseResumeQueue = new ConcurrentLinkedDeque<>();
        Queue<DynamicObject> standerResumeQueue = new ConcurrentLinkedDeque<>();
        Queue<DynamicObject> resumeScoreQueue = new ConcurrentLinkedDeque<>();

        // Both ids stay 0 when the parameter is absent or is neither Integer nor Long. An Integer
        // 7 becomes 7L.
        long resChannelId = 0;
        long distriChannelId = 0;
        Object channelDataIdO = params.get("channelDataId");
        Object distriChannelIdO = params.get("distriChannelId");

        if (channelDataIdO instanceof Integer) {
            int intVal = (int)channelDataIdO;
            resChannelId = Long.parseLong(intVal + "");
        } else if (channelDataIdO instanceof Long) {
            resChannelId = (long)channelDataIdO;
        }
        if (distriChannelIdO instanceof Integer) {
            int intVal = (int)distriChannelIdO;
            distriChannelId = Long.parseLong(intVal + "");
        } else if (distriChannelIdO instanceof Long) {
            distriChannelId = (long)distriChannelIdO;
        }

        ResumeService resumeService = new ResumeService();

        //调用 AI平台Prompt
        Long resumeBaseV2AIId = AIPromptService.getPromptId("aiRecruitResumeparsebasev2");
        // Both prompt ids are resolved once and shared by every per-file AI call below. The call
        // then returns basic info and score info together.
        Long resumeScoreV2AIId = AIPromptService.getPromptId("aiRecruitResumeparsescore");

        //执行失败的记录
        Queue<Map<String, Object>> failResultQueue = new ConcurrentLinkedDeque<>();
        // Holds failures first and successes after them, as filled after the build stage.
        List<Map<String, Object>> resultList = new ArrayList<>(16);

        //容量
        int initialCapacity = (int)(size / 0.75f) + 1;
        // Sized so that size entries fit without rehashing at the default 0.75 load factor. For 10
        // files, 10 / 0.75 is 13.33, which truncates to 13, plus 1 gives 14. These plain HashMaps
        // are written only on this thread after each join. Workers only read maps from earlier
        // stages, which are already complete.
        Map<Long, UploadInfoVo> idToUploadInfoMap = new HashMap<>(initialCapacity);
        Map<Long, Result> resumeIdOcrMap = new HashMap<>(initialCapacity);
        Map<Long, ResumeSimpleDto> resumeIdSimpleMap = new HashMap<>(initialCapacity);
        Map<Long, String> resumeIdMarkdownMap = new HashMap<>(initialCapacity);

        // 上传文件
        long startTime = System.currentTimeMillis();
        // Stage 1. Null or empty attachment maps are filtered out silently and get no failure
        // entry.
        List<CompletableFuture<Tuple<Long, UploadInfoVo>>> uploadFutures = attachmentDataList.stream()
                .filter(attachMap -> attachMap != null && !attachMap.isEmpty())
                .map(attachMap -> CompletableFuture.supplyAsync(() -> {
                    // The id is generated before upload so the file is bound to it. The same id
                    // keys every later map and becomes the resume record id.
                    long resumeId = ID.genLongId();
                    String urlPath = AttachUtils.uploadTmpFileAndBindForm("recru_resume", resumeId, attachMap);
                    if (HRStringUtils.isEmpty(urlPath)) {
                        Map<String, Object> failMap = new HashMap<>(4);
                        failMap.put("resumeFileName", attachMap.get("name"));
                        failMap.put("desc", ResManager.loadKDString("文件上传服务器失败。", "ResumeUploadTaskV2_0", "tsc-recru-business", new Object[0]));
                        failMap.put("success", Boolean.FALSE);
                        failResultQueue.offer(failMap);
                        // A null result marks a failure that is already queued. The collection
                        // loop below skips it.
                        return null;
                    }
                    return new Tuple<>(resumeId, new UploadInfoVo(attachMap.get("name"), urlPath));
                }, EXECUTOR_SERVICE))
                .collect(Collectors.toList());

        // Waits for every upload before results are read, so the follow-up join calls never block.
        CompletableFuture.allOf(uploadFutures.toArray(new CompletableFuture<?>[0])).join();

        uploadFutures.forEach(future -> {
            Tuple<Long, UploadInfoVo> tuple = future.join();
            if (tuple != null) {
                idToUploadInfoMap.put(tuple.item1, tuple.item2);
            }
        });

        LOG.info("ResumeUploadTaskV2 upload resume cost time : {}ms", (System.currentTimeMillis() - startTime));
        LOG.info("ResumeUploadTaskV2 idToUploadInfoMap: {}", JSON.toJSONString(idToUploadInfoMap));

        // 调用TXT OCR服务解析简历数据，并将解析后的结果转换为 Markdown格式
        feedbackProgress(20, "", customData);

        startTime = System.currentTimeMillis();
        // Stage 2 streams only the ids that uploaded successfully.
        List<CompletableFuture<Tuple<Long, Result>>> ocrFutures = idToUploadInfoMap.entrySet().stream()
                .map(entry -> CompletableFuture.supplyAsync(() -> {
                    PdfToMarkdownResponse pdfToMarkdownResponse = TextinOcrUtil.parseData(entry.getValue().getUrlPath());
                    // Both a null response and a response without a result count as an OCR failure
                    // for that file.
                    if (pdfToMarkdownResponse != null && pdfToMarkdownResponse.getResult() != null) {
                        return new Tuple<>(entry.getKey(), pdfToMarkdownResponse.getResult());
                    } else {
                        LOG.warn("txtin ocr has error .. ");
                        Map<String, Object> failMap = new HashMap<>(4);
                        failMap.put("resumeFileName", entry.getValue().getFileName());
                        failMap.put("desc", ResManager.loadKDString("简历OCR解析失败。", "ResumeUploadTaskV2_1", "tsc-recru-business", new Object[0]));
                        failMap.put("success", Boolean.FALSE);
                        failResultQueue.offer(failMap);
                        return null;
                    }
                }, EXECUTOR_SERVICE))
                .collect(Collectors.toList());

        CompletableFuture.allOf(ocrFutures.toArray(new CompletableFuture<?>[0])).join();

        ocrFutures.forEach(future -> {
            Tuple<Long, Result> tuple = future.join();
            if (tuple != null) {
                resumeIdOcrMap.put(tuple.item1, tuple.item2);
            }
        });

        LOG.info("ResumeUploadTaskV2 OCR cost time : {}ms", (System.currentTimeMillis() - startTime));

        // 传给GPT大模型，获取简历结构化数据
        feedbackProgress(40, "", customData);

        startTime = System.currentTimeMillis();
        // Stage 3 takes each OCR result's markdown and asks the AI service for the structured
        // resume.
        List<CompletableFuture<Tuple<Long, ResumeSimpleDto>>> simpleResumeFutures = resumeIdOcrMap.entrySet().stream()
                .map(entry -> CompletableFuture.supplyAsync(() -> {
                    Long resumeId = entry.getKey();
                    Map<String, Object> reMap = resumeService.callGptGetResumeInfoV2(resumeBaseV2AIId, resumeScoreV2AIId, entry.getValue().getMarkdown());
                    // A missing "success" flag is treated the same as false. The service's own
                    // "errorMsg" becomes the failure text.
                    Boolean successGpt = (Boolean)reMap.get("success");

                    if (successGpt == null || !successGpt) {
                        Map<String, Object> failMap = new HashMap<>(4);
                        failMap.put("resumeFileName", idToUploadInfoMap.get(resumeId).getFileName());
                        failMap.put("desc", reMap.get("errorMsg"));
                        failMap.put("success", Boolean.FALSE);
                        failResultQueue.offer(failMap);
                        return null;
                    }

                    // Even when the call reports success, a null DTO under the key
                    // "ResumeSimpleDto" is recorded as a separate structuring failure.
                    ResumeSimpleDto resumeSimpleDto = (ResumeSimpleDto)reMap.get("ResumeSimpleDto");
                    if (resumeSimpleDto == null) {
                        LOG.warn("callGptGetResumeInfo has Error, resumeDto is null {}", entry.getValue().getMarkdown());
                        Map<String, Object> failMap = new HashMap<>(4);
                        failMap.put("resumeFileName", idToUploadInfoMap.get(resumeId).getFileName());
                        failMap.put("desc", ResManager.loadKDString("简历结构化处理失败。", "ResumeUploadTaskV2_2", "tsc-recru-business", new Object[0]));
                        failMap.put("success", Boolean.FALSE);
                        failResultQueue.offer(failMap);
                        return null;
                    }
                    return new Tuple<>(resumeId, resumeSimpleDto);
                }, EXECUTOR_SERVICE))
                .collect(Collectors.toList());

        CompletableFuture.allOf(simpleResumeFutures.toArray(new CompletableFuture<?>[0])).join();

        simpleResumeFutures.forEach(future -> {
            Tuple<Long, ResumeSimpleDto> tuple = future.join();
            if (tuple != null) {
                resumeIdSimpleMap.put(tuple.item1, tuple.item2);
            }
        });

        LOG.info("ResumeUploadTaskV2 simpleResume cost time : {}ms", (System.currentTimeMillis() - startTime));

        // 构建简历和解析后的简历 动态对象，并封装到对应的集合中
        feedbackProgress(60, "", customData);

        // Copies of the reassigned channel ids, because the lambdas can only capture effectively
        // final variables.
        Long finalResChannelId = resChannelId;
        Long finalDistriChannelId = distriChannelId;
        startTime = System.currentTimeMillis();
        // Stage 4 builds all the records for one resume inside a single worker. It returns the id
        // on success and null otherwise.
        List<CompletableFuture<Long>> buildResumeCollFutures = resumeIdSimpleMap.entrySet().stream()
                .map(entry -> CompletableFuture.supplyAsync(() -> {
                    ResumeSimpleDto resumeSimpleDto = entry.getValue();
                    long resumeId = entry.getKey();
                    // When the AI result has no basic info, the worker returns null without a
                    // failure entry. That resume is then neither saved nor listed in the results.
                    if (resumeSimpleDto.getBasicInfo() != null) {
                        //主表
                        String markdown = resumeIdOcrMap.get(resumeId).getMarkdown();
                        DynamicObject resumeDy = buildResumeDy(resumeId, resumeSimpleDto, finalResChannelId,
                                finalDistriChannelId, markdown);
                        ResumeDetailService resumeDetailService = new ResumeDetailService();
                        //子表   亮点信息
                        resumeDetailService.buildGoodPointEntry(RESUME_HELPER, resumeDy, resumeSimpleDto.getGoodPoints());
                        //子表，关注点
                        resumeDetailService.buildFocusEntry(RESUME_HELPER, resumeDy, resumeSimpleDto.getFocusPoints());

                        //标准简历数据
                        DynamicObject standerResumeDy = new ResumeService().genStanderResumeDyData(resumeDy);


                        // parseResume 解析后的简历主表，子表对象
                        DynamicObject parseResumeDy = new HRBaseServiceHelper("recru_parseresume").generateEmptyDynamicObject();
                        parseResumeDy.set("resume", resumeId);
                        // Caps the plain field at 255 characters. A 300-character markdown keeps
                        // its first 255 here, and the full text goes into markdowncontent_tag.
                        if(markdown != null && markdown.length() > 255){
                            parseResumeDy.set("markdowncontent", markdown.substring(0,255));
                        }else{
                            parseResumeDy.set("markdowncontent",markdown);
                        }
                        parseResumeDy.set("markdowncontent_tag",markdown);
                        //原始md信息
                        parseResumeDy.set("originmarkdown_tag",markdown);
                        parseResumeDy.set("enable", "1");
                        parseResumeDy.set("status", "C");
                        // Gets its own id, which is later collected for formatMarkdown. The format
                        // status stays in progress until that step runs.
                        parseResumeDy.set("id", ID.genLongId());
                        parseResumeDy.set("formatstatus", MDFormatStatusEnum.PROGRESSING.getStatus());
                        LOG.info("resumeId:{}, parseResumeDy formatstatus:{}",resumeId,parseResumeDy.get("formatstatus"));

                        //构造简历评分
                        resumeService.buildResumeScoreQueue(resumeScoreQueue, resumeId, resumeSimpleDto.getScoreInfoDto());
                        // Queued only now, so a resume whose worker throws above is neither saved
                        // nor charged, matching its failure entry.
                        resumeQueue.offer(resumeDy);
                        standerResumeQueue.offer(standerResumeDy);
                        parseResumeQueue.offer(parseResumeDy);
                        return resumeId;
                    }
                    return null;
                }, EXECUTOR_SERVICE)
                .exceptionally(ex -> {
                    String fileName = idToUploadInfoMap.get(entry.getKey()).getFileName();
                    LOG.warn("kd.tsc.recru.business.airecruit.task.ResumeUploadTaskV2.execute uploadResume has Error fileName:" + fileName, ex);
                    Map<String, Object> failMap = new HashMap<>(16);
                    failMap.put("resumeFileName", fileName);
                    failMap.put("desc", ResManager.loadKDString("简历解析失败。", "ResumeUploadTaskV2_3", "tsc-recru-business", new Object[0]));
                    failMap.put("success", false);
                    failResultQueue.offer(failMap);
                    return null;
                }))
                .collect(Collectors.toList());

        CompletableFuture.allOf(buildResumeCollFutures.toArray(new CompletableFuture<?>[0])).join();

        // Only ids that built successfully get into this map. Its keys drive the success entries
        // and the later struct-building batches.
        buildResumeCollFutures.forEach(future -> {
            Long resumeId = future.join();
            if (resumeId != null) {
                resumeIdMarkdownMap.put(resumeId, resumeIdOcrMap.get(resumeId).getMarkdown());
            }
        });

        LOG.info("ResumeUploadTaskV2 buildResumeCollFutures cost time : {}ms", (System.currentTimeMillis() - startTime));

        //存储简历数据，返回上传结果
        feedbackProgress(80, "", customData);

        // Success entries are added after all failures. Their order follows the HashMap key order,
        // not the upload order.
        resultList.addAll(failResultQueue);
        for (Long resumeId : resumeIdMarkdownMap.keySet()) {
            Map<String, Object> resMap = new HashMap<>(16);
            resMap.put("resumeFileName", idToUploadInfoMap.get(resumeId).getFileName());
            resMap.put("desc", "");
            resMap.put("success", true);
            resultList.add(resMap);
        }

        DynamicObjectCollection resumeColl = new DynamicObjectCollection();
        resumeColl.addAll(resumeQueue);
        // The resume rows are saved first, then the parse-resume rows and score rows that
        // reference them by id. Empty batches are skipped.
        try {
            //含有3个表的数据保存
            LOG.info("ResumeUploadTaskV2.execute save start");
            startTime = System.currentTimeMillis();
            if (!resumeColl.isEmpty()) {
                RESUME_HELPER.save(resumeColl);
            }

            if(parseResumeQueue.size() > 0){
                PARSE_RESUME_HELPER.save(parseResumeQueue.toArray(new DynamicObject[0]));
            }

            if (resumeScoreQueue.size() > 0) {
                RESUME_SCORE_HELPER.save(resumeScoreQueue.toArray(new DynamicObject[0]));
            }
            LOG.info("ResumeUploadTaskV2.execute save cost time : {}ms", (System.currentTimeMillis() - startTime));

            //存储标准简历
            DynamicObjectCollection standerResumeColl = new DynamicObjectCollection();
            LOG.info("ResumeUploadTaskV2.execute standerResumeQueue size: {}",standerResumeQueue.size());
            standerResumeColl.addAll(standerResumeQueue);
            // Standard resumes are saved after the main records, using the objects derived from
            // each resume in stage 4.
            resumeService.saveOrUpdateStanderResume(standerResumeColl);

            // formatMarkdown receives the generated parse-resume ids only after those rows have
            // been saved.
            if(parseResumeQueue.size() > 0){
                List<Long> parseResumeIds = parseResumeQueue.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                //格式化markdown
                new ResumeService().formatMarkdown(parseResumeIds);
            }

            //异步构造简历预览结构化数据，每批20个简历
            List<Map<Long, String>> splitMapList = HRMapUtils.splitMap(resumeIdMarkdownMap, 20);
            for (Map<Long, String> idMarkdownMap : splitMapList) {
                CompletableFuture.runAsync(() -> {
                    resumeService.buildStructResumeData(idMarkdownMap);
                }, EXECUTOR_SERVICE);
            }

        } catch (Exception exception) {
            LOG.warn("save saveResumeInfoData has error:", exception);
            for (Map<String, Object> map : resultList) {
                if (null == map) {
                    continue;
                }
                map.put("success", false);
                map.put("desc", ResManager.loadKDString("简历解析失败,请联系管理员。", "ResumeUploadTaskV2_3", "tsc-recru-business", new Object[0]));
            }
        }

        // This runs after the try block. It reports one use per resume record that was built,
        // using the ids from resumeColl and their count.
        if (resumeColl.size() > 0) {
            //上报人才使用情况
            List<Long> resumeIds = (List<Long>)resumeColl.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            Map<String,Object>  reportMap = skuRightService.reportTalentUsedCountToCbb(resumeIds, "", resumeIds.size());
            LOG.info("reportTalentUsedCountToCbb result:{}",reportMap);
        }

        //任务结束
        feedbackProgress(100, "", new HashMap<>(16));

        // 返回结果通过customdata返回
        Map<String, Object> returnMap = new HashMap<>(16);
        returnMap.put("resultList", resultList);

        this.feedbackCustomdata(returnMap);

        LOG.info("resumev2 parse total use time:{}" , (System.currentTimeMillis() - totalUseTimeS));
    }

    /**
     * 构建简历主表动态对象
     */
    public DynamicObject buildResumeDy(long resumeId, ResumeSimpleDto resumeSimpleDto,
                                       Long resChannelId, Long distriChannelId, String markdown) {
        BasicInfoSimpleDto basicInfo = resumeSimpleDto.getBasicInfo();
        DynamicObject resumeEmptyDy = RESUME_HELPER.generateEmptyDynamicObject();
        resumeEmptyDy.set("id", resumeId);
        resumeEmptyDy.set("name", basicInfo.getName());
        // The number is derived from the id, so resume 123 gets "N123".
        resumeEmptyDy.set("number", "N" + resumeId);

        String email = basicInfo.getEmail();
        // A lone "-" from the AI result is treated as a missing email and stored as an empty
        // string.
        if (HRStringUtils.isBlank(email) || "-".equals(email)) {
            email = "";
        }
        resumeEmptyDy.set("contactemail", email);

        String phone = basicInfo.getPhone();
        // A blank phone or "-" is replaced by "P" plus the id, for example "P123". This way the
        // cellphone field always holds a value, whatever the AI returns.
        if (HRStringUtils.isBlank(phone) || "-".equals(phone)) {
            phone = "P" + resumeId;
        }
        resumeEmptyDy.set("cellphone", phone);
        resumeEmptyDy.set("lastemployer", basicInfo.getLastEmployer());
        resumeEmptyDy.set("lastjobtitle", basicInfo.getLastJobTitle());
        // The time is taken when the record is built in stage 4, not when the file was uploaded.
        resumeEmptyDy.set("uploadtime", new Date());
        resumeEmptyDy.set("enable", "1");
        resumeEmptyDy.set("status", "C");
        resumeEmptyDy.set("generationtype", GenerationTypeEnum.ORIGIN_UPLOAD.getCode());
        // The parse status starts as in progress, the client parse status as finished and the
        // struct status as processing. These statuses are set before saving, and the struct status
        // stays at processing while the async buildStructResumeData batches run.
        resumeEmptyDy.set("parsestatus", ParseStatusEnum.IN_PROGRESS.getStatus());
        resumeEmptyDy.set("reschannel", resChannelId);
        resumeEmptyDy.set("districhannel", distriChannelId);
        resumeEmptyDy.set("clientparsestatus", ClientParseStatusEnum.FINISHED.getStatus());
        resumeEmptyDy.set("structstatus", StructStatusEnum.PROCESSING.getStatus());

        // This is an extra AI call for each resume, made from the full OCR markdown. If it throws,
        // the exceptionally handler in stage 4 records the file as failed.
        String condensedResumeInfo = new ResumeService().getCondensedResumeInfoByAI(markdown);
        resumeEmptyDy.set("condensedresume_tag", condensedResumeInfo);

        OneWordSummaryDto oneWordSummary = resumeSimpleDto.getOneWordSummary();
        // The summary is optional. When the AI result has none, the field is left at its default.
        if (oneWordSummary != null) {
            resumeEmptyDy.set("summary", oneWordSummary.getSummary());
        }
        return resumeEmptyDy;
    }
}
