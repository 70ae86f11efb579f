package kd.bos.kdtx.server.service.impl;

import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

        service.begin(scene, "1", null, false, null);

        String xid = KdtxRequestContext.get().getXid();
        assertNotNull(xid);
        assertEquals(1, one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
        assertEquals(1, one("SELECT ftx_type FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));
    }

    @Test
    void beginOfAnUnknownSceneFails() {
        assertThrows(TxBeginException.class, () -> service.begin("no-such-scene", "1", null, false, null));
    }
}
