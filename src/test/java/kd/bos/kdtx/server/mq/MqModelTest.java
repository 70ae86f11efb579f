/*
 * Tests the MQ transaction model on the in-process MQ: consumer registration from the consumer
 * configs, branch messages that commit each branch and then the transaction, a failing branch that
 * is denied and then discarded, and callback messages that run an app's callback class. Branch
 * tests begin an MQ transaction, publish one DtxParas per branch through PublishManager and poll
 * the database, since consumers run asynchronously. MQFactory.get().getOutcomes() records each
 * message's ack, deny or discard with that prefix, which outcomes filters on.
 */
package kd.bos.kdtx.server.mq;

import static kd.bos.kdtx.server.TestSupport.APP;
import static kd.bos.kdtx.server.TestSupport.await;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.common.mq.PublishManager;
import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

class MqModelTest {

    private static final String CALLBACK_APP = "callbackapp";

    /**
     * Runs once for the class: the two properties exist only while ConsumerRegistryService is
     * registered, so the load-balanced queue for scene "busy" comes from them.
     */
    @BeforeAll
    static void registerConsumers() {
        System.setProperty("kdtx.mq.loadbalance.scenes", "busy");
        System.setProperty("kdtx.mq.branch.concurrency", "1");
        try {
            MQFactory.get().register(new ConsumerRegistryService());
        } finally {
            System.clearProperty("kdtx.mq.loadbalance.scenes");
            System.clearProperty("kdtx.mq.branch.concurrency");
        }
        // A second config adds a callback queue for CALLBACK_APP, consumed by CallbackConsumer
        // with concurrency 1.
        MQFactory.get().register(() -> "<root><region name=\"kdtx\"><queue name=\"callback\" appid=\"" + CALLBACK_APP + "\">"
                + "<consumer class=\"" + CallbackConsumer.class.getName() + "\" concurrency=\"1\"/></queue></region></root>");
    }

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        TestSupport.registerParticipant();
    }

    @Test
    void theConfigRegistersBranchConsumersPerQueueAndTheCallbackConsumer() {
        // The default queue and the balance queue of "busy" hold branch consumers; the callback
        // queue, looked up under another app id, still has a CallbackConsumer.
        assertInstanceOf(BranchConsumer.class, MQFactory.get().getConsumers("kdtx", "kdtxDefaultQueue", "bos").get(0));
        assertInstanceOf(BranchConsumer.class, MQFactory.get().getConsumers("kdtx", PublishManager.getBalanceQueueName("busy"), "bos").get(0));
        assertTrue(MQFactory.get().getConsumers("kdtx", "callback", "abcddcbakdtx").stream().anyMatch(CallbackConsumer.class::isInstance));
    }

    private String beginMq(String scene) throws Exception {
        // The true flag begins an MQ model transaction, as the begin test sees in fmodel.
        new TxDispatchServiceImpl().begin(scene, "1", null, true, null);
        return KdtxRequestContext.get().getXid();
    }

    /**
     * The branch id is built from resource and xid so each branch is distinct; seq orders the
     * branches and total gives how many belong to the transaction.
     */
    private DtxParas message(String xid, String scene, String resource, long seq, int total) {
        DtxParas paras = new DtxParas();
        paras.setXid(xid);
        paras.setBranchId(resource + "-" + xid);
        paras.setSeq(seq);
        paras.setTotalBranch(total);
        paras.setTxType("1");
        paras.setSceneCode(scene);
        paras.setAppId(APP);
        paras.setResource(resource);
        return paras;
    }

    private List<String> outcomes(String kind) {
        return MQFactory.get().getOutcomes().stream().filter(o -> o.startsWith(kind)).collect(Collectors.toList());
    }

    @Test
    void branchMessagesRegisterAndCommitEachBranchThenTheTransaction() throws Exception {
        String scene = TestSupport.insertScene(null);
        String xid = beginMq(scene);
        // Outcomes build up across tests, so acks are counted from the current total.
        int acked = outcomes("ack").size();

        try (MessagePublisher publisher = PublishManager.getPublisher(scene)) {
            publisher.publish(message(xid, scene, "a", 1, 2), APP);
            publisher.publish(message(xid, scene, "b", 2, 2), APP);
        }

        // Status 4 is awaited first; by then both branches were committed in seq order, both
        // branch rows are at status 4, one action type 30 log exists and two more acks follow.
        await(() -> Integer.valueOf(4).equals(one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid)));
        assertEquals(List.of("commit:a", "commit:b"), TestParticipant.CALLS);
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fxid = ? AND fstatus = 4", xid));
        assertEquals(1L, one("SELECT COUNT(1) FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 30", xid));
        await(() -> outcomes("ack").size() == acked + 2);
    }

    @Test
    void aFailingBranchIsDeniedThenDiscardedAndTheTransactionFails() throws Exception {
        String scene = TestSupport.insertScene(null);
        String xid = beginMq(scene);
        // Every call to the "bad" resource fails from here on.
        TestParticipant.FAILING.add("bad");

        try (MessagePublisher publisher = PublishManager.getPublisher(scene)) {
            publisher.publish(message(xid, scene, "bad", 1, 1), APP);
        }

        // The awaited state is two participant calls and a discard; the last denied message must
        // be the one discarded, and the transaction ends at status 7.
        await(() -> TestParticipant.CALLS.size() == 2 && !outcomes("discard").isEmpty());
        String denied = outcomes("deny").get(outcomes("deny").size() - 1).substring("deny:".length());
        assertTrue(outcomes("discard").contains("discard:" + denied));
        assertEquals(7, one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
    }

    @Test
    void callbacksRunTheNamedTopLevelOrInnerClassAndAreAckedEvenWhenTheyThrow() throws Exception {
        int acked = outcomes("ack").size();
        // Partitioned by app id, so the publish target app decides which consumer receives each
        // message.
        try (MessagePublisher publisher = MQFactory.get().createPartitionPublisher("kdtx", "callback", PartitionStrategy.APP_ID)) {
            publisher.publish(result("x1", TestCallback.class.getName(), false), CALLBACK_APP);
            publisher.publish(result("x2", TestCallback.Inner.class.getName(), true), CALLBACK_APP);
            publisher.publish(result("fail3", TestCallback.class.getName(), false), CALLBACK_APP);
            // Published for another app; only three acks are awaited, and this callback never
            // runs.
            publisher.publish(result("x4", TestCallback.class.getName(), false), "another app");
        }

        await(() -> outcomes("ack").size() == acked + 3);
        // fail3 threw, so it is missing here, yet it was among the acks; x4 is absent as well.
        assertEquals(List.of("top:x1", "inner:x2"), TestCallback.CALLED);
    }

    /**
     * The inner flag marks the named class as an inner class of the callback class.
     */
    private DtxResult result(String xid, String className, boolean innerClass) {
        DtxResult result = new DtxResult();
        result.setXid(xid);
        result.setCallbackClassName(className);
        result.setInnerClass(innerClass);
        return result;
    }
}
