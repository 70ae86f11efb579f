package kd.bos.kdtx.sdk.init;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;

/**
 * Creates a participant's local transaction table in its own database when it is missing: the TCC
 * try record table for TCC, the local transaction log for EC and SIMPLEEC.
 */
public class TableInitConfig {

    private static final String LOCAL_TCC = "CREATE TABLE IF NOT EXISTS t_dtx_local_tcc (fid BIGINT PRIMARY KEY, "
            + "fxid VARCHAR(36) NOT NULL, fcreate_time TIMESTAMP)";

    private static final String LOCAL_TX_LOG = "CREATE TABLE IF NOT EXISTS t_dtx_local_tx_log (fid BIGINT PRIMARY KEY, "
            + "fxid VARCHAR(36) NOT NULL, fseq BIGINT NOT NULL, fcloud_id VARCHAR(64), fapp_id VARCHAR(64), "
            + "fresource VARCHAR(255), fpara_type VARCHAR(255), fparas VARCHAR, fcode VARCHAR(64), fbizid VARCHAR, "
            + "fparas_bytes VARBINARY, fstatus INT NOT NULL DEFAULT 1, fcreate_time TIMESTAMP)";

    /**
     * Any code other than TCC's gets the log table. IF NOT EXISTS lets this run on every start
     * without touching existing rows.
     */
    public static void initLocalTable(int dtxType, DBRoute route) {
        // The DDL has no placeholders, hence null parameters.
        DB.execute(route, dtxType == DtxType.TCC.getCode() ? LOCAL_TCC : LOCAL_TX_LOG, null);
    }
}
