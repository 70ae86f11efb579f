/*
 * Tests the compensation service's retry paths against the test database: manual retries of failed
 * and preparing transactions, rollback of preparing transactions on prepare timeout, and the
 * counted MQ second compensation that moves a branch to manual handling at a configured maximum.
 * Each test builds its transactions with TestSupport helpers, runs the service, then checks the
 * transaction status, the counters in t_cbs_dtx_retry_stat and the rows in t_cbs_dtx_logs.
 * TestParticipant.FAILING decides whether participant calls fail, so tests clear it when a later
 * retry must succeed.
 */
package kd.bos.kdtx.server.compensate;

import static kd.bos.kdtx.server.TestSupport.await;
import static kd.bos.kdtx.server.TestSupport.insertRetry;
import static kd.bos.kdtx.server.TestSupport.insertTx;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.sdk.init.TableInitConfig;
import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;

class CompensateServiceRetryTest {

    /**
     * One service instance from the static getter, shared by all calls within a test.
     */
    private final CompensateService compensateService = CompensateService.getCompensateService();

    /**
     * Gives each test a fresh request context and a registered test participant, which the retries
     * below call into.
     */
    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        TestSupport.registerParticipant();
    }

    /**
     * Builds the one-entry list that manuallyRetry takes, a map of xid, branch seq and sync flag;
     * these tests pass "-1" to retry a whole transaction and "1" to target the logged branch.
     */
    private static List<Map<String, String>> retry(String xid, String seq) {
        return List.of(Map.of("xid", xid, "seq", seq, "sync", "true"));
    }

    /**
     * one returns the single value of the query, which the assertions compare with Integer status
     * codes.
     */
    private static Object txStatus(String xid) {
        return one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid);
    }

    @Test
    void manuallyRetryCommitsAFailedCommitAndCountsEachRetry() throws Exception {
        // With true the helper leaves the failed transaction that the commit retries below work
        // on; FAILING is still set at this point, so the first retry fails again.
        String xid = TestSupport.failedTcc(TestSupport.insertScene(null), true);

        // The first retry runs while the participant still fails and reports the xid in its error
        // list; clearing FAILING lets the second succeed.
        CompensateResponse stillFailing = compensateService.manuallyRetry(retry(xid, "-1"));
        TestParticipant.FAILING.clear();
        CompensateResponse response = compensateService.manuallyRetry(retry(xid, "-1"));

        assertEquals(xid, stillFailing.getErrTxList().get(0).getXid());
        assertTrue(response.getErrTxList().isEmpty());
        assertEquals(4, txStatus(xid));
        // Both retries count, the failing one included: the trigger type 2 commit counter reaches
        // 2 and two action type 30 logs are written.
        assertEquals(2, one("SELECT fcommit_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 2", xid));
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 30 AND ftrigger_type = 2", xid));
    }

    @Test
    void manuallyRetryRollsBackFailedRollbacksAndPreparingTransactions() throws Exception {
        // With false the helper leaves a transaction in status 6; FAILING is cleared afterwards so
        // every retry below succeeds.
        String failed = TestSupport.failedTcc(TestSupport.insertScene(null), false);
        assertEquals(6, txStatus(failed));
        TestParticipant.FAILING.clear();
        String scene = TestSupport.insertScene(null);
        // Rows inserted directly at status 1 and status 4; the retry brings the first to status 5,
        // like the failed one, and lists the second as wrong without retrying it.
        String preparing = insertTx(scene, 1, 0, 0, null);
        String committed = insertTx(scene, 4, 0, 0, null);

        compensateService.manuallyRetry(retry(failed, "-1"));
        compensateService.manuallyRetry(retry(preparing, "-1"));
        CompensateResponse wrong = compensateService.manuallyRetry(retry(committed, "-1"));

        assertEquals(5, txStatus(failed));
        assertEquals(1, one("SELECT frollback_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 2", failed));
        assertEquals(5, txStatus(preparing));
        assertEquals(committed, wrong.getWrongTxList().get(0).getXid());
        // An xid with no stored transaction makes manuallyRetry throw instead of reporting it in a
        // list.
        assertThrows(KdtxException.class, () -> compensateService.manuallyRetry(retry("404", "-1")));
    }

    @Test
    void manuallyRetryResendsASimpleEcBranchFromTheLocalLog() {
        // Creates the SIMPLEEC local log table in the mqdb route, where the branch's log row at
        // status 3 is written next.
        TableInitConfig.initLocalTable(DtxType.SIMPLEEC.getCode(), DBRoute.of("mqdb"));
        String xid = insertTx(TestSupport.insertScene(null), 4, 2, 3, "mqdb");
        DB.execute(DBRoute.of("mqdb"), "INSERT INTO t_dtx_local_tx_log(fid, fxid, fseq, fapp_id, fresource, fstatus) VALUES (?,?,?,?,?,3)",
                new Object[]{System.nanoTime(), xid, 1, TestSupport.APP, "mq.Receiver"});
        // A counted automatic compensation of branch 1 runs first; the manual retry below must
        // still resend that branch.
        CompensateService.mqSecondCompensate(xid, 1);
        String preparing = insertTx(TestSupport.insertScene(null), 1, 0, 0, null);

        // Both entries go in one call: the seq 1 entry resends the logged branch to mq.Receiver as
        // a commit, the only participant call recorded, and the preparing transaction is rolled
        // back to status 5.
        compensateService.manuallyRetry(List.of(retry(xid, "1").get(0), retry(preparing, "-1").get(0)));

        assertEquals(List.of("commit:mq.Receiver"), TestParticipant.CALLS);
        assertEquals(5, txStatus(preparing));
        // The branch resend writes exactly one log of action type 33.
        assertEquals(1L, one("SELECT COUNT(1) FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 33", xid));
    }

    @Test
    void prepareTimeoutRollbackRollsBackPreparingTransactionsOnly() throws Exception {
        String scene = TestSupport.insertScene(null);
        String preparing = insertTx(scene, 1, 1, 0, null);
        String secondPreparing = insertTx(scene, 1, 1, 0, null);
        // Status 2 differs from the two status 1 rows; the service must leave it alone and report
        // it.
        String committing = insertTx(scene, 2, 1, 0, null);

        // The rollbacks are awaited below because they may finish after the call returns, while
        // the wrong list is already filled in the response.
        CompensateResponse response = compensateService.prepareTimeoutRollback(List.of(preparing, secondPreparing, committing));

        await(() -> Integer.valueOf(5).equals(txStatus(preparing)) && Integer.valueOf(5).equals(txStatus(secondPreparing)));
        assertEquals(committing, response.getWrongTxList().get(0).getXid());
        assertTrue(response.getErrTxList().isEmpty());
        // The timeout rollback counts one rollback retry in the trigger type 2 row.
        assertEquals(1, one("SELECT frollback_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 2", preparing));
    }

    @Test
    void mqSecondCompensateCountsToTheMaximumThenHandsOverToManual() {
        String xid = insertTx(TestSupport.insertScene(null), 4, 2, 3, null);
        // Caps publish retries at 2 for this block only; the finally clears it so later tests see
        // the default.
        System.setProperty("kdtx.publish.retryMax", "2");
        try {
            // Trace with a cap of 2: the first call counts 1 and returns false, the second counts
            // 2 and returns false but now isManual is true, and the third returns true without
            // counting further.
            assertFalse(CompensateService.mqSecondCompensate(xid, 3));
            assertFalse(CompensateService.isManual(xid, 3));
            assertFalse(CompensateService.mqSecondCompensate(xid, 3));
            assertTrue(CompensateService.isManual(xid, 3));
            assertTrue(CompensateService.mqSecondCompensate(xid, 3));
        } finally {
            System.clearProperty("kdtx.publish.retryMax");
        }
        // The third call did not raise the trigger type 1 commit counter beyond the cap.
        assertEquals(2, one("SELECT fcommit_retry_count FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = 1", xid));

        // After success, two retry-stat rows of seq 3 are at status 1.
        CompensateService.compensateSuccess(xid, 3);

        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND fseq = 3 AND fstatus = 1", xid));
        // A retry-stat row inserted by hand for seq 4 is enough for isManual to report that
        // branch.
        insertRetry(xid, 2, 0, 0, 4, 0);
        assertTrue(CompensateService.isManual(xid, 4));
    }
}
