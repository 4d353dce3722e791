/*
 * Sends candidate notifications from a parameter map. It copies the phone, the email and the whole
 * map into a MessageContentDO, looks up a CfgMessageHandler in a static map keyed by type, and
 * sends an email through that handler. When an email is present and a "cellphone" value passes the
 * mainland mobile pattern, it also sends a templated SMS through SmsService. The handlers are
 * created once in the static block and shared by every call.
 */
package kd.tsc.recru.business.infra.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;

/**
 * 消息发送Helper
 */
public class MessageContext {
    private static final Log log = LogFactory.getLog(MessageContext.class);
    /**
     * The keys are the strings returned by getEmailType and getSmsType; a type with no entry gives
     * null from getMessageHandler.
     */
    private static final Map<String, CfgMessageHandler> strageMap = new HashMap<>();
    /**
     * Eleven digits that start with 1 and have 3–9 as the second digit: "13812345678" matches,
     * "12812345678" does not.
     */
    private static final String CHINA_PHONE_PATTERN = "^1[3-9]\\d{9}$";
    private static final Pattern PHONE_PATTERN = Pattern.compile(CHINA_PHONE_PATTERN);
    static {
        strageMap.put("email", new EmailMessageHandler());
        strageMap.put("sms",new SmsMessageHandler());
    }
    private static CfgMessageHandler getMessageHandler(String type) {
        return MessageContext.strageMap.get(type);
    }
    public static void sendMessage(Map<String,Object> param) {
        log.info("MessageContext#sendMessage start  ");
        // Missing values become "", so the later isNotEmpty checks, not null checks, decide which
        // channels run.
        String phone = param.get("phone") == null?"":param.get("phone").toString();// 手机号码
        String cellphone = param.get("cellphone") == null?"":param.get("cellphone").toString();// 手机号码
        String email = param.get("email") == null?"":param.get("email").toString();
        MessageContentDO messageContentDO = new MessageContentDO();
        messageContentDO.setReceiverPhone(phone);
        messageContentDO.setReceiverEmail(email);
        messageContentDO.setParam(param);
        // Both the email branch and the SMS branch sit inside this check, so a map that has a
        // cellphone but no email sends nothing.
        if (HRStringUtils.isNotEmpty(email)) {
            // 发送邮件
            log.info("MessageContext#sendMessage start  send email ");
            // getEmailType also sets the EMAIL channel on the content object before the handler
            // reads it, so it has to run before sendMessage.
            final CfgMessageHandler messageHandler = getMessageHandler(getEmailType(messageContentDO));
            messageHandler.sendMessage(messageContentDO);
            // 发送短信
            if (HRStringUtils.isNotEmpty(cellphone)) {
                log.info("MessageContext#sendMessage start  send sms ");
                boolean validPhoneNumber = isValidPhoneNumber(cellphone);
                if (validPhoneNumber) {
                    SmsService smsService = new SmsService();
                    // The SMS goes straight to SmsService and not through the "sms" handler; the
                    // "candidatename", "companyname" and "positionname" keys must be present, or
                    // toString throws.
                    smsService.sendSmsCode(cellphone,param.get("candidatename").toString(),
                            param.get("companyname").toString(),param.get("positionname").toString());
                }
            }
        }
    }
    private static String getEmailType(MessageContentDO messageContentDO) {
        messageContentDO.setMessageChannel(MessageChannels.EMAIL);
        final String type = "email";
        return type;
    }
    private static String getSmsType(MessageContentDO messageContentDO) {
        messageContentDO.setMessageChannel(MessageChannels.SMS);
        final String type = "sms";
        return type;
    }
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return false;
        }

        // 移除可能存在的空格和中横线
        String cleanedNumber = phoneNumber.replaceAll("[\\s-]+", "");

        return PHONE_PATTERN.matcher(cleanedNumber).matches();
    }
}
