/*
 * Tests TxDispatchServiceImpl.begin: the stored preparing transaction with its scene, model, route
 * key, context, business rows and begin log; failure on an unknown scene; and begins nested under
 * a branch, where the child stores its parent xid and source branch while certain types and
 * nesting beyond the configured depth are refused. begin puts the new xid into KdtxRequestContext,
 * and the branch registered in that context becomes the parent of the next begin.
 */
package kd.bos.kdtx.server.service.impl;

import static kd.bos.kdtx.server.TestSupport.branch;
import static kd.bos.kdtx.server.TestSupport.branchId;
import static kd.bos.kdtx.server.TestSupport.business;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.server.TestSupport;

class TxDispatchServiceBeginTest {

    private final TxDispatchServiceImpl service = new TxDispatchServiceImpl();

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
    }

    @Test
    void beginStoresAPreparingTransactionOfTheScene() throws Exception {
        String scene = TestSupport.insertScene(null);

        // Type "1", two order business ids, the MQ flag set and route key "biz"; each shows up in
        // the stored rows checked below.
        service.begin(scene, "1", business("order", "o1", "o2"), true, "biz");

        String xid = KdtxRequestContext.get().getXid();
        assertNotNull(xid);
        assertEquals(1, one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals(1, one("SELECT ftx_type FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals("MQ", one("SELECT fmodel FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals("biz", one("SELECT froutekey FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals(one("SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", scene),
                one("SELECT fscenes_tx_id FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        // The stored context is JSON carrying the request's user name.
        assertTrue(((String) one("SELECT fcontext FROM t_cbs_dtx_transaction WHERE fxid = ?", xid)).contains("\"userName\":\"tester\""));
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ? AND fbusiness_type = 'order'", xid));
        // The begin writes an action type 10 log with result 1.
        assertEquals(1, one("SELECT fresult FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 10", xid));
    }

    @Test
    void beginOfAnUnknownSceneFails() {
        assertThrows(TxBeginException.class, () -> service.begin("no-such-scene", "1", null, false, null));
    }

    @Test
    void beginUnderABranchStoresTheParentAndRefusesTccOrTooDeepNesting() throws Exception {
        String scene = TestSupport.insertScene(null);
        service.begin(scene, "1", null, false, null);
        String parent = KdtxRequestContext.get().getXid();
        // The id returned here is the one the child begun below stores as its source branch.
        String source = branchId("b-parent");
        service.branchRegister(branch("p.Branch", 1, null));

        // Under this branch a begin of type "0" is refused.
        assertThrows(TxBeginException.class, () -> service.begin(scene, "0", null, false, null));

        // A maximum nesting level of 1 refuses this child; the finally restores the default, which
        // allows the next begin.
        System.setProperty("kdtx.ec.nest.max_level", "1");
        try {
            assertThrows(TxBeginException.class, () -> service.begin(scene, "1", null, false, null));
        } finally {
            System.clearProperty("kdtx.ec.nest.max_level");
        }

        service.begin(scene, "1", null, false, null);
        String child = KdtxRequestContext.get().getXid();
        assertEquals(parent, one("SELECT fparent_xid FROM t_cbs_dtx_transaction WHERE fxid = ?", child));
        assertEquals(source, one("SELECT fsource_branch_id FROM t_cbs_dtx_transaction WHERE fxid = ?", child));

        // A fresh request starts a type "0" parent with a type 0 branch, and a type "1" child
        // under it is refused.
        TestSupport.newRequest();
        service.begin(scene, "0", null, false, null);
        branchId("b-tcc-parent");
        service.branchRegister(branch("p.Branch", 0, null));
        assertThrows(TxBeginException.class, () -> service.begin(scene, "1", null, false, null));
    }
}
