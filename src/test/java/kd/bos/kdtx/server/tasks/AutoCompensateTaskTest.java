/*
 * Tests automatic compensation. The first test runs AutoCompensateTask over retry schedules for a
 * failed transaction and waits until the transaction reaches status 4. The second uses
 * CompensateStrategyScheduler directly: joinAutoCompensate writes schedule rows only once a retry
 * row exists, and updateScheduleTask rebuilds a scene's schedule from a strategy assigned to it.
 */
package kd.bos.kdtx.server.tasks;

import static kd.bos.kdtx.server.TestSupport.insertRetry;
import static kd.bos.kdtx.server.TestSupport.insertTx;
import static kd.bos.kdtx.server.TestSupport.one;
import static kd.bos.kdtx.server.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;

class AutoCompensateTaskTest {

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        TestSupport.registerParticipant();
    }

    @Test
    void expiredSchedulesAreCompensatedAsAutoCompensationAndDeleted() throws Exception {
        // Produces a transaction whose commit failed, with participants set to refuse.
        String xid = TestSupport.failedTcc(TestSupport.insertScene(null), true);
        // Lets participants succeed, so the compensation triggered by the task can commit.
        TestParticipant.FAILING.clear();
        sql("INSERT INTO t_cbs_dtx_retry_schedule(fid, fxid, fschedule_time) VALUES (?,?,DATEADD(MINUTE, -1, NOW()))", System.nanoTime(), xid);
        // One schedule is already due and one is a day ahead.
        sql("INSERT INTO t_cbs_dtx_retry_schedule(fid, fxid, fschedule_time) VALUES (?,?,DATEADD(DAY, 1, NOW()))", System.nanoTime(), xid);

        TestSupport.runTask(new AutoCompensateTask());

        // Compensation runs off the task thread, so the status is polled.
        TestSupport.await(() -> Integer.valueOf(4).equals(one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid)));
        // The compensating commit is logged as action type 30 with trigger type 4.
        assertEquals(1, one("SELECT fresult FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 30 AND ftrigger_type = 4", xid));
        // Both schedule rows are gone after success, including the one not yet due.
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_schedule WHERE fxid = ?", xid));
    }

    @Test
    void updateScheduleTaskReschedulesTheSceneUnderItsCustomStrategy() {
        String scene = TestSupport.insertScene(null);
        long sceneId = (Long) one("SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", scene);
        String xid = insertTx(scene, 7, 1, 0, null);
        new CompensateStrategyScheduler().joinAutoCompensate(xid);
        // Without a retry row, joining auto compensation writes no schedule.
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_schedule WHERE fxid = ?", xid));
        insertRetry(xid, 2, 0, 0, -1, 0);
        new CompensateStrategyScheduler().joinAutoCompensate(xid);
        // After a retry row is inserted, the default strategy writes 10 schedule rows.
        assertEquals(10L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_schedule WHERE fxid = ?", xid));
        long strategy = System.nanoTime();
        sql("INSERT INTO t_cbs_dtx_retry_strategy(fid, fcode, fname, ftotal_days, fexpress) VALUES (?,'quick','quick',2,'2;1:2,2:1')", strategy);
        // Assigns the new strategy to the scene, with assign type 1 and the scene id as target.
        sql("INSERT INTO t_cbs_dtx_retry_assign(fid, fstrategy_id, fassign_type, ftarget_id) VALUES (?,?,1,?)", System.nanoTime(), strategy, sceneId);

        new CompensateStrategyScheduler().updateScheduleTask(sceneId);

        // Under the assigned strategy the scene's transaction has 3 schedule rows with the scene
        // as target.
        assertEquals(3L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_schedule WHERE fxid = ? AND ftarget_id = ?", xid, sceneId));
    }
}
