/*
 * Lists eight notification channels, each pairing a localizable display name with a channel
 * number. getName resolves the name through MultiLangEnumBridge, and getNumber returns the code.
 * AlarmUtils puts MCCENTER's number, mcenter, first in the notify type string of each alarm it
 * builds.
 */
package kd.bos.kdtx.server.monitor.alarm;

public enum AlarmMessageChannels {

    WELINK(new MultiLangEnumBridge("WeLink", "AlarmMessageChannels_0","bos-kdtx-server"),"welink"),

    DINGDING(new MultiLangEnumBridge("钉钉","AlarmMessageChannels_1","bos-kdtx-server"),"dingding"),

    WEIXINQY(new MultiLangEnumBridge("企业微信","AlarmMessageChannels_2","bos-kdtx-server"),"weixinqy"),

    SMS(new MultiLangEnumBridge("短信","AlarmMessageChannels_3","bos-kdtx-server"),"sms"),

    EMAIL(new MultiLangEnumBridge("邮件","AlarmMessageChannels_4","bos-kdtx-server"),"email"),

    YUNZHIJIA(new MultiLangEnumBridge("云之家","AlarmMessageChannels_5","bos-kdtx-server"),"yunzhijia"),

    YUNZHIJIAECO(new MultiLangEnumBridge("生态云之家","AlarmMessageChannels_6","bos-kdtx-server"),"yunzhijiaeco"),

    MCCENTER(new MultiLangEnumBridge("消息中心","AlarmMessageChannels_7","bos-kdtx-server"),"mcenter");

    private MultiLangEnumBridge bridge;
    /**
     * Channel codes are the values joined, comma separated, into AlarmMessageInfo's notify type.
     */
    private String number;

    AlarmMessageChannels(MultiLangEnumBridge bridge, String number) {
        this.bridge= bridge;
        this.number=number;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    public String getNumber(){
        return number;
    }
}
