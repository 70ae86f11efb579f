/*
 * Tests ArchiveReporterTask, which turns yesterday's transactions into per-scene counts in
 * t_cbs_dtx_archive and updates the not-repaired records. The test builds three transactions from
 * yesterday and one from three days ago, each with a global log row, plus an older archive row and
 * a not-repaired row for the old one. It runs the task once, then checks yesterday's counts, which
 * not-repaired rows remain and how the older archive row changed.
 */
package kd.bos.kdtx.server.tasks;

import static kd.bos.kdtx.server.TestSupport.insertTx;
import static kd.bos.kdtx.server.TestSupport.one;
import static kd.bos.kdtx.server.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.kdtx.server.TestSupport;

class ArchiveReporterTaskTest {

    /**
     * Inserts a transaction with the given status, moves its create time to noon on the day
     * daysAgo days back, and adds an action-30 log row with the given result.
     */
    private static String txOf(String scene, int status, int daysAgo, int logResult) {
        String xid = insertTx(scene, status, 1, 0, null);
        // Noon keeps the time inside that day, so a run near midnight still places it on the
        // intended date.
        sql("UPDATE t_cbs_dtx_transaction SET fcreate_time = DATEADD(DAY, ?, CAST(CURRENT_DATE AS TIMESTAMP) + INTERVAL '12' HOUR) WHERE fxid = ?",
                -daysAgo, xid);
        sql("INSERT INTO t_cbs_dtx_logs(fid, fxid, faction_type, fresult) VALUES (?,?,30,?)", System.nanoTime(), xid, logResult);
        return xid;
    }

    @Test
    void archiveCountsYesterdaysTransactionsPerSceneKeepsTheUnrepairedAndMovesRepairedOnes() {
        TestSupport.newRequest();
        String scene = TestSupport.insertScene(null);
        Object sceneId = one("SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", scene);
        txOf(scene, 4, 1, 1);
        txOf(scene, 5, 1, 1);
        // Yesterday's three transactions: status 4 with result 1, status 5 with result 1, and
        // status 7 with result -1.
        String unrepaired = txOf(scene, 7, 1, -1);
        // Three days old, status 4 but with a failed log result; the rows below record it as not
        // repaired at that time.
        String repaired = txOf(scene, 4, 3, -1);
        Date threeDaysAgo = Date.valueOf(LocalDate.now().minusDays(3));
        sql("INSERT INTO t_cbs_dtx_not_repair(fid, fxid, fcreate_date) VALUES (?,?,?)", System.nanoTime(), repaired,
                one("SELECT fcreate_time FROM t_cbs_dtx_transaction WHERE fxid = ?", repaired));
        // The archive for three days ago counts this transaction under fnot_repair.
        sql("INSERT INTO t_cbs_dtx_archive(fid, ftotal, fsuccess, fexception, frollback, fauto_repair, fmanual_repair, fnot_repair, "
                + "fscenes_tx_id, farchive_date) VALUES (?,1,0,1,0,0,0,1,?,?)", System.nanoTime(), sceneId, threeDaysAgo);

        TestSupport.runTask(new ArchiveReporterTask());

        Date yesterday = Date.valueOf(LocalDate.now().minusDays(1));
        String archived = "SELECT %s FROM t_cbs_dtx_archive WHERE fscenes_tx_id = ? AND farchive_date = ?";
        // Yesterday has 3 transactions, with one each counted as success, rollback, exception and
        // not repaired.
        assertEquals(3, one(String.format(archived, "ftotal"), sceneId, yesterday));
        assertEquals(1, one(String.format(archived, "fsuccess"), sceneId, yesterday));
        assertEquals(1, one(String.format(archived, "frollback"), sceneId, yesterday));
        assertEquals(1, one(String.format(archived, "fexception"), sceneId, yesterday));
        assertEquals(1, one(String.format(archived, "fnot_repair"), sceneId, yesterday));
        assertEquals(1L, one("SELECT COUNT(1) FROM t_cbs_dtx_not_repair WHERE fxid = ?", unrepaired));
        // The not-repaired row of the transaction that is now at status 4 is removed.
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_not_repair WHERE fxid = ?", repaired));
        // Its day's archive moves the count from fnot_repair to fauto_repair.
        assertEquals(1, one(String.format(archived, "fauto_repair"), sceneId, threeDaysAgo));
        assertEquals(0, one(String.format(archived, "fnot_repair"), sceneId, threeDaysAgo));
    }
}
