/*
 * Carries one alarm, warning or notice from AlarmUtils to the message sender. It holds the type,
 * the localized title and content, the recipient user ids, the entity number, the tag, a
 * comma-separated channel list and the transaction id. AlarmUtils.buildMessage fills it and
 * checkLimit may replace its user list. doSend then copies each field onto the message center's
 * own message object.
 */
package kd.bos.kdtx.server.monitor.alarm;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

public class AlarmMessageInfo implements Serializable {

    private static final long serialVersionUID = 8144716639966459856L;
    /**
     * Holds TYPE_ALARM, TYPE_WARNING or TYPE_MESSAGE when built by AlarmUtils.
     */
    private String alarmType;

    private ILocaleString messageTitle;

    private ILocaleString messageContent;

    private String entityNumber;

    /**
     * Replaced by a filtered list when per-user send limits apply.
     */
    private List<Long> userIds;

    private String tag;

    /**
     * Comma-separated channel numbers, starting with mcenter when built by AlarmUtils, for example
     * mcenter,sms.
     */
    private String notifyType;

    private String xid;

    public static final String TYPE_ALARM    = "alarm";
    public static final String TYPE_WARNING  = "warning";
    public static final String TYPE_MESSAGE  = "message";

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }
}
