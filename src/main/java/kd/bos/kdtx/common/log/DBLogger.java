package kd.bos.kdtx.common.log;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;

/**
 * Writes action log rows of t_cbs_dtx_logs for actions on a SIMPLEEC branch, which has no branch id:
 * the branch seq stands in its place.
 */
public class DBLogger {

    private static final String INSERT_SQL = "INSERT INTO t_cbs_dtx_logs "
            + "(fid, fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, ftraceid, fcreate_time, fupdate_time) "
            + "VALUES (?,?,?,?,?,?,?,?,NOW(),NOW())";

    public static long insertActionLog(String xid, long seq, ActionType actionType, int result, String remark, int triggerType) {
        long id = ID.genLongId();
        // The seq goes into fbranch_id as text, so seq 3 is stored as "3". Both time columns take
        // the database's NOW().
        DB.execute(DBRoute.base, INSERT_SQL, new Object[]{id, xid, String.valueOf(seq), actionType.getCode(), triggerType,
                result, remark, RequestContext.get().getTraceId()});
        return id;
    }
}
