/*
 * Serves position data for the AI recruitment flow through a set of independent static and
 * instance helpers that share only the logger. A session's job description is resolved from the
 * stored position or from session history, and the history copy is written back as a cache. Match
 * results become an interview-invitation card. An uploaded JD file is taken through upload, OCR to
 * markdown, prompt-driven formatting and JSON checking into a fixed result map that
 * parsePositionFile reshapes into form fields. The remaining helpers list or count the positions a
 * user can see, create positions from text fields and count the positions the current user
 * created.
 */
package kd.tsc.recru.business.application.position;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.domain.chat.SessionHistoryService;
import kd.tsc.recru.business.domain.pjmatch.PJMatchResultService;
import kd.tsc.recru.business.domain.position.PositionParseService;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.textin.PdfToMarkdownResponse;
import kd.tsc.recru.business.infra.textin.Result;
import kd.tsc.recru.business.infra.textin.TextinOcrUtil;
import kd.tsc.recru.business.infra.util.AttachUtils;
import kd.tsc.recru.business.infra.util.CommonUtils;
import kd.tsc.recru.business.infra.util.HRArrayUtils;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRDateTimeUtils;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;

public class PositionApp {
    private static final Log LOG = LogFactory.getLog(PositionApp.class);

    /**
     * 根据会话ID获取岗位信息，先查询数据库，如果数据库中没有则从会话缓存中获取。
     *
     * @param session 会话ID
     * @return 岗位信息的JSON对象，如果获取失败则返回null
     */
    public static JSONObject getPositionFromDbOrSessionHistory(String session) {
        // The database lookup comes first; a null result means no position is persisted for this
        // session, and the whole answer then comes from session history.
        DynamicObject position = PositionService.getBySession(session);
        //获取当前用户ID
        long currUserId = RequestContext.get().getCurrUserId();
        //如果数据库中没有岗位数据返回为null，则从会话缓存中获取岗位数据
        if (null == position) {
            return SessionHistoryService.getPosition(session, currUserId);
        }
        // simplejd holds a previously cached JSON form of the job description; when it is present
        // it is parsed and returned without touching session history.
        String simpleJd = position.getString("simplejd");
        if (HRStringUtils.isNotBlank(simpleJd)) {
            return LLMJsonUtils.parseJson(simpleJd);
        }
        // On a cache miss the history copy is fetched, and it is written back into simplejd below
        // only when it is non-null, so the next call for this session returns through the simplejd
        // branch.
        JSONObject jsonObject = SessionHistoryService.getPosition(session, currUserId);
        if (null == jsonObject) {
            // Nothing is written when history also has no position, so a later call will try
            // history again.
            LOG.warn("handleInternalRecruitmentJdByModelOrDb handleInternalRecruitmentJdByModel fail {}", session);
            return null;
        }
        long positionId = position.getLong("id");
        PositionService.setSimpleJd(positionId, jsonObject.toJSONString());
        return jsonObject;
    }


    /**
     * 面试安排
     *
     * @param paramMap param map
     * @param session  session
     * @return result
     */
    public static List<Map<String, Object>> jobInterview(Map<String, Object> paramMap, String session) {
        // The card is built from whatever rows the match service returns for these parameters; a
        // null array still yields a card with an empty candidate list.
        DynamicObject[] matchResultArray = PJMatchResultService.getMatchResultByParamMatchId(paramMap);
        return constructResultArrange(matchResultArray, session);
    }

    /**
     * construct result
     *
     * @param matchResultArray result
     * @param session          session
     * @return construct result object
     */
    private static List<Map<String, Object>> constructResultArrange(DynamicObject[] matchResultArray, String session) {
        // The result always has two parts in order: a text prompt, then an invitation-card map
        // whose content holds a candidate block and a deadline block.
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> firstMap = new HashMap<>();
        firstMap.put("type", "text");
        firstMap.put("content", ResManager.loadKDString("确认邀请信息：", "AiRecruitPublishService_4", "tsc-recru-business"));
        result.add(firstMap);
        Map<String, Object> map = new HashMap<>();
        map.put("type", "invitation-card");
        map.put("globalDisabled", false);
        Map<String, Object> contentMap = new HashMap<>();
        map.put("content", contentMap);
        Map<String, Object> candidateMap = new HashMap<>();
        // contentMap and candidateList are linked into the card before they are filled, so
        // candidates added by the stream below appear in the returned structure through those
        // shared references.
        List<Map<String, Object>> candidateList = new ArrayList<>();
        contentMap.put("candidate", candidateMap);
        candidateMap.put("subTitle", ResManager.loadKDString("候选人", "AiRecruitPublishService_0", "tsc-recru-business"));
        candidateMap.put("candidateList", candidateList);
        Map<String, Object> deadLineMap = new HashMap<>();
        // The deadline is the current time plus the configured number of hours; for example, a
        // config value of "48" gives now + 48 h and a blank value gives now + 72 h. A non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        String interviewDate = CommonUtils.getValueByConfigNum("interviewdate");
        deadLineMap.put("dateValue", HRDateTimeUtils.format(HRDateTimeUtils.addHour(new Date(),
                HRStringUtils.isBlank(interviewDate) ? 72L : Integer.parseInt(interviewDate)), "yyyy-MM-dd HH:mm"));
        deadLineMap.put("subTitle", ResManager.loadKDString("面试截止时间", "AiRecruitPublishService_1", "tsc-recru-business"));
        contentMap.put("deadline", deadLineMap);
        String innerChannelName = ResManager.loadKDString("内部人才", "AiRecruitPublishService_2", "tsc-recru-business");
        String outChannelName = ResManager.loadKDString("外部招聘", "AiRecruitPublishService_3", "tsc-recru-business");
        // Each match row becomes one candidate entry; the row id is emitted as text rather than as
        // a number.
        Optional.ofNullable(matchResultArray).ifPresent(dynamicObjectList -> Arrays.stream(dynamicObjectList)
                .forEach(dynamicObject -> {
                    Map<String, Object> candidateInfoMap = new HashMap<>();
                    Map<String, Object> candidateTypeMap = new HashMap<>();
                    candidateInfoMap.put("id", String.valueOf(dynamicObject.getLong("id")));
                    candidateInfoMap.put("name", dynamicObject.getString("candidatename"));
                    candidateInfoMap.put("companyName", dynamicObject.getString("companyname"));
                    candidateInfoMap.put("positionName", dynamicObject.getString("positionname"));
                    // Only type "1" is labelled as the internal channel with id "1"; every other
                    // value, including null, falls to the external channel with id "2".
                    if ("1".equals(dynamicObject.getString("type"))) {
                        candidateTypeMap.put("name", innerChannelName);
                        candidateTypeMap.put("id", "1");
                    } else {
                        candidateTypeMap.put("name", outChannelName);
                        candidateTypeMap.put("id", "2");
                    }
                    candidateInfoMap.put("channelTypeName", candidateTypeMap);
                    candidateList.add(candidateInfoMap);
                }));
        result.add(map);
        return result;
    }

    /**
     * Resolves the position through the AI mapping-candidate record and returns "" when either the
     * candidate or its position is missing.
     */
    public String getPositionDes(long aiMapCandidateId) {
        HRBaseServiceHelper aiMapCandidateHelper = new HRBaseServiceHelper("recru_ai_mapcandidate");
        // Of the selected fields, only position_id is used below.
        DynamicObject aiMapCandidateDy = aiMapCandidateHelper.queryOne("id,candidatename,externalresumeid.resume_id,position_id", aiMapCandidateId);
        if (aiMapCandidateDy == null) {
            return "";
        }
        long positionId = aiMapCandidateDy.getLong("position_id");
        HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("recru_aiposition");
        QFilter idQFilter = new QFilter("id", "=", positionId);
        DynamicObject positionDy = positionHelper.queryOne("portrait,posrespon,anoposrequirement", idQFilter);
        if (positionDy == null) {
            LOG.info("getPositionDes positionDy is null");
            return "";
        }
        // The result has the form "<responsibility label><posrespon>;<requirement
        // label><anoposrequirement>"; Java string concatenation turns a null field into the text
        // "null".
        String posrespon = ResManager.loadKDString("工作职责：", "AIRecruitInterviewService_0", "tsc-recru-business") + positionDy.getString("posrespon");
        String anoposrequirement = ResManager.loadKDString("工作要求：", "AIRecruitInterviewService_1", "tsc-recru-business") + positionDy.getString("anoposrequirement");
        return posrespon + ";" + anoposrequirement;
    }


    /**
     * Runs upload, OCR, formatting and JSON checking in sequence, and each stage returns early
     * with its own localized errMsg; timings are logged per stage.
     */
    public static Map<String, Object> uploadFileAndParseByOcr(OpenApiFile file, String promptNumber) {
        LOG.info("uploadFileAndParseByOcr start");
        long totalStartTime = System.currentTimeMillis(); // 程序开始时间

        // Every return path hands back this map with all three keys present; success turns true
        // only on the final status check, so callers test success before reading data.
        Map<String, Object> result = new HashMap<>(8);
        result.put("errMsg", "");
        result.put("data", "");
        result.put("success", false);

        List<OpenApiFile> fileList = new ArrayList<>();
        fileList.add(file);
        // The emptiness check takes a list, so the single file is wrapped; the names it reports as
        // empty are joined into the message.
        Map<String, Object> checkFilesResult = AttachUtils.checkFilesIsEmpty(fileList);
        if (Boolean.TRUE.equals(checkFilesResult.get("result"))) {
            String emptyFileNames = String.join("，", (List<String>) checkFilesResult.get("emptyFileNames"));
            result.put("errMsg", ResManager.loadKDString("文件内容为空，请检查；{0}", "PositionApp_0", "tsc-recru-business",emptyFileNames));
            return result;
        }

        // A fresh id keys the attachment to a recru_aiposition record, but no position record is
        // saved in this method.
        long positionId = ID.genLongId();
        String fileUrl = null;
        long startTime = System.currentTimeMillis(); // AttachUtils.uploadFile开始时间
        // Upload exceptions are logged and not rethrown; fileUrl then stays null and the empty
        // check below turns that into the upload-failure message.
        try {
            fileUrl = AttachUtils.uploadFile(file.getFileName(), file.getFileData(), "recru_aiposition", positionId, "attachmentpanel");
        } catch (Exception e) {
            LOG.warn("uploadPosition fail for file: {}", file.getFileName(), e);
        }
        LOG.info("AttachUtils.uploadFile cost time: {}ms", System.currentTimeMillis() - startTime);
        if (StringUtils.isEmpty(fileUrl)) {
            result.put("errMsg", ResManager.loadKDString("上传失败，请重试。", "PositionApp_1", "tsc-recru-business"));
            return result;
        }

        startTime = System.currentTimeMillis(); // TextinOcrUtil.parseData开始时间
        // OCR reads the file by its uploaded URL, so it can only run after a successful upload.
        PdfToMarkdownResponse pdfToMarkdownResponse = TextinOcrUtil.parseData(fileUrl);
        LOG.info("TextinOcrUtil.parseData cost time: {}ms", System.currentTimeMillis() - startTime);
        if (pdfToMarkdownResponse == null || pdfToMarkdownResponse.getResult() == null) {
            LOG.warn("txtin ocr has error .. ");
            result.put("errMsg", ResManager.loadKDString("岗位信息OCR解析失败。", "PositionApp_2", "tsc-recru-business"));
            return result;
        }
        Result resultData = pdfToMarkdownResponse.getResult();
        String markdown = resultData.getMarkdown();
        startTime = System.currentTimeMillis(); // PositionService.formatJdByPrompt开始时间
        // The caller's prompt number is turned into a prompt id, which selects how the markdown is
        // formatted into a JD.
        long promptId = AIPromptService.getPromptId(promptNumber);
        String jd = (String) PositionService.formatJdByPrompt(markdown,promptId);
        LOG.info("PositionService.formatJdByPrompt cost time: {}ms", System.currentTimeMillis() - startTime);
        if (StringUtils.isEmpty(jd)) {
            LOG.warn("formatJdByPrompt return jd is null， markdown: {}", markdown);
            result.put("errMsg", ResManager.loadKDString("岗位信息格式化失败。", "PositionApp_3", "tsc-recru-business"));
            return result;
        }
        startTime = System.currentTimeMillis(); // LLMJsonUtils.extractAndCleanJson开始时间
        // The model's reply may wrap JSON in markdown and surrounding quotes, so the JSON text is
        // extracted and the quotes are stripped before parsing.
        String cleanedJd = CommonUtils.extractJsonFromMarkdown(jd);
        cleanedJd = LLMJsonUtils.removeFirstAndLastQuotes(cleanedJd);
        JSONObject  cleanedJdJson = null;
        try {
            cleanedJdJson = JSONObject.parseObject(cleanedJd);
        } catch (Exception e) {
            LOG.warn("parse cleanedJd fail, cleanedJd: {}", cleanedJd, e);
        }
        if (cleanedJdJson == null) {
            result.put("errMsg", ResManager.loadKDString("岗位信息格式化失败。", "PositionApp_3", "tsc-recru-business"));
            return result;
        }
        // Success requires an explicit status of true; a missing or false status sends the model's
        // own message field back as errMsg.
        if (cleanedJdJson.getBoolean("status") != null && cleanedJdJson.getBoolean("status")) {
            LOG.info("LLMJsonUtils.extractAndCleanJson cost time: {}ms", System.currentTimeMillis() - startTime);
            result.put("data", cleanedJdJson);
            result.put("success", true);
            LOG.info("uploadFileAndParseByOcr end. Cost time: {}ms", System.currentTimeMillis() - totalStartTime);
        } else {
            LOG.warn("cleanedJdJson is {}" , cleanedJdJson);
            result.put("errMsg", cleanedJdJson.getString("message"));
        }
        return result;
    }

    /**
     * Counts distinct ids from the visible-position list; for example, public A, B and own B, C
     * give the list A, B, C and a count of 3.
     */
    public Integer getPositionCountByUserId(Long userId) {
        List<DynamicObject> positionList = getPublicPositionByUserId(userId);
        if (positionList.isEmpty()) {
            LOG.warn("getPositionCountByUserId: userId={} positions is empty", userId);
            return 0;
        }
        Set<Long> positionIds = positionList.stream().map(position -> position.getLong("id")).collect(Collectors.toSet());
        return positionIds.size();
    }

    /**
     * The publicPosition config is a comma-separated list of position numbers, split without
     * trimming; a blank config or no matching positions yields an empty set.
     */
    public Set<Long> getPublicPositionIds() {
        PositionService positionService = new PositionService();
        String publicPosition = CommonUtils.getValueByConfigNum("publicPosition");
        Set<Long> positionIds = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(publicPosition)) {
            String[] numbers = publicPosition.split(",");
            DynamicObject[] positions = positionService.getPositionByNumber(Arrays.asList(numbers));
            if (HRArrayUtils.isNotEmpty(positions)) {
                positionIds = Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toSet());
            }
        }
        return positionIds;
    }

    /**
     * 获取 用户能见到的公共岗位+个人岗位
     */
    public List<DynamicObject> getPublicPositionByUserId(Long userId) {
        // Public positions come first and the user's own positions follow, so callers get a stable
        // order: configured public ones, then personal ones.
        List<DynamicObject> positionList = new ArrayList<>(10);
        PositionService positionService = new PositionService();
        String publicPosition = CommonUtils.getValueByConfigNum("publicPosition");
        Set<Long> existsPositionIds = new HashSet<>(16);
        if (HRStringUtils.isNotEmpty(publicPosition)) {
            String[] numbers = publicPosition.split(",");
            DynamicObject[] positions = positionService.getPositionByNumber(Arrays.asList(numbers));
            if (HRArrayUtils.isNotEmpty(positions)) {
                positionList.addAll(Arrays.asList(positions));
                existsPositionIds = Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toSet());
            }
        }
        DynamicObject[] positions = positionService.getPositionByUserId(userId);
        if (HRArrayUtils.isNotEmpty(positions)) {
            for (DynamicObject position : positions) {
                // Personal positions are dropped only when their id is already among the public
                // ones; duplicates inside the personal array itself are not filtered.
                if (!existsPositionIds.contains(position.getLong("id"))) {
                    positionList.add(position);
                }
            }
        }
        return positionList;
    }

    /**
     * Builds a markdown summary of the fields, which a null argument renders as "null".
     * PositionParseService.save returns the id, and the recru_aiposition row is then stored under
     * that same id, so both records share it.
     */
    public Map<String, Object> addPositionByTextPosition(String positionName, String salary, String workaddress, String anoposrequirement, String education, String positionDesc, String workexperience) {
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("recru_aiposition");
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject position = positionServiceHelper.generateEmptyDynamicObject();
        Map<String, Object> res = new HashMap<>(16);
        StringBuilder markdown = new StringBuilder();
        markdown.append("**工作地点：**").append(workaddress).append("\n");
        markdown.append("**薪酬范围：**").append(salary).append("\n");
        markdown.append("**学历要求：**").append(education).append("\n");
        markdown.append("**工作经验：**").append(workexperience).append("\n\n");
        markdown.append("**工作职责：**\n").append(positionDesc).append("\n\n");
        markdown.append("**任职要求：**\n").append(anoposrequirement);
        // The id must come from this save before the row below is assembled, because it is
        // assigned to the row's id field.
        long positionId = PositionParseService.save(positionName, markdown.toString());
        position.set("salary", salary);
        position.set("workaddress", workaddress);
        position.set("anoposrequirement", anoposrequirement);
        position.set("education", education);
        position.set("posrespon", positionDesc);
        position.set("publishstatus", "10");
        position.set("workexperience", workexperience);
        // The position number comes from System.nanoTime() rather than from any numbering rule.
        position.set("number", System.nanoTime());
        position.set("name", positionName);
        position.set("status", "A");
        position.set("enable", 1);
        position.set("creator", currUserId);
        position.set("createtime", date);
        position.set("modifier", currUserId);
        position.set("modifytime", date);
        position.set("id",positionId);
        // The row is saved in a single call after every field is set, and only the new id is
        // reported back.
        positionServiceHelper.saveOne(position);
        res.put("positionId", positionId);
        return res;
    }

    /**
     * Each map supplies only positionName and positionDesc. The status values match the
     * single-item method, but no id is assigned, no markdown is saved through
     * PositionParseService, and each row is saved on its own.
     */
    public void addPositionsByTextPosition(List<Map<String, Object>> positionText) {
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("recru_aiposition");
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (Map<String, Object> positionTextMap : positionText) {
            DynamicObject position = positionServiceHelper.generateEmptyDynamicObject();
            position.set("posrespon", positionTextMap.get("positionDesc"));
            position.set("publishstatus", "10");
            position.set("number", System.nanoTime());
            position.set("name", positionTextMap.get("positionName"));
            position.set("status", "A");
            position.set("enable", 1);
            position.set("creator", currUserId);
            position.set("createtime", date);
            position.set("modifier", currUserId);
            position.set("modifytime", date);
            positionServiceHelper.saveOne(position);
        }
    }

    public Map<String,Object> parsePositionFile(OpenApiFile file) {
        // Uses the fixed prompt number jdMarkdownPromptJson for the formatting stage.
        Map<String, Object> res = uploadFileAndParseByOcr(file, "jdMarkdownPromptJson");
        // A failed parse is returned unchanged, so the caller receives the errMsg and success flag
        // from uploadFileAndParseByOcr.
        if (res.get("success") == null || !(Boolean) res.get("success")) {
            return res;
        }
        if (res == null) {
            LOG.warn("parsePositionFile: res is null");
            return null;
        }
        // data holds a JSONObject on success; it is serialized and re-parsed into a plain map for
        // the key mapping below.
        String jsonString = res.get("data").toString();
        LOG.info("parsePositionFile: jsonString={}", jsonString);
        Map<String, Object> map = JSON.parseObject(jsonString, new TypeReference<Map<String, Object>>() {});
        Map<String,Object> data = new HashMap<>(16);
        // Model keys map onto form keys, with positionDesc renamed to posrespon; any key the model
        // omitted becomes "" rather than being absent.
        data.put("salary",map.getOrDefault("salary","")) ;
        data.put("workaddress", map.getOrDefault("workaddress", ""));
        data.put("anoposrequirement", map.getOrDefault("anoposrequirement", ""));
        data.put("education", map.getOrDefault("education", ""));
        data.put("posrespon", map.getOrDefault("positionDesc", ""));
        data.put("positionName", map.getOrDefault("positionName", ""));
        data.put("workexperience", map.getOrDefault("workexperience", ""));
        return data;
    }

    /**
     * Counts every recru_aiposition row whose creator is the current user, regardless of publish
     * status or enable flag.
     */
    public int getUploadPositionNumByUser(){
        HRBaseServiceHelper resumeServiceHelper = new HRBaseServiceHelper("recru_aiposition");
        long currUserId = RequestContext.get().getCurrUserId();
        int count = resumeServiceHelper.count("recru_aiposition",
                new QFilter[]{new QFilter("creator.id", "=",currUserId)});
        return count;
    }

}
