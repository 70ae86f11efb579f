package kd.bos.kdtx.server;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.server.context.TcContext;

/**
 * A fresh request of a business app on the test thread, and reads of the coordinator's tables.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Clears the thread's transaction contexts and sets up the caller of account 100001, user 7. */
    public static void newRequest() {
        KdtxRequestContext.set(null);
        TcContext.remove();
        RequestContext rc = RequestContext.create();
        rc.setAccountId("100001");
        rc.setTenantId("t1");
        rc.setUserId("7");
        rc.setUserName("tester");
        rc.setTraceId("trace-1");
    }

    /** Inserts a transaction scene with a new code and returns the code. */
    public static String insertScene(String businessType) {
        long id = ID.genLongId();
        String code = "scene" + id;
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes(fid, fcode, fname, fbusiness_type, fcreate_time) VALUES (?,?,?,?,now())",
                new Object[]{id, code, "name of " + code, businessType});
        return code;
    }

    /** The first column of the first row, or null. */
    public static Object one(String sql, Object... params) {
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }
}
