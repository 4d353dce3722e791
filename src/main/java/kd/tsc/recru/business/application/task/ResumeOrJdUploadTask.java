/*
 * Background task that turns a JSON list of uploaded attachments into label records, using OCR or
 * Excel parsing plus a language-model prompt, and saves all records together at the end. execute
 * drives the loop: it uploads each file, turns it into markdown-like text, calls
 * callGptGetStructInfo, and builds a record with getLabelToolsDy from the enabled label
 * configuration loaded once by getLabelConfigMap. Progress is reported after each step, and a
 * success or failure entry per file goes into resultList. That list is returned as custom data
 * after saving. A failure in one attachment is recorded and the loop moves on to the next.
 */
package kd.tsc.recru.business.application.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.ExcelHelper;
import kd.tsc.recru.business.application.resume.ResumeApp;
import kd.tsc.recru.business.domain.resume.ResumeService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.textin.PdfToMarkdownResponse;
import kd.tsc.recru.business.infra.textin.Result;
import kd.tsc.recru.business.infra.textin.TextinOcrUtil;
import kd.tsc.recru.business.infra.util.AttachUtils;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ResumeOrJdUploadTask extends AbstractTask {
    private static final Log LOG = LogFactory.getLog(ResumeOrJdUploadTask.class);

    private final ResumeService resumeService = new ResumeService();
    /**
     * Separator appended after each key cell in parseExcelOfJd and split on again in execute to
     * recover the position code and name.
     */
    private final String SPLIT_STR = "Char-les";
    /**
     * Number of expert entry groups on each label record; the fields are suffixed 1 to
     * EXPERT_COUNT.
     */
    public static final int EXPERT_COUNT = 3;
    /**
     * Prefix of the expert entry collections; the group number is appended, giving entryentity1 to
     * entryentity3.
     */
    public static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        long totalUseTimeS = System.currentTimeMillis();
        // attachData is a JSON array of attachment maps, and fileType "0" selects the resume flow
        // while any other value selects the job description flow.
        String attachJsonData = (String) params.get("attachData");
        String fileType = (String) params.get("fileType");
        // 按顺序处理文件附件
        List<Map<String, Object>> attachmentDataList =
                JSON.parseObject(
                        attachJsonData, new TypeReference<List<Map<String, Object>>>() {
                        });
        if (attachmentDataList == null || attachmentDataList.isEmpty()) {
            // With no attachments the task reports 100 percent and returns at once, so no custom
            // data with a result list is sent.
            feedbackProgress(100, "", new HashMap<String, Object>(16));
            return;
        }
        // 假定所有步骤的权重相同
        int step = 5;//每个附件5个步骤
        // 用于计算进度
        int workStepNum = step * attachmentDataList.size();
        // 预生成所有的ids
        long[] ids = ID.genLongIds(attachmentDataList.size());
        // Used only to create empty label_tools objects; the collected records are saved in one
        // batch after the loop.
        HRBaseServiceHelper labelToolsServiceHelper = new HRBaseServiceHelper("label_tools");
        DynamicObjectCollection labelToolsColl = new DynamicObjectCollection();
        // 当前进度
        int currentProgress = 0;
        // The prompt dictionary number depends on fileType, and the resulting prompt id is reused
        // for every structured extraction call in this run.
        String dicNumber = "0".equals(fileType) ? "aiRecruitResumeLabelParse" : "aiRecruitJDLabelParse";
        Long promptId = AIPromptService.getPromptId(dicNumber);
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        // Loaded once before the loop, so every record in this run uses the same ordered label
        // number to name mapping.
        Map<String, String> labelConfigMap = getLabelConfigMap();
        new ResumeApp();
        // 逐个处理文件附件
        for (int i = 0; i < attachmentDataList.size(); i++) {
            // Declared outside the try block so that the catch block can still name the file in
            // its failure entry.
            String fileName = "";
            try {
                long billId = ids[i];
                Map<String, Object> attachMap = attachmentDataList.get(i);
                if (attachMap == null || attachMap.isEmpty()) {
                    continue;
                }
                fileName = (String) attachMap.get("name");
                int collSizeBefore = labelToolsColl.size();
                // 上传文件,返回临时文件访问url
                String urlPath = AttachUtils.uploadTmpFileAndBindForm("label_config", billId, attachMap);
                // 进度反馈：上传完成
                ++currentProgress;
                feedbackProgress(workStepNum, currentProgress);
                // A blank URL means the upload failed; the file gets a failure entry and no
                // further steps.
                if (HRStringUtils.isBlank(urlPath)) {
                    addFailMessage(resultList, fileName,
                            ResManager.loadKDString("文件上传服务器失败。", "ResumeUploadTaskV2_0", "tsc-recru-business"));
                    continue;
                }
                // Excel 文件按行解析岗位，其他文件走OCR解析
                if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
                    // Each entry maps a row key to that row's text, so one Excel file can produce
                    // several label records.
                    Map<String, String> positionMap = parseExcelOfJd(urlPath, fileName);
                    if (positionMap == null || positionMap.isEmpty()) {
                        LOG.warn("parseExcelOfJd has error .. ");
                        addFailMessage(resultList, fileName,
                                ResManager.loadKDString("解析Excel失败。", "ResumeOrJdUploadTask_4", "tsc-recru-business"));
                        continue;
                    }
                    currentProgress++;
                    // 任务进度反馈
                    feedbackProgress(workStepNum, currentProgress);
                    for (Map.Entry<String, String> entry : positionMap.entrySet()) {
                        String key = entry.getKey();
                        String markdownStr = entry.getValue();
                        // 调用大模型，解析数据为结构化数据
                        long llmStartTime = System.currentTimeMillis();
                        // Each row is sent to the model separately; a null result records a
                        // failure for the file and skips only that row.
                        Map<String, Object> reMap = callGptGetStructInfo(promptId, markdownStr);
                        long llmEndTime = System.currentTimeMillis();
                        if (reMap == null) {
                            LOG.warn("callGptGetResumeInfo has Error,JD callGptGetStructInfo is null {}", markdownStr);
                            addFailMessage(resultList, fileName,
                                    ResManager.loadKDString("简历或JD生成标签失败。", "ResumeOrJdUploadTask_5", "tsc-recru-business"));
                            continue;
                        }
                        String llmTimes = llmEndTime - llmStartTime + "ms";
                        // Example: cells "P01" and "Engineer" give the key
                        // "P01Char-lesEngineerChar-les", and splitting yields ["P01", "Engineer"],
                        // because String.split drops the trailing empty string.
                        String[] keys = key.split(SPLIT_STR);
                        // For Excel rows the bill number is the first key cell, the name is "-"
                        // and the position is the second key cell.
                        DynamicObject labelToolsEmptyDyn = getLabelToolsDy(labelToolsServiceHelper,
                                keys[0], "-", keys.length > 1 ? keys[1] : "-", llmTimes, fileType, markdownStr,
                                reMap, labelConfigMap);
                        labelToolsColl.add(labelToolsEmptyDyn);
                    }
                    // 到此，针对excel文件已经完成解析
                    currentProgress++;
                    feedbackProgress(workStepNum, currentProgress);
                } else {
                    // markdown生成
                    PdfToMarkdownResponse markdownResponse = TextinOcrUtil.parseData(urlPath);
                    if (markdownResponse == null || markdownResponse.getResult() == null) {
                        LOG.warn("txtin ocr has error .. ");
                        addFailMessage(resultList, fileName,
                                ResManager.loadKDString("简历或岗位描述OCR解析失败。", "ResumeOrJdUploadTask_1", "tsc-recru-business"));
                        continue;
                    }
                    currentProgress++;
                    feedbackProgress(workStepNum, currentProgress);
                    // markdown解析完成，则需要进行结构化提取
                    Result result = markdownResponse.getResult();
                    String markdownStr = result.getMarkdown();
                    Map<String, Object> promptResultMap = null;
                    // Only resumes get an extra formatting pass through the resume_markdown prompt
                    // before extraction; job descriptions go straight to the structured prompt.
                    if ("0".equals(fileType)) {
                        // 第一步，直接调用AI获取markdown，主要是解析里面的换行和图片等数据
                        long resumeMarkdownPromptId = AIPromptService.getPromptId("resume_markdown");
                        Map<String, String> param = new HashMap<>(16);
                        param.put("content", markdownStr);
                        promptResultMap = AIPromptService.dealSyncGPTResult2(resumeMarkdownPromptId,
                                null, param);
                        LOG.info("resume_markdown result: {}", JSONObject.toJSONString(promptResultMap));
                        boolean success = (boolean)promptResultMap.get("success");
                        if (!success) {
                            LOG.warn("AiRecruitPromptService.dealSyncGPTResult2 syncFormatMarkdown may be error. " +
                                    "result is isBlank");
                        }
                        // If the formatting call fails or returns no data, the raw OCR markdown is
                        // kept and extraction still goes ahead.
                        if (!success || promptResultMap.get("data") == null) {
                            LOG.warn("syncCall() syncFormatMarkdown may be error. " +
                                    "result is isBlank ", JSONObject.toJSONString(promptResultMap));
                        } else {
                            markdownStr = (String)promptResultMap.get("data");
                        }
                    }
                    // 第二步，调用大模型，解析数据为结构化数据
                    long llmStartTime = System.currentTimeMillis();
                    Map<String, Object> reMap = callGptGetStructInfo(promptId, markdownStr);
                    long llmEndTime = System.currentTimeMillis();
                    if (reMap == null) {
                        LOG.warn("callGptGetResumeInfo has Error,resumeDto is null {}", markdownStr);
                        addFailMessage(resultList, fileName,
                                ResManager.loadKDString("简历或JD生成标签失败。", "ResumeOrJdUploadTask_5", "tsc-recru-business"));
                        continue;
                    }
                    currentProgress++;
                    feedbackProgress(workStepNum, currentProgress);
                    // 简历已解析
                    String llmTimes = llmEndTime - llmStartTime + "ms";
                    // For resumes the record name comes from the formatting result's "name" entry,
                    // or "-" if it is absent; for job descriptions promptResultMap stays null, so
                    // the name is "-".
                    DynamicObject labelToolsEmptyDyn = getLabelToolsDy(labelToolsServiceHelper,
                            fileName, promptResultMap == null ? "-" : (String) promptResultMap.getOrDefault("name", "-"),
                            "-", llmTimes, fileType, markdownStr, reMap, labelConfigMap);
                    labelToolsColl.add(labelToolsEmptyDyn);
                }
                // A success entry is added only when this file has added at least one record to
                // the collection.
                if (labelToolsColl.size() > collSizeBefore) {
                    Map<String, Object> resMap = new HashMap<>(16);
                    resMap.put("fileName", fileName);
                    resMap.put("desc", "");
                    resMap.put("success", true);
                    resultList.add(resMap);
                }
                // 任务进度反馈：当前附件处理完成
                currentProgress++;
                feedbackProgress(workStepNum, currentProgress);
            } catch (Exception exception) {
                // 若处理单个附件过程中出现异常，则记录错误日志，并继续处理下一个
                LOG.warn("execute uploadTmpFileAndBindForm has Error fileName:" + fileName, exception);
                addFailMessage(resultList, fileName,
                        ResManager.loadKDString("简历或JD解析失败。", "ResumeOrJdUploadTask_2", "tsc-recru-business"));
            }
        }
        // labelToolsColl 保存
        try {
            // Records are saved only after all attachments have been processed, so a save error
            // affects the whole batch.
            if (labelToolsColl.size() > 0) {
                saveLabelToolsInfo(labelToolsColl);
            }
        } catch (Exception exception) {
            LOG.warn("saveLabelToolsInfo has error:", exception);
            // On a save failure every entry in resultList is marked failed with the save message,
            // including entries that already held a different failure.
            for (Map<String, Object> map : resultList) {
                if (map == null) {
                    continue;
                }
                map.put("success", false);
                map.put("desc", ResManager.loadKDString("简历或JD保存失败。", "ResumeOrJdUploadTask_3", "tsc-recru-business"));
            }
        }
        // 任务进度反馈：所有附件处理完成
        feedbackProgress(100, "", new HashMap<String, Object>(16));
        Map<String, Object> returnMap = new HashMap<>(16);
        returnMap.put("resultList", resultList);
        // 自定义数据反馈：最终处理结果
        feedbackCustomdata(returnMap);
        long totalUseTimeE = System.currentTimeMillis();
        LOG.info("ResumeOrJdUploadTask parse total use time:{}", totalUseTimeE - totalUseTimeS);
    }

    /**
     * Excel 里面的数据需要转发markdown描述
     * @param urlPath
     * @param fileName
     * @return
     */
    public Map<String, String> parseExcelOfJd(String urlPath, String fileName) {
        // Keys are row keys built from the first two non-empty cells. A later row with the same
        // key replaces an earlier one, because this is a plain put into a HashMap.
        Map<String, String> positionMap = new HashMap<>(16);
        // 获取文件输入流
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try (InputStream is = fileService.getInputStream(urlPath);
             Workbook workbook = ExcelHelper.getWorkbook(is, fileName)) {
            StringBuilder builder = new StringBuilder();
            int sheetNum = workbook.getNumberOfSheets();
            for (int i = 0; i < sheetNum; i++) {
                Sheet sheet = workbook.getSheetAt(i);
                // 获取标题
                Map<Integer, String> titleMap = ExcelHelper.getTitle(workbook, i, 0);
                // 不存在标题，则不进行解析
                if (titleMap.isEmpty()) {
                    continue;
                }
                int end = sheet.getLastRowNum() + 1;
                String cellValue;
                // 表格第1行默认为标题，数据从第2行开始
                for (int j = 1; j < end; j++) {
                    Row row = sheet.getRow(j);
                    // 空行跳过
                    if (row == null) {
                        continue;
                    }
                    // getLastCellNum is one past the last cell index, so k covers every column
                    // position in the row, and null or empty cells are skipped.
                    int totalColumns = row.getLastCellNum();
                    StringBuilder key = new StringBuilder();
                    for (int k = 0; k < totalColumns; k++) {
                        Cell cell = row.getCell(k);
                        if (cell == null || cell.toString().isEmpty()) {
                            continue;
                        }
                        cellValue = cell.toString();
                        // Each non-empty cell adds its column title in bold and its value,
                        // separated by HTML line breaks, and this text is what the model receives.
                        builder.append("<strong>").append(titleMap.get(k)).append(
                                "</strong><br>").append(cellValue).append("<br>");
                        // 前2列为岗位编码和名称
                        if (k <= 1) {
                            key.append(cellValue).append(SPLIT_STR);
                        }
                    }
                    // A row with no non-empty cells leaves the builder empty and adds no entry.
                    // Clearing the builder after each put keeps rows separate.
                    if (builder.length() > 0){
                        positionMap.put(key.toString(), builder.toString());
                        builder.setLength(0);
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("parseExcelOfJd is error", e.getMessage());
            // On an IOException an empty map is returned, and execute treats that as an Excel
            // parse failure for the file.
            positionMap = new HashMap<>();
        }
        return positionMap;
    }

    /**
     * 保存label工具
     * @param labelToolsColl
     */
    private void saveLabelToolsInfo(DynamicObjectCollection labelToolsColl) {
        // The caller already checks for an empty collection, so this guard only matters for other
        // callers.
        if (!labelToolsColl.isEmpty()) {
            HRBaseServiceHelper labelToolsServiceHelper = new HRBaseServiceHelper("label_tools");
            labelToolsServiceHelper.save(labelToolsColl);
        }
    }

    /**
     * 任务进度反馈
     *
     * @param workStepNum  总进度
     * @param currentProgress 当前进度
     */
    private void feedbackProgress(int workStepNum, int currentProgress) {
        // 计算进度百分比
        int progress = (int) ((double) currentProgress / workStepNum * 100);
        feedbackProgress(progress, "", new HashMap<String, Object>(16));
    }

    /**
     * 调用大模型，
     * @param markdownStr  简历的markdown
     * @return 返回简历标签信息
     */
    public Map<String, Object> callGptGetStructInfo(Long promptId, String markdownStr) {
        long startMis = System.currentTimeMillis();
        Map<String, Object> labelMap = null;
        try {
            long baseStartMills = System.currentTimeMillis();
            // Sends the markdown to the given prompt. If the text that comes back is blank, the
            // call is retried once with the same input.
            String gptResultStr = AIPromptService.dealSyncGPTResult(promptId, markdownStr, new HashMap<>(16));
            // 结果为空时重试一次
            if (HRStringUtils.isBlank(gptResultStr)) {
                gptResultStr = AIPromptService.dealSyncGPTResult(promptId, markdownStr, new HashMap<>(16));
            }
            long baseEndMills = System.currentTimeMillis();
            LOG.info("callGptGetStructInfo base use time:{}", baseEndMills - baseStartMills);
            // 提取json结构
            gptResultStr = CommonUtils.extractJsonFromMarkdown(gptResultStr);
            labelMap = JSON.parseObject(gptResultStr, new TypeReference<Map<String, Object>>() {
            });
        } catch (Exception exception){
            // Any exception, including a parse error, leaves labelMap null, and callers treat null
            // as a label failure.
            LOG.warn("callGptGetStructInfo dealSyncGPTResult has Error:", exception);
        }
        long endMis = System.currentTimeMillis();
        LOG.info("callGptGetStructInfo total use time:{}", endMis - startMis);
        return labelMap;
    }

    private DynamicObject getLabelToolsDy(HRBaseServiceHelper labelToolsServiceHelper, String number,
                                          String name, String position, String llmTimes, String labelType,
                                          String detailinfoTag, Map<String, Object> reMap,
                                          Map<String, String> labelConfigMap) {
        // Builds an unsaved label_tools record with a new id and billstatus "1". detailinfo_tag
        // holds the text sent to the model and llmtime holds the duration string.
        DynamicObject labelToolsEmptyDyn = labelToolsServiceHelper.generateEmptyDynamicObject();
        labelToolsEmptyDyn.set("id", ID.genLongId());
        labelToolsEmptyDyn.set("billno", number);
        labelToolsEmptyDyn.set("name", name);
        labelToolsEmptyDyn.set("position", position);
        labelToolsEmptyDyn.set("billstatus", "1");
        labelToolsEmptyDyn.set("labeltype", labelType);
        labelToolsEmptyDyn.set("detailinfo_tag", detailinfoTag);
        labelToolsEmptyDyn.set("llmtime", llmTimes);
        // 按顺序进行处理后数据添加
        Map<String, Object> parseData = new HashMap<>(16);
        // Model output is keyed by label number, and the stored parse data is re-keyed by label
        // name. A number missing from the model output stores a null value.
        for (Map.Entry<String, String> entry : labelConfigMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            parseData.put(value, reMap.get(key));
        }
        labelToolsEmptyDyn.set("parselabel_tag", JSON.toJSONString(parseData));
        // 专家分析前期默认添加
        for (int j = 1; j < EXPERT_COUNT + 1; j++) {
            labelToolsEmptyDyn.set("status" + j, "0");
            DynamicObjectCollection labelExpert = labelToolsEmptyDyn.getDynamicObjectCollection(ENTRY_ENTITY + j);
            String labelName = "labelname" + j;
            String labelKey = "labelvalue" + j;
            labelConfigMap.values().forEach(labelConfig -> {
                DynamicObject item = labelExpert.addNew();
                item.set(labelName, labelConfig);
                item.set(labelKey, "");
            });
        }
        return labelToolsEmptyDyn;
    }

    /**
     * 单个附件处理失败时添加错误信息到结果列表
     *
     * @param resultList 结果列表
     * @param fileName 文件名
     * @param errorMsg 错误信息
     */
    private void addFailMessage(List<Map<String, Object>> resultList, String fileName, String errorMsg) {
        // The failure entry has the same keys as a success entry, with success false and desc set
        // to the message.
        Map<String, Object> failMap = new HashMap<>(16);
        failMap.put("fileName", fileName);
        failMap.put("desc", errorMsg);
        failMap.put("success", false);
        resultList.add(failMap);
    }

    /**
     * 获取label config的配置
     */
    public LinkedHashMap<String, String> getLabelConfigMap() {
        QFilter qFilter = new QFilter("enable","=", "1");
        // Only enabled configurations are read, sorted ascending by sortfiled. The LinkedHashMap
        // keeps that order, and a duplicate number keeps its first name.
        DynamicObjectCollection labelConfigs = QueryServiceHelper.query("label_config", "number, name", new QFilter[] {qFilter}, "sortfiled asc");
        return labelConfigs.stream()
                .collect(Collectors.toMap(
                        dyn -> dyn.getString("number"),
                        dyn -> dyn.getString("name"),
                        (existing, replacement) -> existing, // 合并函数，处理重复的键
                        LinkedHashMap::new
                ));
    }

}
