/*
 * Tests IdempotentRecordCleaner, which deletes old rows from t_dtx_idempotent on each route in the
 * tenant's route list. The test seeds one row two hours old and one new row on route "idemdb", and
 * runs the task with a list that also names an unknown route. The task still cleans "idemdb",
 * leaving only the new row.
 */
package kd.bos.kdtx.server.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.TestSupport;

class IdempotentRecordCleanerTest {

    @Test
    void cleansTheIdempotentRecordsOfEachRouteOfTheTenantOlderThanTheProtectionPeriod() {
        TestSupport.newRequest();
        DBRoute route = DBRoute.of("idemdb");
        DB.execute(route, "CREATE TABLE IF NOT EXISTS t_dtx_idempotent (fid BIGINT PRIMARY KEY, fcreate_time TIMESTAMP)", null);
        DB.execute(route, "DELETE FROM t_dtx_idempotent", null);
        // Row 1 is two hours old and row 2 is new, so only row 1 is past the protection period.
        DB.execute(route, "INSERT INTO t_dtx_idempotent VALUES (1, DATEADD(HOUR, -2, NOW())), (2, NOW())", null);

        // The unknown route "missingdb" in the list does not stop the cleanup of "idemdb".
        TestSupport.runTask(new IdempotentRecordCleaner(), "t1_idem.dbroute.list", "idemdb,missingdb");

        assertEquals(Long.valueOf(2), DB.query(route, "SELECT fid FROM t_dtx_idempotent", rs -> rs.next() ? rs.getLong(1) : null));
    }
}
