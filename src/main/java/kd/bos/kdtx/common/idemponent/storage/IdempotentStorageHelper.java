package kd.bos.kdtx.common.idemponent.storage;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;

/**
 * The participants' idempotent call records (t_dtx_idempotent) in their own databases.
 */
public class IdempotentStorageHelper {

    public static final String TABLE = "t_dtx_idempotent";

    /**
     * Deletes the records older than the participants' retry protection period; a database without
     * the table has none.
     */
    public static void cleanHistory(DBRoute route) {
        if (DB.exitsTable(route, TABLE)) {
            DB.execute(route, "DELETE FROM " + TABLE + " WHERE fcreate_time < DATEADD(SECOND, ?, NOW())",
                    new Object[]{-TransCoordinatorConfig.getIdempotentDelay()});
        }
    }
}
