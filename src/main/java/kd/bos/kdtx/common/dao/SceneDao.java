package kd.bos.kdtx.common.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Reads transaction scenes and their branch scenes.
 */
public class SceneDao {

    /**
     * Joins branch scenes to their scene through fid.
     */
    private static final String BRANCH_SCENE_SQL = "SELECT sb.fentryid FROM t_cbs_dtx_branch_scenes sb "
            + "JOIN t_cbs_dtx_tx_scenes ts ON sb.fid = ts.fid WHERE ts.fcode = ? AND sb.fcode = ?";

    /**
     * The entry id of the branch scene with this code under the scene with that code, or -1.
     */
    public static long getSceneBranchIdByCode(String txCode, String branchCode) {
        // Only the first row is read, and with no ORDER BY it is not fixed which row that is if
        // codes repeat. A null code matches no row under "= ?", so it gives -1.
        return DB.query(DBRoute.base, BRANCH_SCENE_SQL, new Object[]{txCode, branchCode}, rs -> rs.next() ? rs.getLong(1) : -1L);
    }
}
