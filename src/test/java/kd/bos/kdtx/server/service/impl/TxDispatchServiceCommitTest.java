/*
 * Tests the commit path of TxDispatchServiceImpl with TestParticipant standing in for the branch
 * resources. Each test begins a transaction of type "0" that holds business id o1, then registers
 * one branch per resource with a branch id built from the resource and the xid. It commits, and
 * checks the participant call order and the stored branch, transaction, business and log rows.
 * TestParticipant.CALLS and FAILING are static and are reset through TestSupport before each test,
 * so tests depend on that setup running first.
 */
package kd.bos.kdtx.server.service.impl;

import static kd.bos.kdtx.server.TestSupport.APP;
import static kd.bos.kdtx.server.TestSupport.await;
import static kd.bos.kdtx.server.TestSupport.branch;
import static kd.bos.kdtx.server.TestSupport.branchId;
import static kd.bos.kdtx.server.TestSupport.business;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.CallbackInfo;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.server.RecordingConsumer;
import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;
import kd.bos.mq.MQFactory;

class TxDispatchServiceCommitTest {

    private final TxDispatchServiceImpl service = new TxDispatchServiceImpl();

    private String xid;

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        // Makes TestParticipant answer the commit and rollback calls that the server dispatches to
        // branch resources.
        TestSupport.registerParticipant();
    }

    /** Begins a TCC transaction locking order o1 and registers a branch for each resource. */
    private void beginWithBranches(String... resources) throws Exception {
        service.begin(TestSupport.insertScene("order"), "0", business("order", "o1"), false, null);
        xid = KdtxRequestContext.get().getXid();
        for (String resource : resources) {
            // Branch ids join the resource and the xid, so status() can find a branch from its
            // resource name alone.
            branchId(resource + "-" + xid);
            service.branchRegister(branch(resource, 0, "biz-" + resource));
        }
        // Clears the branch id after the last register, so the commit that follows runs with only
        // the xid in the context.
        branchId(null);
    }

    private Object status(String resource) {
        // Looks the branch up by branch id alone; the xid suffix keeps it unique across tests.
        return one("SELECT fstatus FROM t_cbs_dtx_branch WHERE fbranch_id = ?", resource + "-" + xid);
    }

    private Object txColumn(String column) {
        return one("SELECT " + column + " FROM t_cbs_dtx_transaction WHERE fxid = ?", xid);
    }

    @Test
    void commitCallsEachParticipantInSeqOrderWithTheLastReturnAndReleasesTheLocks() throws Exception {
        beginWithBranches("a", "b");

        service.commit(false, null);

        // Branches run in seq order, and the second call records "<-a", so b received a's return
        // value.
        assertEquals(List.of("commit:a", "commit:b<-a"), TestParticipant.CALLS);
        assertEquals(4, status("a"));
        assertEquals(4, status("b"));
        assertEquals(4, txColumn("fstatus"));
        assertEquals(2, txColumn("fsecondstatus"));
        // The "order" ids stored by begin are removed by the commit, while the two per-branch biz
        // id rows stay in place.
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ? AND fbusiness_type = 'order'", xid));
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ? AND fbusiness_type = 'kdtx-branch-bizId'", xid));
        // Each committed branch leaves a log row with action type 31 and result 1.
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 31 AND fresult = 1", xid));
    }

    @Test
    void aFailingParticipantStopsTheCommitAndFailsTheTransaction() throws Exception {
        beginWithBranches("a", "b", "c");
        // Makes TestParticipant refuse the commit of resource b.
        TestParticipant.FAILING.add("b");

        assertThrows(TxCommitFailException.class, () -> service.commit(false, null));

        // Commit stops at the first refusal: c is never called, a keeps status 4, b gets 7, and c
        // stays at its registered status 1.
        assertEquals(List.of("commit:a", "commit:b<-a"), TestParticipant.CALLS);
        assertEquals(4, status("a"));
        assertEquals(7, status("b"));
        assertEquals(1, status("c"));
        assertEquals(7, txColumn("fstatus"));
        // The global commit is logged as action type 30 with result -1, and b's branch log keeps
        // the participant's message.
        assertEquals(-1, one("SELECT fresult FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 30", xid));
        assertTrue(((String) one("SELECT fremark FROM t_cbs_dtx_logs WHERE fbranch_id = ? AND faction_type = 31", "b-" + xid))
                .contains("participant refuses b"));
    }

    @Test
    void commitWithACallbackPublishesTheResultToTheApp() throws Exception {
        // Registers a callback queue for APP consumed by RecordingConsumer, so the published
        // result can be read from RECEIVED.
        MQFactory.get().register(() -> "<root><region name=\"kdtx\"><queue name=\"callback\" appid=\"" + APP + "\">"
                + "<consumer class=\"" + RecordingConsumer.class.getName() + "\" concurrency=\"1\"/></queue></region></root>");
        beginWithBranches("a");
        CallbackInfo callbackInfo = new CallbackInfo();
        callbackInfo.setAppId(APP);
        callbackInfo.setClassName("x.Callback");
        TxInvokerAttachment attachment = new TxInvokerAttachment();
        attachment.setCallbackInfo(callbackInfo);

        service.commit(false, attachment);

        // The callback is stored as one string joined with '#', made of a leading 0, the app id
        // and the class name.
        assertEquals("0#" + APP + "#x.Callback", txColumn("fcallback"));
        // Waits up to ten seconds for the consumer to receive the published result.
        DtxResult result = assertInstanceOf(DtxResult.class, RecordingConsumer.RECEIVED.poll(10, TimeUnit.SECONDS));
        assertEquals(xid, result.getXid());
        assertTrue(result.getDtxGlobalResult().isCommitted());
        // The branch entry carries the value participant a returned, which is its resource name.
        assertEquals("a", result.getBranchList().get(0).getDtxResponse().getResult());
    }

    @Test
    void asyncCommitReturnsAndTheTransactionIsCommitted() throws Exception {
        beginWithBranches("a");

        // With async true the call returns before the work is done, so the status is polled until
        // it reaches 4.
        service.commit(true, null);

        await(() -> Integer.valueOf(4).equals(txColumn("fstatus")));
        assertEquals(List.of("commit:a"), TestParticipant.CALLS);
    }
}
