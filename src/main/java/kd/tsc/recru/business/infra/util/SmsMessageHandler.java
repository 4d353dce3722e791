/*
 * Sends a message-center SMS for a MessageContentDO. It fills a resource template through
 * parseContent, records the text and the "shortMsg" channel on the content object, and builds a
 * MessageInfo with a localized title and the single receiver phone. It hands that MessageInfo to
 * MessageCenterServiceHelper and returns the message id. MessageContext registers it under the key
 * "sms".
 */
package kd.tsc.recru.business.infra.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class SmsMessageHandler implements CfgMessageHandler{
    private static final Log log = LogFactory.getLog(SmsMessageHandler.class);
    @Override
    public Long sendMessage(MessageContentDO messageContentDO) {
        log.info("SmsMessageHandler#sendMessage start ");
        Map<String, Object> param = messageContentDO.getParam();
        // The template's placeholders are {candidateName}, {positionName}, {interviewUrl},
        // {password} and {deadLine}; their values are taken from the param map.
        String content = parseContent(getSmsTemplate(), param);
        messageContentDO.setMessageContent(content);
        messageContentDO.setChannelType("shortMsg");
        MessageInfo message = constructMsgInfoGeneralField(messageContentDO);
        message.setEntityNumber("boType");
        message.setType("message");

        ILocaleString title = new LocaleString();
        title.setLocaleValue(ResManager.loadKDString("星桥智能面试","SmsMessageHandler_0","tsc-recru-business"));
        message.setMessageTitle(title);
        message.setContent(messageContentDO.getMessageContent());
        message.setNotifyType(MessageChannels.SMS.getNumber());
        // The notify type is set from the SMS channel number so that the message center delivers
        // the message as a text message.
        message.setNotify(true);

        // The recipient list holds only the receiver phone, under the "phone" params key; an empty
        // phone set by MessageContext is still added.
        List<String> phones = new ArrayList<>(10);
        phones.add(messageContentDO.getReceiverPhone());
        Map<String,Object> map = new HashMap<>(16);
        map.put("phone",phones);
        message.setParams(map);
        Long msgId = MessageCenterServiceHelper.sendMessage(message);
        log.info("the SMS messageId is:{}",msgId.toString());
        return msgId;
    }
    /**
     * The text is loaded through ResManager, so localized resources can replace it; the
     * brace-wrapped names are filled in by parseContent.
     */
    private String getSmsTemplate(){
        return ResManager.loadKDString("亲爱的{candidateName}，您好！我是示远科技的业务招聘官，经过初步的简历筛选，发现您与我司所招聘的{positionName}岗位匹配度很高，因此我们诚挚地邀请您参加线上AI面试。\n" +
                "面试链接：{interviewUrl}\n" +
                "登录账号：您的手机号\n" +
                "初始密码：{password}\n" +
                "面试截止时间：{deadLine}\n" +
                "面试时间约40分钟，请提前预留至少1小时完成面试，并确保网络良好及准备好摄像头和麦克风。期待您的精彩表现！","SmsMessageHandler_1","tsc-recru-business");
    }
}
