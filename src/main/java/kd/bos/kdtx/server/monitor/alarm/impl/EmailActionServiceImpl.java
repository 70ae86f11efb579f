/*
 * Implements the alarm action interface for the email channel; doAlarm accepts recipients and a
 * message and returns false.
 */
package kd.bos.kdtx.server.monitor.alarm.impl;

import kd.bos.kdtx.server.monitor.alarm.AlarmActionService;

/**
 * 邮件告警通知实现
 * 
 */
public class EmailActionServiceImpl implements AlarmActionService{

    @Override
    public boolean doAlarm(String phones, String message) {
        return false;
    }
}
