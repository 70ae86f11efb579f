/*
 * Tests the retry tasks for stuck commits and rollbacks. Each test makes a transaction with
 * TestSupport.failedTcc and builds a CommitTask or RollbackTask with system properties set only
 * while it is built. It runs the task one or more times, then reads the transaction status, the
 * retry counters and sequence in t_cbs_dtx_retry_stat, and the sent messages. The system
 * properties and the participant's FAILING and CALLS state are shared by every test.
 */
package kd.bos.kdtx.server.tasks;

import static kd.bos.kdtx.server.TestSupport.await;
import static kd.bos.kdtx.server.TestSupport.one;
import static kd.bos.kdtx.server.TestSupport.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

class StatusTaskTest {

    /**
     * Runs before each test, so every test starts from a new request with the participant
     * registered again.
     */
    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        TestSupport.registerParticipant();
    }

    /** A task built while the settings hold, as the schedule builds it at start. */
    private static <T> T task(java.util.function.Supplier<T> constructor, String... settings) throws InterruptedException {
        Thread.sleep(5);
        // Settings alternate name and value, so ("kdtx.commit.timeout", "0") sets one property; an
        // odd count throws ArrayIndexOutOfBoundsException before the task is built.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        try {
            return constructor.get();
        } finally {
            // Cleared in finally, so the settings are gone even when the constructor throws; a
            // value set before the call is removed, not restored.
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty(settings[i]);
            }
        }
    }

    private static Object retryColumn(String column, String xid, int triggerType) {
        // The column name is spliced into the SQL text, while the xid and trigger type are bound
        // as parameters; an absent row is expected to read as null.
        return one("SELECT " + column + " FROM t_cbs_dtx_retry_stat WHERE fxid = ? AND ftrigger_type = ?", xid, triggerType);
    }

    /** A scene whose alarms go to a new user; returns {scene code, user id}. */
    private static String[] alarmedScene() {
        String scene = TestSupport.insertScene(null);
        // nanoTime gives each call its own user id, so alarmedTo matches only messages addressed
        // to this scene's alarm user.
        long user = System.nanoTime();
        TestSupport.sql("INSERT INTO t_cbs_dtx_alarm_user(fid, fbasedataid) VALUES ((SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?), ?)", scene, user);
        return new String[]{scene, String.valueOf(user)};
    }

    private static boolean alarmedTo(String user) {
        // The id travels as a string and is parsed back with Long.valueOf to compare with the
        // message's user ids.
        return MessageCenterServiceHelper.getSentMessages().stream().anyMatch(m -> m.getUserIds().contains(Long.valueOf(user)));
    }

    @Test
    void aStuckCommitIsRetriedAndCounted() throws Exception {
        String xid = TestSupport.failedTcc(TestSupport.insertScene(null), true);
        // With FAILING cleared, the participant's next commit succeeds, so one retry is enough.
        TestParticipant.FAILING.clear();

        // A timeout of "0" is set while the task is built.
        runTask(task(CommitTask::new, "kdtx.commit.timeout", "0"));

        // One run is expected to leave status 4 and a commit retry count of 1 in the type-3 row.
        assertEquals(4, one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals(1, retryColumn("fcommit_retry_count", xid, 3));
    }

    @Test
    void aCommitAtTheRetryMaximumGoesToManualCompensationAndWarns() throws Exception {
        String[] scene = alarmedScene();
        String xid = TestSupport.failedTcc(scene[0], true);
        // The maximum of 2 is passed both when the task is built and when it runs, so it holds at
        // either moment the task reads it.
        CommitTask task = task(CommitTask::new, "kdtx.commit.timeout", "0", "kdtx.commit.retryMax", "2");

        runTask(task, "kdtx.commit.retryMax", "2");
        // After the first run no type-2 row exists yet.
        assertEquals(null, retryColumn("fid", xid, 2));
        runTask(task, "kdtx.commit.retryMax", "2");

        assertEquals(2, retryColumn("fcommit_retry_count", xid, 3));
        // After the second run the type-2 row has sequence -1, and the transaction has 10 rows in
        // t_cbs_dtx_retry_schedule.
        assertEquals(-1L, retryColumn("fseq", xid, 2));
        assertEquals(10L, one("SELECT COUNT(1) FROM t_cbs_dtx_retry_schedule WHERE fxid = ?", xid));
        // The alarm is checked with await instead of a single read, because it is not assumed to
        // be sent by the time runTask returns.
        await(() -> alarmedTo(scene[1]));
        assertTrue(MessageCenterServiceHelper.getSentMessages().stream()
                .anyMatch(m -> m.getType().equals("warning") && m.getMessageContent().toString().contains(xid)));
        // A third run past the maximum must leave the count at 2.
        runTask(task, "kdtx.commit.retryMax", "2");
        assertEquals(2, retryColumn("fcommit_retry_count", xid, 3));
    }

    @Test
    void aStuckRollbackIsRetriedAndAtTheMaximumGoesToManualCompensation() throws Exception {
        String[] scene = alarmedScene();
        String xid = TestSupport.failedTcc(scene[0], false);
        RollbackTask task = task(RollbackTask::new, "kdtx.rollback.timeout", "0", "kdtx.rollback.retryMax", "2");

        runTask(task, "kdtx.rollback.retryMax", "2");
        assertEquals(1, retryColumn("frollback_retry_count", xid, 3));
        // By this point CALLS holds exactly two rollback calls on participant a, in order.
        assertEquals(List.of("rollback:a", "rollback:a"), TestParticipant.CALLS);
        // Clearing FAILING lets the second retry succeed.
        TestParticipant.FAILING.clear();
        runTask(task, "kdtx.rollback.retryMax", "2");

        // That success is expected to give status 5, a rollback count of 2 and a type-2 row with
        // sequence -1.
        assertEquals(5, one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals(2, retryColumn("frollback_retry_count", xid, 3));
        assertEquals(-1L, retryColumn("fseq", xid, 2));
    }
}
