/*
 * Scheduled history cleanup: as a LockTemplate hook it delegates to a new HistoryCleaner on each
 * run, logging any exception so the failure does not escape execute.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.tasks.template.LockTemplate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @Title: CleanUpTask
 */
public class CleanUpTask extends LockTemplate {

    private static final Log logger = LogFactory.getLog(CleanUpTask.class);

    private final static String THREAD_NAME = "CleanUpTask-Thread";

    private final static String LOCK_KEY = "kdtx.clean-task";

    public CleanUpTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    public void execute() {
        HistoryCleaner historyCleaner = new HistoryCleaner();
        try {
            historyCleaner.clean();
        } catch (Exception e) {
            ExceptionLogger.error(CleanUpTask.class, "history data clean error.", e);
        }
    }
}
