/*
 * Builds the assistant's channel recommendation reply by filtering the current user's configured
 * channels by recruit type and flagging channels that already hold a position with the same name.
 * getChannel maps the recruit-type labels to codes, loads the user's channels and resolves the
 * position name from the session. It then calls constructChannel once per channel, and each call
 * may append one map to a shared result list. The list is sorted by channelIndex and returned as a
 * text message followed by a channel-card message. publishSuccessChannel only forwards to the
 * publish service.
 */
package kd.tsc.recru.business.application.channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.tsc.recru.business.domain.channel.ChannelService;
import kd.tsc.recru.business.domain.position.PositionPublishService;
import kd.tsc.recru.business.domain.position.PositionService;
import kd.tsc.recru.business.infra.util.ChannelConfigUtil;
import kd.tsc.recru.business.infra.util.HRStringUtils;

public class ChannelApp {

    public static void publishSuccessChannel(String channelId, String session, String publishChannelPositionId) {
        PositionPublishService.publishSuccessChannel(channelId, session, publishChannelPositionId);
    }

    public static List<Map<String, Object>> getChannel(String recruitType, String session) {
        // A blank recruit type, like an empty channel configuration below, returns an empty list
        // rather than the two-message reply.
        if (HRStringUtils.isBlank(recruitType)) {
            return new ArrayList<>();
        }
        long userId = RequestContext.get().getCurrUserId();

        String inner = ChannelConfigUtil.getInstance().getInner();
        String ext = ChannelConfigUtil.getInstance().getExt();
        // Labels are split on the enumeration comma "、". A label equal to the configured inner or
        // external name becomes "1" or "2", and any other label passes through unchanged, e.g.
        // inner-label、X becomes ["1","X"].
        String[] recruitTypeArray = recruitType.split("、");
        List<String> recruitTypList = Arrays.stream(recruitTypeArray)
                .filter(HRStringUtils::isNotEmpty)
                .map(type -> {
                    if (inner.equals(type)) {
                        return "1";
                    } else if (ext.equals(type)) {
                        return "2";
                    }
                    return type;
                })
                .collect(java.util.stream.Collectors.toList());


        new ChannelService();
        DynamicObject[] dynamicObjects = ChannelService.getUserChannelConfig(userId);
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }

        // A missing or unnamed position gives an empty name, which is still passed on to the
        // same-name check.
        DynamicObject position = PositionService.getBySession(session);
        String positionName;
        if ((null == position) || null == position.getLocaleString("name")) {
            positionName = "";
        } else {
            positionName = position.getLocaleString("name").getLocaleValue();
        }

        List<Map<String, Object>> resultList = new ArrayList<>();
        String tips = ResManager.loadKDString("同名招聘任务仍在进行，广告曾发布到该渠道，请结束原有任务，再选择在此发布",
                "AiRecruitChannelService_0",
                "tsc-recru-business",
                new Object[0]);
        Arrays.stream(dynamicObjects).forEach(channel -> constructChannel(channel, positionName, tips, recruitTypList, resultList));
        // channelIndex is compared as a string, so the order is lexicographic, e.g. "10" sorts
        // before "9".
        resultList.sort(Comparator.comparing(map -> (String) map.get("channelIndex")));

        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> firstMap = new HashMap<>();
        firstMap.put("type", "text");
        firstMap.put("content", ResManager.loadKDString("以下是根据职位特点推荐的广告发布与简历获取渠道",
                "AiRecruitChannelService_1",
                "tsc-recru-business",
                new Object[0]));
        result.add(firstMap);

        Map<String, Object> secondMap = new HashMap<>();
        secondMap.put("content", resultList);
        secondMap.put("globalDisabled", false);
        // The card starts with nothing selected in "values" and is not globally disabled.
        secondMap.put("values", new ArrayList<>());
        secondMap.put("type", "channel-card");
        result.add(secondMap);

        return result;
    }


    /**
     * Nothing is added when scene, utility or the localized name is missing, or when the channel's
     * scenes share no code with the requested recruit types.
     */
    private static void constructChannel(DynamicObject channel, String positionName, String tips, List<String> recruitTypList, List<Map<String, Object>> resultList) {
        String scene = channel.getString("scene");
        if (HRStringUtils.isBlank(scene)) {
            return;
        }
        String utility = channel.getString("utility");
        if (HRStringUtils.isBlank(utility)) {
            return;
        }
        ILocaleString channelNameLocal = channel.getLocaleString("name");
        if (null == channelNameLocal) {
            return;
        }

        // scene is a comma-separated list of recruit-type codes, e.g. scene "1,3" matches types
        // ["1"], so that channel is kept.
        String[] sceneArray = scene.split(",");
        List<String> sceneList = Arrays.stream(sceneArray)
                .filter(HRStringUtils::isNotBlank)
                .collect(Collectors.toList());

        List<String> intersection = recruitTypList.stream().filter(sceneList::contains).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(intersection)) {
            return;
        }

        Map<String, Object> map = new HashMap<>();
        String channelId = channel.getString("id");
        String channelName = channelNameLocal.getLocaleValue();
        String channelNumber = channel.getString("number");
        String channelUrl = channel.getString("url");
        String channelType = channel.getString("channeltype");
        String channelIndex = channel.getString("index");
        String channelDownloadCount = channel.getString("downloadcount");
        map.put("channelId", channelId);
        map.put("channelName", channelName);
        map.put("channelNumber", channelNumber);
        map.put("channelUrl", channelUrl);
        map.put("channelType", channelType);
        map.put("channelIndex", channelIndex);
        map.put("channelDownloadCount", channelDownloadCount);
        List<Map<String, Object>> utilityList = new ArrayList<>();
        // The lambda below cannot assign a local boolean, so it records the same-name result
        // through this holder.
        AtomicBoolean ifTip = new AtomicBoolean(false);
        Arrays.stream(utility.split(","))
                .filter(HRStringUtils::isNotBlank)
                .forEach(utilityKey -> {
                    // Each utility key becomes a check item with value "1" that starts selected.
                    String utilityName = ChannelConfigUtil.getInstance().getByKey(utilityKey);
                    Map<String, Object> utilityMap = new HashMap<>();
                    utilityMap.put("checkItemId", utilityKey);
                    utilityMap.put("checkItemName", utilityName);
                    utilityMap.put("checkItemValue", "1");
                    // B 类渠道的功能项置为禁用
                    if ("B".equals(channelType)) {
                        utilityMap.put("disable", true);
                    }
                    utilityMap.put("selected", true);
                    // 该渠道已有同名职位时禁用并提示
                    if ("A".equals(utilityKey)) {
                        // Only key "A" runs the same-name lookup by position name and channel id.
                        // A match disables and deselects the item and makes the channel carry the
                        // tips text.
                        boolean isExist = PositionPublishService.isExitCurrentChannelSameNamePosition(positionName, channel.getLong("id"));
                        ifTip.set(isExist);
                        utilityMap.put("disable", isExist || "B".equals(channelType));
                        utilityMap.put("selected", !isExist);
                    }
                    utilityList.add(utilityMap);

                });
        map.put("checkItem", utilityList);
        // tips are attached only when the "A" item found an existing same-name position on this
        // channel.
        if (ifTip.get()) {
            map.put("tips", tips);
        }
        resultList.add(map);
    }

}
