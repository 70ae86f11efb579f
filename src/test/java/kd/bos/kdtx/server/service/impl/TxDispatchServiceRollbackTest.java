/*
 * Tests rollback in TxDispatchServiceImpl, both synchronous and asynchronous. The begin helper
 * opens a transaction on an optional database route and registers one branch per resource with
 * seqs counting up from 0. TestParticipant records each rollback call in order. The last test
 * shows that a type "1" transaction whose route already holds a local log row is not rolled back.
 */
package kd.bos.kdtx.server.service.impl;

import static kd.bos.kdtx.server.TestSupport.await;
import static kd.bos.kdtx.server.TestSupport.branch;
import static kd.bos.kdtx.server.TestSupport.branchId;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.init.TableInitConfig;
import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;

class TxDispatchServiceRollbackTest {

    private final TxDispatchServiceImpl service = new TxDispatchServiceImpl();

    private String xid;

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        TestSupport.registerParticipant();
    }

    /**
     * Passes dbRoute to begin so the server can look for local log rows on that route; null means
     * no route.
     */
    private void begin(String txType, String dbRoute, String... resources) throws Exception {
        service.begin(TestSupport.insertScene(null), txType, null, false, dbRoute);
        xid = KdtxRequestContext.get().getXid();
        long seq = 0;
        for (String resource : resources) {
            branchId(resource + "-" + xid);
            service.branchRegister(branch(resource, seq++, null));
        }
        // Clears the branch id so the rollback runs with the xid alone.
        branchId(null);
    }

    private Object txStatus() {
        return one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid);
    }

    @Test
    void rollbackCancelsEachTccBranch() throws Exception {
        begin("0", null, "a", "b");

        service.rollback(false, null);

        // Branches are cancelled in seq order, a before b.
        assertEquals(List.of("rollback:a", "rollback:b"), TestParticipant.CALLS);
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fxid = ? AND fstatus = 5", xid));
        assertEquals(5, txStatus());
        // Both the main and the second status of the transaction end at 5.
        assertEquals(5, one("SELECT fsecondstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
    }

    @Test
    void asyncRollbackReturnsAndTheTransactionIsRolledBack() throws Exception {
        begin("0", null, "a");

        service.rollback(true, null);

        // The async call returns at once, so the status is polled until it reaches 5.
        await(() -> Integer.valueOf(5).equals(txStatus()));
        assertEquals(List.of("rollback:a"), TestParticipant.CALLS);
    }

    @Test
    void anEcTransactionWithLocalLogsIsNotRolledBack() throws Exception {
        // Creates the local log table for the EC type on route "bizdb", which begin then names as
        // the transaction's route.
        TableInitConfig.initLocalTable(DtxType.EC.getCode(), DBRoute.of("bizdb"));
        begin("1", "bizdb", "a");
        // A local log row with seq 0 and status 2 for this xid is what keeps the transaction from
        // being rolled back.
        DB.execute(DBRoute.of("bizdb"), "INSERT INTO t_dtx_local_tx_log(fid, fxid, fseq, fstatus) VALUES (?,?,0,2)",
                new Object[]{System.nanoTime(), xid});

        service.rollback(false, null);

        // The status stays at 1 and no participant is called.
        assertEquals(1, txStatus());
        assertEquals(List.of(), TestParticipant.CALLS);
    }
}
