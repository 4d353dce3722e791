/*
 * Records where a position has been published, one recru_ai_jobposting row per position and
 * channel, and reads those records back. publishSuccessChannel stores an external channel's job id
 * for the position found by session. positionInnerRecruitPublish first creates the job through
 * PublishJdService and stores that id the same way. isExitCurrentChannelSameNamePosition and
 * getPublishInfoByAiPosition only read enabled rows with status "C", which is what both writers
 * produce. handleInternalRecruitmentJdByModelAndJd stands apart: it sends a job description to the
 * "experience_jd" prompt and parses the model's JSON reply.
 */
package kd.tsc.recru.business.domain.position;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tsc.recru.business.infra.aiplatform.AIPromptService;
import kd.tsc.recru.business.infra.util.HRBaseServiceHelper;
import kd.tsc.recru.business.infra.util.HRStringUtils;
import kd.tsc.recru.business.infra.util.LLMJsonUtils;

public class PositionPublishService {
    private static final Log log = LogFactory.getLog(PositionPublishService.class);
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("recru_ai_jobposting");

    /**
     * 职位发布
     */
    public static void publishSuccessChannel(String channelId, String session, String publishChannelPositionId) {
        // A blank channel id or session is only logged, so the caller gets no error and no row is
        // written.
        if (HRStringUtils.isBlank(channelId) || HRStringUtils.isBlank(session)) {
            log.info("AiRecruitPublishService#publishSuccessChannel error by  session is null or channelId is null " +
                    ",session {},channelId {}", session, channelId);
            return;
        }

        // The position is found by conversation session; when none is found, nothing is written.
        DynamicObject position = PositionService.getBySession(session);
        if (null == position) {
            log.info("AiRecruitPublishService#publishSuccessChannel error by AiRecruitPositionServiceHelper.getBySession" +
                    " is null ,session {}", session);
            return;
        }
        Date now = new Date();

        //添加到职位与渠道中间表中
        long aiPositionId = position.getLong("id");

        DynamicObject dynamicObject = HELPER.generateEmptyDynamicObject();
        dynamicObject.set("number", System.nanoTime());
        // The channel id string becomes the row name and is also parsed to a long for channelid; a
        // non-numeric value throws NumberFormatException before anything is saved.
        dynamicObject.set("name", channelId);
        dynamicObject.set("positionid", aiPositionId);
        dynamicObject.set("channelid", Long.parseLong(channelId));
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", "1");
        dynamicObject.set("channeljobid", publishChannelPositionId);
        // Creator and modifier are set to the fixed value 1L, not read from the request context.
        dynamicObject.set("creator", 1L);
        dynamicObject.set("modifier", 1L);
        dynamicObject.set("createtime", now);
        dynamicObject.set("modifytime", now);

        HELPER.save(new DynamicObject[]{dynamicObject});

    }

    /**
     * 判断当前渠道是否存在相同名称职位
     */
    public static boolean isExitCurrentChannelSameNamePosition(String positionName, long channelId) {
        QFilter qFilter = new QFilter("channelid", QCP.equals, channelId);
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        qFilter.and(new QFilter("status", QCP.equals, "C"));
        // Loads only the linked position's name, through the positionid.name path.
        DynamicObject[] dynamicObjects = HELPER.query("positionid.name", qFilter.toArray());
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return false;
        }
        // Rows whose linked name is null are skipped, and the localized value of each remaining
        // name is compared with positionName; no rows at all gives false.
        return Arrays.stream(dynamicObjects)
                .filter(dynamicObject -> dynamicObject.getLocaleString("positionid.name") != null)
                .anyMatch(dynamicObject -> HRStringUtils.equals(dynamicObject.getLocaleString("positionid.name").getLocaleValue(), positionName));
    }

    /**
     * 内部招聘渠道 发布
     */
    public static void positionInnerRecruitPublish(DynamicObject innerChannel, DynamicObject aiPosition) {
        log.info("Starting position publish process...");
        Date now = new Date();
        DynamicObject publish = HELPER.generateEmptyDynamicObject();
        publish.set("number", System.nanoTime());
        // A channel without a name gives an empty row name instead of failing.
        publish.set("name", innerChannel.getLocaleString("name") == null ? "" : innerChannel.getLocaleString("name").getLocaleValue());
        publish.set("positionid", aiPosition.getLong("id"));
        publish.set("channelid", innerChannel.getLong("id"));
        publish.set("status", "C");
        // 内部招聘渠道自己发布岗位就生成岗位，然后自动发布，拼装一个id
        long positionId = PublishJdService.getInstance().publishJd(aiPosition);
        // 这是岗位id
        publish.set("channeljobid", String.valueOf(positionId));
        publish.set("creator", 1L);
        publish.set("modifier", 1L);
        publish.set("createtime", now);
        publish.set("modifytime", now);
        publish.set("enable", "1");
        // 保存本地
        HELPER.save(new DynamicObject[]{publish});
        log.info("AiRecruitPublishService#positionPublish end");
    }

    /**
     * 根据智能职位信息获取
     */
    public static DynamicObject[] getPublishInfoByAiPosition(DynamicObject aiPosition) {
        // Null input returns null rather than an empty array.
        if (null == aiPosition) {
            return null;
        }
        QFilter qFilter = new QFilter("positionid", QCP.equals, aiPosition.getLong("id"));
        qFilter.and(new QFilter("enable", QCP.equals, "1")).and(new QFilter("status", QCP.equals, "C"));
        return HELPER.query("channeljobid,channelid", qFilter.toArray());
    }

    /**
     * 解析模型职位详情 提取工作范围和岗位要求
     */
    public static JSONObject handleInternalRecruitmentJdByModelAndJd(String jd) {
        long experiencePromptId = AIPromptService.getPromptId("experience_jd");
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("var002", jd);
        Map<String, Object> resultMap = AIPromptService.dealSyncGPTResult2(experiencePromptId, null, paramMap);
        // When the map is not empty it must hold "success" as a Boolean, since the cast and
        // unboxing need it. An empty map or a false success ends with null.
        if (resultMap.isEmpty() || !(Boolean) resultMap.get("success")) {
            log.warn("handleInternalRecruitmentJdByModelOrDb dealSyncGPTResult2 is empty {}", JSONObject.toJSONString(resultMap));
            return null;
        }
        Object dataObj = resultMap.get("data");
        if (null == dataObj) {
            log.warn("handleInternalRecruitmentJdByModelOrDb dataObj is null {}", JSONObject.toJSONString(resultMap));
            return null;
        }
        // The data value is turned into text with toString and parsed by LLMJsonUtils, so callers
        // get either the parsed object or the null from the checks above.
        String dataJson = dataObj.toString();
        return LLMJsonUtils.parseJson(dataJson);
    }
}
