package kd.bos.kdtx.common.mq;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.entity.TxSceneInfo;

/**
 * Shared work of reliable message (SIMPLEEC) transactions.
 */
public class ReliableCommonService {

    /**
     * The scene with this code; one is created, named after its code, when there is none.
     */
    public static TxSceneInfo createMqSceneIfNeed(String sceneCode) {
        String id = DB.query(DBRoute.base, "SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", new Object[]{sceneCode},
                rs -> rs.next() ? rs.getString(1) : null);
        if (id == null) {
            long newId = ID.genLongId();
            DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes(fid, fcode, fname, fcreate_time) VALUES (?,?,?,now())",
                    new Object[]{newId, sceneCode, sceneCode});
            // The generated long id is kept as a string to match the fid read by the query.
            id = String.valueOf(newId);
        }
        // Only id and code are filled; name and the other fields stay null even when the row
        // already existed.
        TxSceneInfo sceneInfo = new TxSceneInfo();
        sceneInfo.setId(id);
        sceneInfo.setCode(sceneCode);
        return sceneInfo;
    }
}
