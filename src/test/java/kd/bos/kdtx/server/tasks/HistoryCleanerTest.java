/*
 * Tests history cleanup. CleanUpTask with an expire time of 0 should delete finished transactions,
 * their retry stats, business rows and local log rows on route "cleandb", while leaving failed and
 * unpublished ones. HistoryCleaner.cleanSimpleECHistory does the same for one transaction at a
 * time. The helpers insert a type 2 transaction with a matching local log row, and count local log
 * rows on "cleandb".
 */
package kd.bos.kdtx.server.tasks;

import static kd.bos.kdtx.server.TestSupport.insertRetry;
import static kd.bos.kdtx.server.TestSupport.insertTx;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.init.TableInitConfig;
import kd.bos.kdtx.server.TestSupport;

class HistoryCleanerTest {

    /**
     * Counts local log rows for the xid on route "cleandb"; an empty result counts as 0.
     */
    private static long localLogs(String xid) {
        return DB.query(DBRoute.of("cleandb"), "SELECT COUNT(1) FROM t_dtx_local_tx_log WHERE fxid = ?", new Object[]{xid},
                rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * Inserts a status-4, type-2 transaction on "cleandb" with the given second status, plus one
     * local log row with status 2.
     */
    private static String simpleEc(String scene, int secondStatus) {
        String xid = insertTx(scene, 4, 2, secondStatus, "cleandb");
        DB.execute(DBRoute.of("cleandb"), "INSERT INTO t_dtx_local_tx_log(fid, fxid, fseq, fstatus) VALUES (?,?,0,2)",
                new Object[]{System.nanoTime(), xid});
        return xid;
    }

    @Test
    void cleanUpTaskDeletesExpiredFinishedTransactionsWithTheirRows() throws Exception {
        TableInitConfig.initLocalTable(DtxType.SIMPLEEC.getCode(), DBRoute.of("cleandb"));
        TestSupport.newRequest();
        String scene = TestSupport.insertScene(null);
        // Status 4, with a retry stat row and a business row that must be deleted along with it.
        String committed = insertTx(scene, 4, 1, 0, null);
        insertRetry(committed, 2, 1, 0, -1, 0);
        TestSupport.sql("INSERT INTO t_cbs_dtx_business(fid, fxid, fbusiness_id) VALUES (?,?,'x')", System.nanoTime(), committed);
        String simpleEc = simpleEc(scene, 5);
        String failed = insertTx(scene, 7, 1, 0, null);
        // The second status of 1 is what keeps this one; the failed status-7 one is kept too.
        String unpublished = simpleEc(scene, 1);
        // The sleep puts every create time strictly before the run, so an expire time of 0 covers
        // them.
        Thread.sleep(5);

        TestSupport.runTask(new CleanUpTask(), "kdtx.task.expireTime", "0");

        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid IN (?,?)", committed, simpleEc));
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_stat WHERE fxid = ?", committed));
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ?", committed));
        assertEquals(0L, localLogs(simpleEc));
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid IN (?,?)", failed, unpublished));
        // The kept transaction's local log row also stays.
        assertEquals(1L, localLogs(unpublished));
    }

    @Test
    void cleanSimpleEcHistoryDeletesOnlyAFinishedSimpleEcTransaction() {
        TableInitConfig.initLocalTable(DtxType.SIMPLEEC.getCode(), DBRoute.of("cleandb"));
        String scene = TestSupport.insertScene(null);
        String finished = simpleEc(scene, 2);
        // finished and pending differ only in the retry row inserted for them; only finished is
        // deleted below.
        insertRetry(finished, 2, 1, 0, 0, 1);
        String unpublished = simpleEc(scene, 1);
        String pending = simpleEc(scene, 2);
        insertRetry(pending, 2, 0, 0, 0, 0);

        HistoryCleaner.cleanSimpleECHistory(finished);
        // Calls on the unpublished and pending transactions delete nothing, as asserted.
        HistoryCleaner.cleanSimpleECHistory(unpublished);
        HistoryCleaner.cleanSimpleECHistory(pending);

        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid = ?", finished));
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_stat WHERE fxid = ?", finished));
        assertEquals(0L, localLogs(finished));
        assertEquals(1L, one("SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid = ?", unpublished));
        assertEquals(1L, localLogs(unpublished));
        assertEquals(1L, one("SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid = ?", pending));
    }
}
