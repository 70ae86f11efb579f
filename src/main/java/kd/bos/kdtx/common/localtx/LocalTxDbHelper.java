/*
 * Reads and updates a participant's local transaction log rows in the database the given route
 * selects. Rows are matched by xid, and optionally by seq, and are read back sorted by seq.
 */
package kd.bos.kdtx.common.localtx;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;

/**
 * Reads and marks a participant's local transaction log (t_dtx_local_tx_log) in its own database.
 */
public class LocalTxDbHelper {

    private static final String TABLE = "t_dtx_local_tx_log";

    public static int localTxLogCount(DBRoute route, String xid) {
        // COUNT always returns exactly one row, so rs.next() needs no check; an xid with no rows
        // gives 0.
        return DB.query(route, "SELECT COUNT(1) FROM " + TABLE + " WHERE fxid = ?", new Object[]{xid}, rs -> {
            rs.next();
            return rs.getInt(1);
        });
    }

    /**
     * The log rows of the transaction in seq order; all of them when seq is null.
     */
    public static TreeSet<LocalTxLog> getLocalTxLogList(DBRoute route, String xid, Long seq) {
        String sql = "SELECT fid, fxid, fseq, fcloud_id, fapp_id, fresource, fpara_type, fparas, fcode, fbizid, fparas_bytes, fstatus FROM "
                + TABLE + " WHERE fxid = ?";
        List<Object> params = new ArrayList<>(2);
        params.add(xid);
        // With seq 3 the SQL ends in "WHERE fxid = ? AND fseq = ?" and the parameters are [xid,
        // 3]; with null seq only xid is bound.
        if (seq != null) {
            sql += " AND fseq = ?";
            params.add(seq);
        }
        return DB.query(route, sql, params.toArray(), rs -> {
            // The TreeSet sorts by seq through LocalTxLog.compareTo, and rows sharing a seq
            // compare equal, so only the first of them read is kept; no rows gives an empty set.
            TreeSet<LocalTxLog> logs = new TreeSet<>();
            while (rs.next()) {
                LocalTxLog log = new LocalTxLog();
                log.setId(rs.getLong("fid"));
                log.setXid(rs.getString("fxid"));
                log.setSeq(rs.getLong("fseq"));
                log.setCloudId(rs.getString("fcloud_id"));
                log.setAppId(rs.getString("fapp_id"));
                log.setResource(rs.getString("fresource"));
                log.setParaType(rs.getString("fpara_type"));
                log.setParas(rs.getString("fparas"));
                log.setCode(rs.getString("fcode"));
                log.setBizId(rs.getString("fbizid"));
                log.setParaBytes(rs.getBytes("fparas_bytes"));
                log.setStatus(rs.getInt("fstatus"));
                logs.add(log);
            }
            return logs;
        });
    }

    /**
     * Marks every log row of the transaction RECEIVED; a null route is the coordinator's own database.
     */
    public static void allReceived(DBRoute route, String xid) {
        // Updates every row of the xid whatever its current status; an xid with no rows changes
        // nothing.
        DB.execute(route == null ? DBRoute.base : route, "UPDATE " + TABLE + " SET fstatus = ? WHERE fxid = ?",
                new Object[]{LocalTxLogStatus.RECEIVED.getCode(), xid});
    }
}
