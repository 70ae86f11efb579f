/*
 * Reports long-running distributed transactions by refreshing their update time. For each account
 * entry in a map keyed by xid, it checks whether the creation time falls inside a configured age
 * window. If it does, it builds a request context from the entry's account and tenant. Then, in a
 * fresh transaction, it sets fupdate_time to the database's current time on the matching
 * transaction row, provided that row still has the given status. report is protected so that
 * subclasses can pass in the map and the status.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;

/**
 * @Title: AbstractReportTask
 */
public abstract class AbstractReportTask implements Runnable {

    private static final Log logger = LogFactory.getLog(AbstractReportTask.class);

    /**
     * Reassigned for each qualifying entry, so after the loop it holds the context of the last
     * entry reported.
     */
    private RequestContext context = null;

    protected void report(ConcurrentHashMap<String, AccountInfo> reportMap, GlobalTxStatus status) {
        for (Map.Entry<String, AccountInfo> entry : reportMap.entrySet()) {
            AccountInfo account = entry.getValue();
            Date created = account.getCreated();
            // Both limits are reread from configuration for every entry, so a change takes effect
            // partway through the loop.
            int lessDuration = TransCoordinatorConfig.getNotReportLessDuration();
            int moreDuration = TransCoordinatorConfig.getNotReportMoreDuration();
            //创建时间早于lessDuration分钟之前、晚于moreDuration小时之前的事务才上报
            if (!created.after(getDate(Calendar.MINUTE, -lessDuration)) && created.after(getDate(Calendar.HOUR, -moreDuration))) {

                // With lessDuration 10 and moreDuration 24, an entry created 30 minutes ago passes
                // the check above, while one created 5 minutes ago or 25 hours ago is skipped.
                // Exactly lessDuration minutes counts as old enough; exactly moreDuration hours
                // counts as too old.
                String xid = entry.getKey();

                logger.warn("Report long dtx start. xid: " + xid);

                // 此上下文，用于update query 切分库
                context = RequestContext.create();
                context.setAccountId(account.getAccountId());
                context.setTenantId(account.getTenantId());
                context.setTraceId(TraceIdUtil.getCurrentTraceIdString());

                Object[] params = new Object[] {xid, status.getCode()};
                // The status guard leaves a row untouched if its status has moved on since the map
                // was built. fupdate_time is also the column that the commit scan and the history
                // cleanup in this package compare against.
                String updateSql = "UPDATE t_cbs_dtx_transaction SET fupdate_time = GETDATE() WHERE fxid = ? AND fstatus = ?";
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        DB.update(DBRoute.base, updateSql, params);
                    } catch (Exception e) {
                        logger.error("report update_time error.", e);
                        // A failed update is logged and rolled back without rethrowing, so the
                        // remaining entries are still processed and the completion line is still
                        // logged.
                        tx.markRollback();
                    }
                }

                logger.warn("long dtx is Reported");
            }
        }
    }

    private Date getDate(int calendarField, int amount) {
        // Returns now shifted by amount units of the given field; callers pass negative amounts to
        // get a past instant.
        Calendar calendar = Calendar.getInstance();
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }
}
