/** Stand-in for the platform's kd.bos.servicehelper.workflow.MessageCenterServiceHelper: keeps each message sent, prints it as a "message" event and returns its new id. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.id.ID;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import stub.Events;

public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = Collections.synchronizedList(new ArrayList<>());

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        long id = ID.genLongId();
        message.setId(id);
        SENT.add(message);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", id);
        data.put("notifyType", message.getNotifyType());
        data.put("type", message.getType());
        data.put("senderId", message.getSenderId());
        data.put("title", text(message.getMessageTitle()));
        data.put("content", message.getContent() != null ? message.getContent() : text(message.getMessageContent()));
        data.put("tag", text(message.getMessageTag()));
        data.put("params", message.getParams());
        Events.emit("message", data);
        return id;
    }

    /** Stand-in support: the messages sent so far, oldest first. */
    public static List<MessageInfo> sentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    private static String text(ILocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }
}
