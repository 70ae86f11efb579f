/*
 * Tests PrepareTask on transactions that timed out while preparing. Each case begins transactions
 * in new request contexts and adds local rows on a database route or a cache flag, then runs a
 * task built with a prepare timeout of 0. It checks whether the task committed, rolled back,
 * republished or skipped each one. TestParticipant.CALLS shows which branch calls were made, and
 * RecordingConsumer receives what is published. The last case shows that a "kdtx.prepare-task" key
 * held in Redis by another value makes a run skip.
 */
package kd.bos.kdtx.server.tasks;

import static kd.bos.kdtx.server.TestSupport.APP;
import static kd.bos.kdtx.server.TestSupport.branch;
import static kd.bos.kdtx.server.TestSupport.branchId;
import static kd.bos.kdtx.server.TestSupport.one;
import static kd.bos.kdtx.server.TestSupport.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.sdk.init.TableInitConfig;
import kd.bos.kdtx.server.RecordingConsumer;
import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.mq.MQFactory;
import redis.clients.jedis.Jedis;

class PrepareTaskTest {

    private final TxDispatchServiceImpl service = new TxDispatchServiceImpl();

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        TestSupport.registerParticipant();
    }

    /** Begins a transaction of the type on the route, with a branch on the resource when one is given. */
    private String begin(String scene, String txType, String route, String resource) throws Exception {
        // A new request context per begin gives each transaction its own xid, so one test can hold
        // several.
        TestSupport.newRequest();
        service.begin(scene, txType, null, false, route);
        String xid = KdtxRequestContext.get().getXid();
        if (resource != null) {
            branchId(resource + "-" + xid);
            service.branchRegister(branch(resource, 0, null));
        }
        return xid;
    }

    private static Object status(String xid) {
        return one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid);
    }

    /**
     * Writes a local log row on the route with the seq, resource and status under test, under the
     * test app.
     */
    private static void localLog(String route, String xid, long seq, String resource, int status) {
        DB.execute(DBRoute.of(route), "INSERT INTO t_dtx_local_tx_log(fid, fxid, fseq, fapp_id, fresource, fstatus) VALUES (?,?,?,?,?,?)",
                new Object[]{System.nanoTime(), xid, seq, APP, resource, status});
    }

    /** A prepare task that takes every PREPARING transaction as timed out. */
    private static PrepareTask timedOutTask() throws InterruptedException {
        // The pause makes every transaction begun so far older than a zero timeout.
        Thread.sleep(5);
        // The property is set only around the constructor and cleared right after, so later tests
        // do not see it.
        System.setProperty("kdtx.prepare.timeout", "0");
        try {
            return new PrepareTask();
        } finally {
            System.clearProperty("kdtx.prepare.timeout");
        }
    }

    @Test
    void timedOutTccTransactionsAreCommittedWhenTriedLocallyRolledBackOtherwiseAndLeftWhileTrying() throws Exception {
        String scene = TestSupport.insertScene(null);
        TableInitConfig.initLocalTable(DtxType.TCC.getCode(), DBRoute.of("tccdb"));
        String tried = begin(scene, "0", "tccdb", "tried");
        // A row in the local TCC table marks "tried" as run locally, which leads to commit.
        DB.execute(DBRoute.of("tccdb"), "INSERT INTO t_dtx_local_tcc(fid, fxid) VALUES (?,?)", new Object[]{System.nanoTime(), tried});
        String notTried = begin(scene, "0", "tccdb", "notTried");
        // With no route, "trying" is judged only by the long-try cache flag set below.
        String stillTrying = begin(scene, "0", null, "trying");
        // The branchLongTry cache key marks the transaction as still trying, so the task leaves it
        // at status 1.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("kdtx").put("kdtx_branchLongTry_" + stillTrying, "1");

        runTask(timedOutTask());

        assertEquals(4, status(tried));
        assertTrue(TestParticipant.CALLS.contains("commit:tried"));
        // "notTried" has no local row, so it is rolled back.
        assertEquals(5, status(notTried));
        assertTrue(TestParticipant.CALLS.contains("rollback:notTried"));
        assertEquals(1, status(stillTrying));
    }

    @Test
    void timedOutEcTransactionsReplayTheirLocalLogOrRollBack() throws Exception {
        String scene = TestSupport.insertScene(null);
        TableInitConfig.initLocalTable(DtxType.EC.getCode(), DBRoute.of("ecdb"));
        String replayed = begin(scene, "1", "ecdb", null);
        // Seq 1 is logged with status 2 and seq 2 with status 1; only seq 2's resource is called
        // when the log is replayed.
        localLog("ecdb", replayed, 1, "done-" + replayed, 2);
        localLog("ecdb", replayed, 2, "todo-" + replayed, 1);
        // With no route there is no local log to replay, so this one is rolled back.
        String noRoute = begin(scene, "1", null, null);

        runTask(timedOutTask());

        assertEquals(4, status(replayed));
        // Replay leaves both branches at status 4, including the one that was not called.
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fxid = ? AND fstatus = 4", replayed));
        assertTrue(TestParticipant.CALLS.contains("commit:todo-" + replayed));
        assertFalse(TestParticipant.CALLS.contains("commit:done-" + replayed));
        assertEquals(5, status(noRoute));
    }

    @Test
    void timedOutMqTransactionsPublishTheirBranches() throws Exception {
        String scene = TestSupport.insertScene(null);
        // Registers the per-scene queue "kdtxQueue_<scene>" so RecordingConsumer receives what the
        // task publishes.
        MQFactory.get().register(() -> "<root><region name=\"kdtx\"><queue name=\"kdtxQueue_" + scene + "\" appid=\"bos\">"
                + "<consumer class=\"" + RecordingConsumer.class.getName() + "\" concurrency=\"1\"/></queue></region></root>");
        TableInitConfig.initLocalTable(DtxType.SIMPLEEC.getCode(), DBRoute.of("ecdb"));
        TestSupport.newRequest();
        // Type "2" begun with true and route "ecdb", which holds the local log the task reads.
        service.begin(scene, "2", null, true, "ecdb");
        String xid = KdtxRequestContext.get().getXid();
        localLog("ecdb", xid, 1, "mq.Receiver", 1);
        // Clears anything received earlier, so the poll below sees only this run's message.
        RecordingConsumer.RECEIVED.clear();

        // Names the scene in the load-balance scene list while the task runs.
        runTask(timedOutTask(), "kdtx.mq.loadbalance.scenes", scene);

        DtxParas published = assertInstanceOf(DtxParas.class, RecordingConsumer.RECEIVED.poll(10, TimeUnit.SECONDS));
        assertEquals(xid, published.getXid());
        assertEquals("mq.Receiver", published.getResource());
        assertEquals(1, published.getTotalBranch());
        // The message is flagged as a task retry, and publishing leaves the transaction at status
        // 1.
        assertTrue(published.isTaskRetry());
        assertEquals(1, status(xid));
    }

    @Test
    void aLockHeldByAnotherNodeSkipsTheRun() throws Exception {
        String xid = begin(TestSupport.insertScene(null), "0", null, "locked");
        // Connects to the Redis server named by "redis.serversForSessionless" to hold the task's
        // lock key.
        try (Jedis jedis = new Jedis(URI.create(System.getProperty("redis.serversForSessionless")))) {
            jedis.set("kdtx.prepare-task", "another-node");
            try {
                runTask(timedOutTask());
                // With the key held, the run does nothing and leaves the key's value unchanged.
                assertEquals(1, status(xid));
                assertEquals("another-node", jedis.get("kdtx.prepare-task"));
            } finally {
                // Deletes the key even when an assertion fails, so later runs are not blocked.
                jedis.del("kdtx.prepare-task");
            }
        }
        runTask(timedOutTask());
        // Once the key is gone, the same task rolls the transaction back to status 5.
        assertEquals(5, status(xid));
    }
}
