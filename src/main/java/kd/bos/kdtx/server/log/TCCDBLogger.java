/*
 * Writes and updates rows of t_cbs_dtx_logs that record each step of a distributed transaction,
 * and checks that table for a finished commit. insertActionLog creates a row and returns its id.
 * The row holds the xid from TcContext, the action code, a trigger code taken from the retry
 * flags, and the request's trace id. Callers later pass that id to updateActionLog to record
 * result and remark. Writes go through MultiDBWriteHandler, while the read goes straight to DB on
 * the base route.
 */
package kd.bos.kdtx.server.log;

import java.sql.ResultSet;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.util.StringUtils;

public class TCCDBLogger {

    /**
     * Matches rows for the xid with action code 30 and result 1; hasTxCommited only tests whether
     * any such row exists.
     */
    public static final String HAS_COMMITED_SQL = "select fid from t_cbs_dtx_logs where fxid=? and faction_type=30 and fresult=1";

    /**
     * An id of 0 makes the call a no-op. TX_BEGIN also stores the current xid and BRANCH_REGISTER
     * the current branch id from TcContext, so those must be set before calling; every other
     * action updates only remark, result and time.
     */
    public static void updateActionLog(long id, ActionType actionType, int result, String remark) {
        String truncatedRemark = null;
        // Remarks longer than 1000 characters are cut to their first 1000; null or empty remarks
        // pass through unchanged.
        if (!StringUtils.isEmpty(remark) && remark.length() > 1000) {
            truncatedRemark = remark.substring(0, 1000);
        } else {
            truncatedRemark = remark;
        }

        if (id != 0) {
            final String sql;
            final Object[] params;

            if (ActionType.TX_BEGIN == actionType) {
                sql = "UPDATE t_cbs_dtx_logs SET "
                    + " fxid = ?, "
                    + " fremark = ?, "
                    + " fresult = ?, "
                    + " fupdate_time = NOW()"
                    + " WHERE "
                    + " fid = ?";
                params = new Object[]{TcContext.get().getXid(), truncatedRemark, result, id};
            } else if (ActionType.BRANCH_REGISTER == actionType) {
                sql = "UPDATE t_cbs_dtx_logs SET "
                    + " fbranch_id = ?, "
                    + " fremark = ?, "
                    + " fresult = ?, "
                    + " fupdate_time = NOW()"
                    + " WHERE "
                    + " fid = ?";
                params = new Object[]{TcContext.get().getBranchId(), truncatedRemark, result, id};
            } else {
                sql = "UPDATE t_cbs_dtx_logs SET "
                    + " fremark = ?, "
                    + " fresult = ?, "
                    + " fupdate_time = NOW()"
                    + " WHERE "
                    + " fid = ?";
                params = new Object[]{truncatedRemark, result, id};
            }

            MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));
        }
    }

    public static long insertActionLog(ActionType actionType) {
        // Takes the branch id already held in TcContext.
        return insertActionLog(actionType, TcContext.get().getBranchId());
    }

    public static long insertActionLog(ActionType actionType, String branchId) {
        // Starts the row with result 0 and an empty remark.
        return insertActionLog(actionType, branchId, 0, "");
    }

    public static long insertActionLog(ActionType actionType, String branchId, int result, String remark) {
        String truncatedRemark = null;
        if (!StringUtils.isEmpty(remark) && remark.length() > 1000) {
            truncatedRemark = remark.substring(0, 1000);
        } else {
            truncatedRemark = remark;
        }

        final String sql = "INSERT INTO t_cbs_dtx_logs "
            + "(fid, fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, ftraceid, fcreate_time)"
            + "VALUES "
            + "(?,?,?,?,?,?,?,?,NOW())";

        // The id is generated here so it can be returned and used as the key for later updates.
        final long id = ID.genLongId();
        final Object[] params = new Object[]{id, TcContext.get().getXid(), branchId, actionType.getCode(), getTriggerType(),
            result, truncatedRemark, RequestContext.get().getTraceId()};

        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));

        return id;
    }


    public static boolean hasTxCommited(String xid) {
        return DB.query(DBRoute.base, HAS_COMMITED_SQL, new Object[]{xid}, ResultSet::next);
    }

    /**
     * Flags are checked in a fixed order, so a context marked as both task retry and manual retry
     * is logged as TASK; with no flag set the code is NORMAL.
     */
    private static int getTriggerType() {
        if (TcContext.get().isTaskRetry()) {
            return TriggerType.TASK.getCode();
        } else if (TcContext.get().isAutoManuallyRetry()) {
            return TriggerType.AUTO_COMPENSATE.getCode();
        } else if (TcContext.get().isManuallyRetry()) {
            return TriggerType.MANUALLY.getCode();
        } else {
            return TriggerType.NORMAL.getCode();
        }
    }

}
