/*
 * Declares a message sender and gives its implementations two shared helpers.
 * constructMsgInfoGeneralField builds the common MessageInfo fields from a MessageContentDO, and
 * parseContent fills placeholders in a message template. An implementation's sendMessage can build
 * its message with the first and its text with the second.
 */
package kd.tsc.recru.business.infra.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public interface CfgMessageHandler{

    /**
     * 发送消息
     */
    Long sendMessage(MessageContentDO param);

    /**
     * 通用messageInfo构建方法
     */
    default MessageInfo constructMsgInfoGeneralField(MessageContentDO messageContentDO){
        // The title is taken from the DO's email title. The tag, type "message" and scene
        // "success" are the same for every message.
        MessageInfo message = new MessageInfo();
        // 标题
        ILocaleString title = new LocaleString();
        title.setLocaleValue(messageContentDO.getEmailTitle());
        // 消息内容
        ILocaleString content = new LocaleString();
        content.setLocaleValue(messageContentDO.getMessageContent());
        // 消息标签
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(
            ResManager.loadKDString("紧急", "EmailMessageHandler_0", "tsc-recru-business"));

        message.setMessageTitle(title);
        message.setMessageContent(content);
        message.setMessageTag(tag);
        // The sender is the user of the current request, so a RequestContext must be available
        // when this runs.
        message.setSenderId(RequestContext.get().getCurrUserId());
        // 通知类型为：消息
        message.setType("message");
        message.setAttachment(messageContentDO.getMessageAttachment());
        // 消息类型：成功类消息
        message.setTplScene("success");
        return message;
    }



    /**
     * Replaces each braced placeholder with the matching param value; a missing or null value
     * becomes empty text, and param itself must be non-null. String.replace changes every
     * occurrence. Example: template "Dear {candidateName}, {positionName}" with only candidateName
     * "Li" gives "Dear Li, ".
     */
    default String parseContent(String template, Map<String, Object> param){
        String candidateName = param.get("candidateName") == null ? "" : param.get("candidateName").toString();
        String positionName = param.get("positionName") == null ? "" : param.get("positionName").toString();
        String interviewUrl = param.get("interviewUrl") == null ? "" : param.get("interviewUrl").toString();
        String deadLine = param.get("deadLine") == null ? "" : param.get("deadLine").toString();
        String posrespon = param.get("posrespon") == null ? "" : param.get("posrespon").toString();
        String anoposRequirement = param.get("anoposRequirement") == null ? "" : param.get("anoposRequirement").toString();
        String password = param.get("password") == null ? "" : param.get("password").toString();
        // {companyName} is never read from param; it is always the localized resource text.
        String companyName =
            ResManager.loadKDString("示例企业", "CfgMessageHandler_0", "tsc_tisrm_business");
        return template//
            .replace("{candidateName}", candidateName)//
            .replace("{companyName}", companyName)//
            .replace("{positionName}", positionName)//
            .replace("{interviewUrl}", interviewUrl)//
            .replace("{deadLine}", deadLine)//
            .replace("{posrespon}", posrespon)//
            .replace("{anoposRequirement}", anoposRequirement)
            .replace("{password}",password);
    }
}
