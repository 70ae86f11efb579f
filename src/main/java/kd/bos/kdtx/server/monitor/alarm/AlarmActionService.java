package kd.bos.kdtx.server.monitor.alarm;

/**
* @Description 告警消息渠道接口
*/
public interface AlarmActionService {
    /**
     * @param alarmTitle 消息标题
     * @param alarmContext 消息内容
     * @return 是否发送成功
     */
    boolean doAlarm(String alarmTitle,String alarmContext);
}
