/*
 * Checks that createMqManualTrans, given a route, xid, app, resource, business id, scene code and
 * serialized parameters, writes a status 3 local log holding those bytes in that route, a status 4
 * transaction of type 2 linked to the scene row with that code, retry-stat rows for both trigger
 * types, and the branch's business id.
 */
package kd.bos.kdtx.server.compensate;

import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.TestSupport;

class ReliableMqCompensateServiceTest {

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
    }

    @Test
    void createMqManualTransWritesTheLocalLogTheCommittedTransactionItsRetriesAndItsLock() {
        // Fresh xid and scene code on each run; no scene row is inserted beforehand, yet
        // afterwards a scenes row with this code must exist and be linked from the transaction.
        String xid = "mq" + System.nanoTime();
        String scene = "newscene" + System.nanoTime();

        ReliableMqCompensateService.createMqManualTrans("manualdb", xid, "cloud", TestSupport.APP, "mq.Receiver", "bill-1",
                scene, "json", new byte[]{1, 2});

        assertEquals(Integer.valueOf(3), DB.query(DBRoute.of("manualdb"), "SELECT fstatus FROM t_dtx_local_tx_log WHERE fxid = ?",
                new Object[]{xid}, rs -> rs.next() ? rs.getInt(1) : null));
        assertArrayEquals(new byte[]{1, 2}, DB.query(DBRoute.of("manualdb"), "SELECT fparas_bytes FROM t_dtx_local_tx_log WHERE fxid = ?",
                new Object[]{xid}, rs -> rs.next() ? rs.getBytes(1) : null));
        assertEquals(4, one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals(2, one("SELECT ftx_type FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals(one("SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", scene),
                one("SELECT fscenes_tx_id FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        // The automatic trigger row has a commit count of 5, and the trigger type 2 row has seq 0.
        assertEquals(5, one("SELECT fcommit_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 1", xid));
        assertEquals(0L, one("SELECT fseq FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 2", xid));
        assertEquals("bill-1", one("SELECT fbusiness_id FROM t_cbs_dtx_business WHERE fxid = ? AND fbusiness_type = 'kdtx-branch-bizId'", xid));
    }
}
