/*
 * Supplies a shared AlarmActionService chosen by the system property tcc.alarm.actiontype, which
 * defaults to sms. The static block builds the first instance. getAlarmService re-reads the
 * property on each call and rebuilds only when the value differs from the type last built.
 */
package kd.bos.kdtx.server.monitor.alarm;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.server.monitor.alarm.impl.EmailActionServiceImpl;
import kd.bos.kdtx.server.monitor.alarm.impl.SmsActionServiceImpl;

public class AlarmActionServiceFactory {

    private static AlarmActionService instance;

    private static String alarmType;

    private static final String ALARM_TYPE = "tcc.alarm.actiontype";

    static {
        init();
    }

    public static AlarmActionService getAlarmService() {
        String type = System.getProperty(ALARM_TYPE, "sms");
        // A changed property, for example from sms to email, swaps the shared instance for an
        // EmailActionServiceImpl.
        if (!alarmType.equals(type)) {
            init();
        }
        return instance;
    }

    private static void init() {
        String type = System.getProperty(ALARM_TYPE, "sms");
        String className = getClassName(type);
        AlarmActionService alarmActionService;
        try {
            alarmActionService = (AlarmActionService) Class.forName(className).newInstance();
            alarmType = type;
            instance = alarmActionService;
        } catch (Exception e) {
            // When this runs from the static block, the unchecked exception surfaces as an
            // initializer error and the class cannot load.
            throw new KDException(BosErrorCode.bOSNotImplemented, className, e);
        }
    }

    private static String getClassName(String alarmType) {
        String className;
        switch (alarmType) {
            case "sms":
                className = SmsActionServiceImpl.class.getName();
                break;
            case "email":
                className = EmailActionServiceImpl.class.getName();
                break;
            // Any value other than email, unknown ones included, yields the SMS implementation,
            // while alarmType still records the raw value.
            default:
                className = SmsActionServiceImpl.class.getName();
        }
        return className;
    }
}
