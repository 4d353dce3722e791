/*
 * Builds and sends one email from a single stored email template. sendMessage loads the template
 * and reads its subject and rich-text body. It then queries the template variables for the
 * template's push scene and notify method and maps each placeholder name to a parameter key.
 * parseEmailContent wraps the body in a fixed HTML page and uses HtmlTemplateParser to fill the
 * placeholders from the caller's parameter map. The subject and filled body are written back into
 * the passed MessageContentDO, a MessageInfo is built from it, and the message center's returned
 * id becomes the result.
 */
package kd.tsc.recru.business.infra.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tsc.recru.business.domain.message.MsgTemplateEntityService;

public class EmailMessageHandler implements CfgMessageHandler {
    private static final Log log = LogFactory.getLog(EmailMessageHandler.class);

    /**
     * Primary key of the email template loaded on every send; the field is static and not final,
     * so all instances share one value.
     */
    private static long EMAIL_TEMPLATE_ID=2229004888724207616L;

    @Override
    public Long sendMessage(MessageContentDO messageContentDO) {
        log.info("EmailMessageHandler#sendMessage start ");
        // 查询邮件模板
        MsgTemplateEntityService msgTemplateEntityService = new MsgTemplateEntityService();
        DynamicObject emailTemplate = msgTemplateEntityService.getEmailTemplate(EMAIL_TEMPLATE_ID);
        // Without a template there is nothing to render, so null is returned before the content
        // object is changed or the message center is called.
        if (emailTemplate==null) {
            log.error("EmailMessageHandler#sendMessage emailTemplate is null");
            return null;
        }
        //邮件标题
        String theme = emailTemplate.getString("emailtheme");
        //邮件内容模板
        String template = emailTemplate.getString("emailrichtextfd_tag");
        //推送场景
        long pushSceneId = emailTemplate.getLong("pushscene.id");
        //通知方式
        long notifyMethodId = emailTemplate.getLong("notifymethod.id");
        //查询消息模板变量
        DynamicObject[] msgTempVariables = msgTemplateEntityService.queryVariables(pushSceneId,notifyMethodId);
        Map<String, String> variablesMap = new HashMap<>(16);
        // Keys are variable names, the text inside braces in the body, and values are parameter
        // keys; with duplicate names the first wins, so toMap never throws. With no variables,
        // every placeholder is looked up in the parameters by its full braced text, such as "{x}".
        if (msgTempVariables != null && msgTempVariables.length > 0) {
            // 使用 流 将 模板变量key 和模板变量的值 保存到 map 中
            variablesMap = Arrays.stream(msgTempVariables).collect(Collectors.
                    toMap(p -> p.getString("name"), p -> p.getString("fieldname"), (v1, v2) -> v1));
        }
        log.info("EmailMessageHandler#sendMessage variablesMap is:{}", variablesMap);
        Map<String, Object> param = messageContentDO.getParam();
        // Subject and rendered body are set on the passed object before
        // constructMsgInfoGeneralField receives it, and they stay visible to the caller
        // afterwards.
        messageContentDO.setEmailTitle(theme);
        messageContentDO.setMessageContent(parseEmailContent(template, param, variablesMap));
        MessageInfo message = constructMsgInfoGeneralField(messageContentDO);
        message.setAttachment(messageContentDO.getMessageAttachment());
        // An empty channel number falls back to the platform email channel; any other value is
        // used as given.
        if (HRStringUtils.isEmpty(messageContentDO.getChannelNumber())) {
            message.setNotifyType(MessageChannels.EMAIL.getNumber());
        } else {
            message.setNotifyType(messageContentDO.getChannelNumber());
        }
        // Only one recipient is sent: the list under the "email" parameter holds just
        // getReceiverEmail().
        List<String> emails = new ArrayList<>();
        emails.add(messageContentDO.getReceiverEmail());

        Map<String, Object> map = new HashMap<>(16);
        map.put("email", emails);
        message.setParams(map);
        Long msgId = MessageCenterServiceHelper.sendMessage(message);
        log.info("EmailMessageHandler#sendMessage the email messageId is:{}", msgId.toString());
        return msgId;
    }

    /**
     * The wrapper text holds no curly braces, so only placeholders inside the stored fragment are
     * matched by the parser.
     */
    private String parseEmailContent(String template, Map<String, Object> param, Map<String, String> variablesMap) {
        String htmlTemplate = "<!DOCTYPE html>\n" +
                "<html lang=\"zh\">\n" +
                "<head>\n" +
                "  <meta charset=\"UTF-8\">\n" +
                "  <title>AI面试邀请</title>\n" +
                "</head>\n" +
                "<body style=\"font-family: 'Arial', sans-serif; color: #333; line-height: 1.6; background-color: #f8f9fb; padding: 20px;\">\n" +
                "  <div style=\"max-width: 700px; margin: auto; background: #ffffff; padding: 30px; border-radius: 10px; box-shadow: 0 2px 8px rgba(0, 0, 0, 0.05);\">\n" +
                template +
                "  </div>\n" +
                "</body>\n" +
                "</html>\n";
        HtmlTemplateParser  htmlTemplateParser = new HtmlTemplateParser();
        String result = htmlTemplateParser.parseTemplate(htmlTemplate, variablesMap, param);
        return result;
    }



}
