/*
 * Hands each channel map in a list to the prompt-mapping service registered for its "channelType"
 * code, and that service fills in the map's field mapping for a chat session. Services sit in a
 * static map keyed by channel-type code. Entries missing "modelNumber" or "channelType", or whose
 * type has no registered service, are skipped without stopping the rest of the list.
 */
package kd.tsc.recru.business.domain.channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tsc.recru.common.enums.channel.ChannelTypeEnum;

public class ChannelPromptMappingContext {

    private static final Log LOG = LogFactory.getLog(ChannelPromptMappingContext.class);
    /**
     * Filled once in the static block and only read afterwards, since the map is private and never
     * written elsewhere.
     */
    private static final Map<String,ChannelPromptMappingService> PROMPT_MAPPING_SERVICE_MAP = new HashMap<>();
    static {
        PROMPT_MAPPING_SERVICE_MAP.put(ChannelTypeEnum.ZHILIAN.getCode(), new ZhiLianService());
        PROMPT_MAPPING_SERVICE_MAP.put(ChannelTypeEnum.LIEPIN.getCode(), new LiePinService());
    }
    private static ChannelPromptMappingService getChannelPromptMappingService(String channel){
        return PROMPT_MAPPING_SERVICE_MAP.get(channel);
    }
    public static void setFieldMapping(String sessionId, List<Map<String, Object>> channelMapList){
        // Each service writes its result back into the same channel map, so the caller's list is
        // changed in place.
        channelMapList.forEach(channel -> {
            Object modelNumber = channel.get("modelNumber");
            if (null==modelNumber){
                return;
            }
            Object channelType = channel.get("channelType");
            if (null==channelType){
                return;
            }
            ChannelPromptMappingService channelPromptMappingService = getChannelPromptMappingService(channelType.toString());
            if (null==channelPromptMappingService){
                LOG.warn("channel："+modelNumber+"can not get service");
                return;
            }
            channelPromptMappingService.setFieldMapping(sessionId,channel);
        });
    }
}
