/*
 * Scheduled archiving task: as a LockTemplate with its own thread name and lock key, each execute
 * builds a fresh ReporterArchivist and calls archive, logging any exception through
 * ExceptionLogger instead of letting it leave execute.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.tasks.template.LockTemplate;

/**
 * @Title: ArchiveReporterTask
 */
public class ArchiveReporterTask extends LockTemplate {

    private final static String THREAD_NAME = "ArchiveReporterTask-Thread";

    private final static String LOCK_KEY = "kdtx.archive-task";

    public ArchiveReporterTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    protected void execute() {
        ReporterArchivist reporterArchivist = new ReporterArchivist();
        try {
            reporterArchivist.archive();
        } catch (Exception e) {
            ExceptionLogger.error(ArchiveReporterTask.class, "archive data error.", e);
        }
    }
}
