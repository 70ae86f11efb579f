/*
 * Tests ReportCommittingTask and ReportRollbackingTask. Each transaction's update time is pushed a
 * day back, and an AccountInfo entry is placed in BaseTcState's static committing or rollbacking
 * map with a chosen entry time. After both tasks run, only transactions still in their map's
 * status, entered long enough ago but within the window, have a refreshed update time. The maps
 * are cleared in a finally block because they are static.
 */
package kd.bos.kdtx.server.tasks;

import static kd.bos.kdtx.server.TestSupport.insertTx;
import static kd.bos.kdtx.server.TestSupport.one;
import static kd.bos.kdtx.server.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.kdtx.server.TestSupport;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.kdtx.server.state.BaseTcState;

class LongTxReportTaskTest {

    /**
     * Inserts a transaction with the status, ages its update time by a day, and records it as
     * having entered the committing or rollbacking map enteredMillisAgo ms ago.
     */
    private static String oldTx(String scene, int status, long enteredMillisAgo, boolean rollbacking) {
        String xid = insertTx(scene, status, 1, 0, null);
        sql("UPDATE t_cbs_dtx_transaction SET fupdate_time = DATEADD(DAY, -1, NOW()) WHERE fxid = ?", xid);
        AccountInfo account = new AccountInfo();
        account.setAccountId("100001");
        account.setTenantId("t1");
        account.setCreated(new Date(System.currentTimeMillis() - enteredMillisAgo));
        (rollbacking ? BaseTcState.getRollbackingMap() : BaseTcState.getCommittingMap()).put(xid, account);
        return xid;
    }

    /**
     * Counts as refreshed when the update time falls within the last 60 seconds.
     */
    private static boolean refreshed(String xid) {
        Timestamp updated = (Timestamp) one("SELECT fupdate_time FROM t_cbs_dtx_transaction WHERE fxid = ?", xid);
        return updated.getTime() > System.currentTimeMillis() - 60_000;
    }

    @Test
    void reportsRefreshTheUpdateTimeOfLongTransactionsStillInTheirStatus() {
        TestSupport.newRequest();
        String scene = TestSupport.insertScene(null);
        // Status 2 for two minutes in the committing map: refreshed.
        String committing = oldTx(scene, 2, 120_000, false);
        // Entered just now: not yet reported.
        String justEntered = oldTx(scene, 2, 0, false);
        // Status 4 while in the committing map: left alone.
        String alreadyCommitted = oldTx(scene, 4, 120_000, false);
        String rollbacking = oldTx(scene, 3, 120_000, true);
        // Entered 25 hours ago: outside the window, not refreshed.
        String pastTheWindow = oldTx(scene, 2, 25 * 3_600_000L, false);
        try {
            new ReportCommittingTask().run();
            new ReportRollbackingTask().run();
        } finally {
            // Clears the static maps so no entry leaks into other tests.
            BaseTcState.getCommittingMap().clear();
            BaseTcState.getRollbackingMap().clear();
        }

        assertTrue(refreshed(committing));
        assertTrue(refreshed(rollbacking));
        assertEquals(false, refreshed(justEntered));
        assertEquals(false, refreshed(alreadyCommitted));
        assertEquals(false, refreshed(pastTheWindow));
    }
}
