/*
 * Exposes the coordinator's tunable settings as static getters over JVM system properties, each
 * with a built-in default. Each getter reads its property again on every call, so later callers
 * see a property changed at runtime. Constants built from these values once at class
 * initialisation, such as SqlFragment.EXCEPTIONAL_CONDITION, do not see the change.
 */
package kd.bos.kdtx.server.config;

public class TransCoordinatorConfig {

    /**
     * 一阶提交超时时间 单位：秒 默认 10 分钟
     *
     * @return
     */
    public static int getTaskCommitTimeout() {

        // Integer.getInteger returns the default when the property is absent or is not a valid
        // integer; 10 * 60 gives 600 seconds.
        return Integer.getInteger("kdtx.commit.timeout", 10 * 60 );
    }

    /**
     * 一阶提交 重试次数，默认 5 次
     *
     * @return
     */
    public static int getTaskCommitRetryMax() {

        // Compared against rs.fcommit_retry_count in SqlFragment.EXCEPTIONAL_CONDITION, so a row
        // stops being picked up once its count reaches this value.
        return Integer.getInteger("kdtx.commit.retryMax", 5);
    }

    /**
     * 全局事务发布消息重试次数
     * @return
     */
    public static int getPublishRetryMax() {
        // ReliableMqCompensateService also writes this value into new normal-trigger retry-stat
        // rows as their starting commit retry count.
        return Integer.getInteger("kdtx.publish.retryMax", 5);
    }

    /**
     * 一阶段结束后，推动二阶段的超时时间。 单位：秒 默认 120 分钟
     *
     * @return
     */
    public static int getTaskPrepareTimeout() {
        // 120 * 60 gives 7200 seconds; SqlFragment uses it against the create time of status-1
        // transactions.
        return Integer.getInteger("kdtx.prepare.timeout", 120 * 60);
    }

    /**
     * 分布式事务成功 推动二阶段的超时时间。单位：秒 默认 10 分钟
     *
     * @return
     */
    public static int getTaskPublishedTimeout() {
        return Integer.getInteger("kdtx.published.timeout", 10 * 60);
    }

    /**
     * 二阶段达到回滚条件，等待超时时间，单位：秒 默认 10 分钟
     *
     * @return
     */
    public static int getTaskRollbackTimeout() {
        return Integer.getInteger("kdtx.rollback.timeout", 10 * 60);
    }

    /**
     * 二阶段回滚 重试次数。默认 5 次
     *
     * @return
     */
    public static int getTaskRollbackRetryMax() {
        // Compared against rs.frollback_retry_count in SqlFragment.EXCEPTIONAL_CONDITION, in the
        // same way as the commit maximum.
        return Integer.getInteger("kdtx.rollback.retryMax", 5);
    }

    /**
     * 事务记录清理窗口（天），默认 3 天，即清理 3 天前的事务数据
     * @return
     */
    public static int getTaskClearExpiredTime() {
        // A whole number of days, unlike the timeouts, which are in seconds.
        return Integer.getInteger("kdtx.task.expireTime", 3);
    }

    /**
     * 定时任务触发的时间（点），默认 1 点
     *
     * @return
     */
    public static int getTriggerHour() {
        return Integer.getInteger("kdtx.task.triggerHour", 1);
    }

    /**
     * 处理任务分布式锁的锁时间，默认 5 分钟
     */
    public static int getTaskLockTimeout() {
        // 5 * 60 gives 300 seconds.
        return Integer.getInteger("kdtx.task.lockTimeout", 5 * 60);
    }

    /**
     * 触发事务后重试的延迟时间 ，默认 1 分钟
     * @return
     */
    public static int getTaskDelay() {
        return Integer.getInteger("kdtx.task.delay", 60);
    }

    /**
     * 获取线程池核心线程数，默认 10
     *
     * @return
     */
    public static int getThreadCoreNum() {
        return Integer.getInteger("kdtx.thread.pool.core", 10);
    }

    /**
     * 获取线程池最大线程数，默认 50.
     *
     * @return
     */
    public static int getThreadMaxNum() {
        return Integer.getInteger("kdtx.thread.pool.max", 50);
    }

    /**
     * 获取提交线程池核心线程数,默认 10.
     *
     * @return
     */
    public static int getCommitThreadCoreNum() {
        return Integer.getInteger("kdtx.commit.thread.pool.core", 10);
    }

    /**
     * 获取提交线程池最大线程数，默认 20.
     *
     * @return
     */
    public static int getCommitThreadMaxNum() {
        return Integer.getInteger("kdtx.commit.thread.pool.max", 20);
    }

    /**
     * 获取提交线程池等待队列任务长度，默认 50.
     *
     * @return
     */
    public static int getCommitThreadQueueSize() {
        return Integer.getInteger("kdtx.commit.thread.pool.queue", 50);
    }
    
    /**
     * 获取定时任务线程池核心线程数，默认3
     * @return
     */
    public static int getTaskThreadCoreNum() {
        return Integer.getInteger("kdtx.task.thread.pool.core", 3);
    }
    /**
     * 获取定时任务线程池最大线程数，默认10
     * @return
     */
    public static int getTaskThreadMaxNum() {
        return Integer.getInteger("kdtx.task.thread.pool.max", 10);
    }
    /**
     * 获取定时任务线程池队列长度，默认100
     * @return
     */
    public static int getTaskThreadQueueSize() {
        return Integer.getInteger("kdtx.task.thread.pool.queue", 100);
    }

    /**
     * 获取提交是否使用标准线程池，默认 false。
     */
    public static boolean isStandardThreadPool() {
        // Boolean.parseBoolean returns true only for "true" in any letter case; any other value,
        // including a misspelling, gives false.
        return Boolean.parseBoolean(System.getProperty("kdtx.commit.threadpool.isStandard", "false"));
    }

    /**
     * 获取参与方重试保护期，默认一个小时，使用秒计算。
     */
    public static int getIdempotentDelay() {

        // 60 * 60 gives 3600 seconds.
        return Integer.getInteger("kdtx.task.idempotent.delay", 60 * 60);
    }

    /**
     * 获取 EC 事务最大嵌套层级。默认100
     * */
    public static int getTransactionLevel() {
    	
        // Read the same way as the others, so a non-numeric property value silently falls back to
        // 100.
        return Integer.getInteger("kdtx.ec.nest.max_level", 100);
    }
    
    /**
     * 获取生命周期上报延时时间
     * 默认延迟60s
     * */
    public static int getLongDtxReportDelay() {
        return Integer.getInteger("kdtx.longdtx.report.delay", 60);
    }

    /**
     * 获取长事务不上报的下限时长，默认 1
     * */
    public static int getNotReportLessDuration() {
        return Integer.getInteger("kdtx.longdtx.notreport.less.duration", 1);
    }
    /**
     * 获取长事务不上报的上限时长，默认 24
     * */
    public static int getNotReportMoreDuration() {
        return Integer.getInteger("kdtx.longdtx.notreport.more.duration", 24);
    }
    
    /**
     * <b>功能描述：</b> <br/>
     * 获取自动事务补偿过期时间（秒）
     * 默认3天
     * @return
     */
    public static int getAutoCompensateExpireTime() {
    	// 259200 is 3 * 24 * 3600 seconds, which matches the three days stated above.
    	return Integer.getInteger("kdtx.homeless.schduleData.timeout", 259200);
    }
    
    /**
     * <b>功能描述：</b> <br/>
     * 获取自动事务补偿任务触发时间间隔
     * 默认60秒
     * @return
     */
    public static int getAutoCompensateTaskDelay() {
    	// A value in seconds, like getTaskDelay, with the same 60 default.
    	return Integer.getInteger("kdtx.homeless.task.delay", 60);
    }
}
