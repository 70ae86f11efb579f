/*
 * Runs the transaction coordinator's background jobs on one scheduled thread pool. The pool is
 * created only when the process is a TCC server and, unless forced by a system property, is not
 * running under a JDWP debug agent. Prepare, commit and rollback handling repeat at the configured
 * task delay, with staggered first runs. Cleanup and archiving run once a day starting at the
 * configured trigger hour, and auto compensation runs unless the kdtx.homeless.on property is
 * false. stop shuts the pool down.
 */
package kd.bos.kdtx.server.tasks;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.framework.lifecycle.Service;
import kd.bos.kdtx.common.util.AppUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;

/**
 * 任务启动类，按需启动后台任务
 */
public class KdtxTaskService implements Service {

    private static final int THREAD_POOL_COUNT = 6;

    private static final int DELAY = 60;

    private static final String SWITCH = "kdtx.task.force.on";

    private ScheduledExecutorService ses;

    @Override
    public String getName() {
        return "kdtx-task-service";
    }

    @Override
    public void start() {
        if (!shouldFireTask()) {
            return;
        }
        // Six threads, one for each of the six tasks that start can schedule, so no task has to
        // wait for another's thread.
        ses = Executors.newScheduledThreadPool(THREAD_POOL_COUNT);
        // Prepare 超时处理
        ses.scheduleWithFixedDelay(new PrepareTask(), 0, TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        // Committing 提交
        ses.scheduleWithFixedDelay(new CommitTask(), 20, TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);
        // Rollbacking 回滚
        ses.scheduleWithFixedDelay(new RollbackTask(), TransCoordinatorConfig.getTaskDelay() * 2 / 3,
                TransCoordinatorConfig.getTaskDelay(), TimeUnit.SECONDS);

        // 定时清理数据
        ses.scheduleAtFixedRate(new CleanUpTask(), getInitialDelay(), TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
        // 定时归档
        ses.scheduleAtFixedRate(new ArchiveReporterTask(), getInitialDelay(), TimeUnit.DAYS.toSeconds(1),
                TimeUnit.SECONDS);

        // 定时自动重试
        if (Boolean.parseBoolean(System.getProperty("kdtx.homeless.on", "true"))) {
            // The configured compensate delay serves as both the first delay and the period, so
            // the first run waits one full period.
            ses.scheduleAtFixedRate(new AutoCompensateTask(), TransCoordinatorConfig.getAutoCompensateTaskDelay(),
                    TransCoordinatorConfig.getAutoCompensateTaskDelay(), TimeUnit.SECONDS);
        }
    }

    @Override
    public void stop() {
        // Stops the tasks scheduled by start; a later start schedules them anew.
        if (ses != null) {
            ses.shutdown();
        }
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    /**
     * 获取初始延迟
     * 采用的是每天定时循环处理
     *
     * @return delay delay second
     */
    private long getInitialDelay() {
        ZonedDateTime now = ZonedDateTime.now();
        // Replaces today's hour and clears minutes and seconds. With trigger hour 2 at 10:30, this
        // gives today's 02:00, which is already past, so the next line moves it to tomorrow, about
        // 55800 seconds away.
        ZonedDateTime nextRun = now.withHour(TransCoordinatorConfig.getTriggerHour()).withMinute(0).withSecond(
                0);// day fill just use time
        if (now.compareTo(nextRun) > 0) {
            nextRun = nextRun.plusDays(1);
        }
        Duration duration = Duration.between(now, nextRun);
        // Whole seconds only; any fraction is dropped.
        return duration.getSeconds();
    }

    /**
     * 是否本地调试环境
     */
    private boolean isLocalEnvDebug() {
        // JVM start arguments; a -agentlib:jdwp entry means a debugger agent is attached.
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (String arg : args) {
            if (arg.startsWith("-agentlib:jdwp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否启动task
     * 默认：非TCC服务器或本地调试环境不启动
     * 特殊情况 使用-Dkdtx.task.force.on=true 强制执行
     */
    private boolean shouldFireTask() {
        // A non-TCC server never fires. The force switch only overrides the debugger check.
        boolean fire = AppUtils.isTCCServer();
        if (fire) {
            final boolean forceFire = Boolean.parseBoolean(System.getProperty(SWITCH, "false"));
            if (!forceFire) {
                if (isLocalEnvDebug()) {
                    fire = false;
                }
            }
        }
        return fire;
    }

}
