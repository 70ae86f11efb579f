/*
 * Cleans idempotency history per business database. The current tenant id prefixes a system
 * property that holds a comma-separated list of route keys. Each route is passed to
 * IdempotentStorageHelper.cleanHistory in turn, and any failure is logged so the other routes are
 * still cleaned.
 */
package kd.bos.kdtx.server.tasks;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.idemponent.storage.IdempotentStorageHelper;
import kd.bos.kdtx.server.tasks.template.LockTemplate;
import kd.bos.util.StringUtils;

/**
 * @Title: IdempotentRecordCleaner
 */
public class IdempotentRecordCleaner extends LockTemplate {

    private final static String MC_IDEM_DBROUTE_LIST_KEY = "idem.dbroute.list";

    private final static String THREAD_NAME = "IdempotentRecordCleaner-Thread";

    private final static String LOCK_KEY = "kdtx.clean.idempotent-task";

    public IdempotentRecordCleaner() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    protected void execute() {
        String tenantId = RequestContext.get().getTenantId();
        // For tenant t1 the property read is t1_idem.dbroute.list; if it is missing or empty, the
        // run does nothing.
        String key = tenantId + "_" + MC_IDEM_DBROUTE_LIST_KEY;
        String property = System.getProperty(key);
        if (StringUtils.isEmpty(property)) {
            return;
        }
        // Entries are used exactly as split, without trimming.
        String[] dbRoutes = property.split(",");
        for (String dbRoute : dbRoutes) {
            try {
                IdempotentStorageHelper.cleanHistory(DBRoute.of(dbRoute));
            } catch (Exception e) {
                ExceptionLogger.error(IdempotentRecordCleaner.class, "delete idempotent record error.", e);
            }
        }
    }
}
