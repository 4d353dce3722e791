/*
 * Serializable carrier for one outgoing message. It holds the channel choice, text and email
 * title, recipients by phone, email, two email lists or user id, routing parameters, tracking data
 * and an attachment. It consists only of getters and setters with no validation or defaults, so
 * every field starts as null until set. toString prints every field except param.
 */
package kd.tsc.recru.business.infra.util;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.message.api.MessageChannels;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.tsc.recru.common.dto.MsgTrackDTO;

public class MessageContentDO implements Serializable {

    /**
     * Fixes the serialized form's identity. Keep it unchanged while stored or transmitted
     * instances must still deserialize.
     */
    private static final long serialVersionUID = -815803901687076355L;

    private String boType;
    /**
     * 消息中心通道
     */
    private MessageChannels messageChannel;
    /**
     * 群组类型
     */
    private String channelType;
    /**
     * 群组账号
     */
    private String channelNumber;
    /**
     * 消息内容
     */
    private String messageContent;
    /**
     * email Title
     */
    private String emailTitle;
    /**
     * 手机号
     */
    private String receiverPhone;
    /**
     * 邮箱地址
     */
    private String receiverEmail;

    private List<String> emailCrList;

    private List<String> emailSrList;
    /**
     * 用户id
     */
    private Long userId;
    /**
     * 消息路由参数
     */
    private Map<String,Object> param;
    /**
     * 消息跟踪参数
     */
    private MsgTrackDTO msgTrackDTO;
    /**
     * 消息附件
     */
    private MessageAttachment messageAttachment;

    public MsgTrackDTO getMsgTrackDTO() {
        return msgTrackDTO;
    }

    /**
     * Stores the reference as given. The setters here never copy or check their arguments.
     */
    public void setMsgTrackDTO(MsgTrackDTO msgTrackDTO) {
        this.msgTrackDTO = msgTrackDTO;
    }

    public MessageAttachment getMessageAttachment() {
        return messageAttachment;
    }

    public void setMessageAttachment(MessageAttachment messageAttachment) {
        this.messageAttachment = messageAttachment;
    }

    public MessageChannels getMessageChannel() {
        return messageChannel;
    }

    public void setMessageChannel(MessageChannels messageChannel) {
        this.messageChannel = messageChannel;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    public void setChannelNumber(String channelNumber) {
        this.channelNumber = channelNumber;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public String getReceiverPhone() {
        return receiverPhone;
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone;
    }

    public String getReceiverEmail() {
        return receiverEmail;
    }

    public void setReceiverEmail(String receiverEmail) {
        this.receiverEmail = receiverEmail;
    }

    /**
     * userId is a boxed Long, so it may be null when the message is addressed by phone, email or
     * channel instead.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEmailTitle() {
        return emailTitle;
    }

    public void setEmailTitle(String emailTitle) {
        this.emailTitle = emailTitle;
    }


    public String getBoType() {
        return boType;
    }

    public void setBoType(String boType) {
        this.boType = boType;
    }

    public List<String> getEmailCrList() {
        return emailCrList;
    }

    /**
     * Lists are stored by reference, so later changes made by the caller to the same list are
     * visible through this object.
     */
    public void setEmailCrList(List<String> emailCrList) {
        this.emailCrList = emailCrList;
    }

    public List<String> getEmailSrList() {
        return emailSrList;
    }

    public void setEmailSrList(List<String> emailSrList) {
        this.emailSrList = emailSrList;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    /**
     * The map keeps Object values. Java serialization of this object succeeds only if every value
     * placed in it is itself serializable.
     */
    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    @Override
    public String toString() {
        // String fields are printed inside single quotes, except channelNumber and channelType,
        // which are printed bare. param is not part of the output.
        return "MessageContentDO{" +
                "boType='" + boType + '\'' +
                ", channelNumber=" + channelNumber +
                ", channelType=" + channelType +
                ", messageChannel=" + messageChannel +
                ", messageContent='" + messageContent + '\'' +
                ", emailTitle='" + emailTitle + '\'' +
                ", receiverPhone='" + receiverPhone + '\'' +
                ", receiverEmail='" + receiverEmail + '\'' +
                ", emailCrList=" + emailCrList +
                ", emailSrList=" + emailSrList +
                ", userId=" + userId +
                ", msgTrackDTO=" + msgTrackDTO +
                ", messageAttachment=" + messageAttachment +
                '}';
    }
}
