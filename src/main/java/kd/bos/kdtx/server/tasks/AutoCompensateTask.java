/*
 * Runs scheduled automatic compensation once the retry schedule table exists. It reads every due
 * schedule entry, joined to its retry statistics for the sequence number, and hands the xid/seq
 * pairs to CompensateService.manuallyRetry with the request marked as automatic. Afterwards it
 * deletes the due schedule rows for those xids, whether or not compensation succeeded.
 */
package kd.bos.kdtx.server.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.kdtx.server.compensate.CompensateService;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tasks.template.LockTemplate;

public class AutoCompensateTask extends LockTemplate {

    private final static String THREAD_NAME = "AutoCompensateTask-Thread";

    private final static String LOCK_KEY = "kdtx.AutoCompensate-task";

    /**
     * Obtained once per task instance from CompensateService's static accessor.
     */
    private final CompensateService compensateService = CompensateService.getCompensateService();

    //每次去重后最大补偿事务数
    private static final int ONCE_LIMIT = 1000;

    private static final String QUERY_EXPIRE_AUTO_COMPENSATE_SQL = "select distinct sc.fxid,rs.fseq from t_cbs_dtx_retry_schedule sc left join t_cbs_dtx_retry_stat rs on sc.fxid=rs.fxid where sc.fschedule_time <= now()";

    public AutoCompensateTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
    }

    @Override
    public void execute() {
        if (DB.exitsTable(DBRoute.basedata, "t_cbs_dtx_retry_schedule")) {
            //查询到期的远程自动补偿补偿任务
            ArrayList<Map<String, String>> toBeCompensates = new ArrayList<>(1);
            List<String> xids = new ArrayList<>();
            // The loop stops only once the list holds more than ONCE_LIMIT rows, so a single run
            // may carry up to 1001 entries.
            DB.query(DBRoute.basedata, QUERY_EXPIRE_AUTO_COMPENSATE_SQL, rs -> {
                while (rs.next()) {
                    String xid = rs.getString("fxid");
                    // fseq comes from a left join, so an xid without retry statistics reads as SQL
                    // NULL, which getLong returns as 0, giving seq "0".
                    long seq = rs.getLong("fseq");
                    Map<String, String> xidSeq = new HashMap<>();
                    xidSeq.put("xid", xid);
                    xidSeq.put("seq", seq + "");
                    toBeCompensates.add(xidSeq);
                    // xids may repeat when one xid has several retry statistics rows with
                    // different fseq, because distinct applies to the pair.
                    xids.add(xid);
                    if (toBeCompensates.size() > ONCE_LIMIT) {
                        break;
                    }
                }
                return null;
            });

            // manuallyRetry is called even with an empty list when nothing is due; the delete in
            // finally then does nothing.
            try {
                //标记定时任务类型为自动补偿
                TcContext.getOrCreate().setAutoManuallyRetry(true);
                // 开始准备补偿
                compensateService.manuallyRetry(toBeCompensates);
            } finally {
                // 清理掉已经处理过的到期时间数据，不管补偿是否成功
                deleteAutoCompensatedExpireDate(xids);
            }
        }
    }


    /**
     * 清理掉已经处理过的到期时间数据，不管补偿是否成功
     */
    private void deleteAutoCompensatedExpireDate(List<String> xids) {
        // Empty input is skipped, so an IN clause with no values is never built.
        if (xids != null && xids.size() > 0) {
            SqlBuilder deleteSql = new SqlBuilder();
            // The time condition is repeated so that schedule rows for the same xids that are not
            // yet due survive the delete.
            deleteSql.append("delete from t_cbs_dtx_retry_schedule "
                    + "where fschedule_time <= now() and ");
            deleteSql.appendIn("fxid", xids);
            DB.execute(DBRoute.basedata, deleteSql);
        }
    }
}
