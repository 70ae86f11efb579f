/* Stand-in for the host platform's message center: logs and keeps each message it is given. */
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        LogFactory.getLog(MessageCenterServiceHelper.class).info("message [{}] to {} by {}: {}",
                message.getMessageTitle(), message.getUserIds(), message.getNotifyType(), message.getMessageContent());
        return (long) SENT.size();
    }

    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
