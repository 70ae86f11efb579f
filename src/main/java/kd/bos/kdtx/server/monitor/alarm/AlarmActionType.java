/*
 * Two alarm delivery types, each carrying a short code string, sms or email.
 */
package kd.bos.kdtx.server.monitor.alarm;

/**
* @Description 告警提示方式
*/
public enum AlarmActionType {

    sendSms("sms"),
    sendEmail("email");

    private String code;

    AlarmActionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
