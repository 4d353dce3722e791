/** Stand-in for the platform's kd.bos.workflow.engine.msg.info.MessageAttachment: a message's attachments (only carried, never read here). */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageAttachment implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<String> attachmentNames = new ArrayList<>();

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }
}
