package kd.bos.kdtx.common.config;

/**
 * Settings shared by the coordinator and the participants, read from system properties on every
 * call; times are in milliseconds unless named otherwise.
 */
public class DtxConfig {

    public static int getTxDispatchServiceTimeout() {
        // Integer.getInteger falls back to the default, without any error, when the property is
        // missing or not a valid integer.
        return Integer.getInteger("kdtx.dispatch.timeout", 30000);
    }

    public static int getTxDispatchServiceRetries() {
        // 0 by default, so a dispatch call is made once with no retry.
        return Integer.getInteger("kdtx.dispatch.retries", 0);
    }

    public static int getTxCommitTimeout() {
        return Integer.getInteger("kdtx.branch.commit.timeout", 30000);
    }

    public static int getTxCommitRetries() {
        return Integer.getInteger("kdtx.branch.commit.retries", 3);
    }

    public static int getBranchConsumerConcurrency() {
        return Integer.getInteger("kdtx.mq.branch.concurrency", 4);
    }

    public static boolean isAlarmMessageEnable() {
        // Boolean.parseBoolean treats any value other than "true", in any case, as false.
        return Boolean.parseBoolean(System.getProperty("kdtx.alarm.message.enable", "true"));
    }

    /**
     * How many alarm messages a user gets in one window; 0 or less sends all.
     */
    public static int getAlarmInterval() {
        return Integer.getInteger("kdtx.alarm.user.limit", 5);
    }

    /**
     * The length of that window, in seconds.
     */
    public static int getAlarmIntervalTime() {
        // With the defaults, a user gets at most 5 alarm messages per 3600 seconds, one hour.
        return Integer.getInteger("kdtx.alarm.user.window", 3600);
    }
}
