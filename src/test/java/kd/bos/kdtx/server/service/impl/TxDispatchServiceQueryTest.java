/*
 * Tests the query and guard paths of TxDispatchServiceImpl. The first test produces a failed
 * commit and checks that queryRelativeTxBranchExecuteInfos, looked up by business id, gives each
 * branch's status text, branch scene code and latest error, grouped by xid. The second checks the
 * messages that commit, rollback and branchRegister throw when the context lacks an xid or branch
 * id, or holds an xid that is not stored.
 */
package kd.bos.kdtx.server.service.impl;

import static kd.bos.kdtx.server.TestSupport.branch;
import static kd.bos.kdtx.server.TestSupport.branchId;
import static kd.bos.kdtx.server.TestSupport.business;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.TestParticipant;
import kd.bos.kdtx.server.TestSupport;

class TxDispatchServiceQueryTest {

    private final TxDispatchServiceImpl service = new TxDispatchServiceImpl();

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        TestSupport.registerParticipant();
    }

    @Test
    void relativeBranchesOfABusinessIdCarryStatusSceneAndLatestError() throws Exception {
        String scene = TestSupport.insertScene(null);
        // Adds a branch scene "pay" under the new transaction scene, so a branch that names it can
        // report a scene code.
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_branch_scenes(fentryid, fid, fcode, fname) VALUES (?,?,?,?)",
                new Object[]{System.nanoTime(), one("SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", scene), "pay", "payment"});
        // The nanoTime suffix keeps the business id unique, because the query below looks
        // transactions up by it.
        String bizId = "invoice-" + System.nanoTime();
        service.begin(scene, "0", business("invoice", bizId), false, null);
        String xid = KdtxRequestContext.get().getXid();
        branchId("ok-" + xid);
        service.branchRegister(branch("ok", 0, null));
        branchId("bad-" + xid);
        BranchActionParam bad = branch("bad", 0, null);
        // Only the failing branch names the transaction scene and branch code, so only it should
        // report "pay".
        bad.setTxCode(scene);
        bad.setBranchCode("pay");
        service.branchRegister(bad);
        branchId(null);
        TestParticipant.FAILING.add("bad");
        // Participant "bad" refuses, so the commit throws and leaves one failed branch and one
        // committed branch.
        assertThrows(KdtxException.class, () -> service.commit(false, null));

        // The result maps each xid that holds the business id to its branches.
        Map<String, List<BranchExecuteInfo>> infos = service.queryRelativeTxBranchExecuteInfos(bizId);

        List<BranchExecuteInfo> branches = infos.get(xid);
        // Sorting by branch id puts "bad-…" before "ok-…", which fixes the indexes used below.
        branches.sort(Comparator.comparing(BranchExecuteInfo::getBranchId));
        BranchExecuteInfo failed = branches.get(0);
        assertEquals("bad-" + xid, failed.getBranchId());
        assertEquals("commit failed", failed.getBranchStatusDesc());
        assertEquals("pay", failed.getBranchSceneCode());
        assertTrue(failed.getBranchError().contains("participant refuses bad"));
        assertEquals("committed", branches.get(1).getBranchStatusDesc());
        assertNull(branches.get(1).getBranchError());
        // An empty business id gives an empty map.
        assertTrue(service.queryRelativeTxBranchExecuteInfos("").isEmpty());
    }

    @Test
    void callsWithoutXidOrBranchIdOrWithAnUnknownXidFail() throws Exception {
        // The new request context has no xid yet, so commit fails before touching the database.
        KdtxException noXid = assertThrows(KdtxException.class, () -> service.commit(false, null));
        assertTrue(noXid.getMessage().startsWith("xid is empty"));

        // An xid that was never begun is rejected with a different message.
        KdtxRequestContext.get().setXid("123456");
        KdtxException unknown = assertThrows(KdtxException.class, () -> service.rollback(false, null));
        assertTrue(unknown.getMessage().startsWith("xid does not exist"));

        // Begin stores a real xid in the context, but no branch id has been set yet.
        service.begin(TestSupport.insertScene(null), "1", null, false, null);
        KdtxException noBranch = assertThrows(KdtxException.class, () -> service.branchRegister(branch("a", 1, null)));
        assertTrue(noBranch.getMessage().startsWith("branch id is empty"));
        // The rejected registration wrote no action-20 log row.
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 20",
                KdtxRequestContext.get().getXid()));
    }
}
