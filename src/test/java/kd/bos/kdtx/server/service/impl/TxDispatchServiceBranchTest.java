/*
 * Tests branch registration, cascade registration, prepare reports and business-id recording in
 * TxDispatchServiceImpl against the test database. Each test starts a fresh request context and
 * begins a global transaction, which leaves an xid in KdtxRequestContext. It sets the branch id
 * with TestSupport.branchId before each register call, then reads the stored rows back with plain
 * SQL. The xid field is filled only by begin, so begin must run before branchColumn.
 */
package kd.bos.kdtx.server.service.impl;

import static kd.bos.kdtx.server.TestSupport.branch;
import static kd.bos.kdtx.server.TestSupport.branchId;
import static kd.bos.kdtx.server.TestSupport.business;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.TestSupport;

class TxDispatchServiceBranchTest {

    /**
     * One service per test instance; the state under test lives in the database and the request
     * context, not in the service.
     */
    private final TxDispatchServiceImpl service = new TxDispatchServiceImpl();

    /**
     * Set by begin from the request context, and used as the fxid filter in every query below.
     */
    private String xid;

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
    }

    /**
     * Begins a transaction on a newly inserted scene with no business info, then captures the xid
     * that begin put in the context.
     */
    private void begin(String txType) throws Exception {
        service.begin(TestSupport.insertScene("order"), txType, null, false, null);
        xid = KdtxRequestContext.get().getXid();
    }

    /**
     * Reads one column of the branch row keyed by this test's xid and the given branch id. The
     * column name is joined into the SQL text, so only constant names are passed.
     */
    private Object branchColumn(String column, String branchId) {
        return one("SELECT " + column + " FROM t_cbs_dtx_branch WHERE fxid = ? AND fbranch_id = ?", xid, branchId);
    }

    @Test
    void tccBranchesGetTheNextSeq() throws Exception {
        // Type code "0": both branches pass seq 7, yet they are stored as 0 and 1, so the server
        // assigns the next number in order and ignores the caller's seq.
        begin("0");
        branchId("t0");
        service.branchRegister(branch("a.Try", 7, null));
        branchId("t1");
        service.branchRegister(branch("b.Try", 7, null));

        assertEquals(0L, branchColumn("fseq", "t0"));
        assertEquals(1L, branchColumn("fseq", "t1"));
        assertEquals(1, branchColumn("fstatus", "t1"));
        // Registering also writes a log row with action type 20 and result 1 for the branch.
        assertEquals(1, one("SELECT fresult FROM t_cbs_dtx_logs WHERE fxid = ? AND fbranch_id = ? AND faction_type = 20", xid, "t1"));
    }

    @Test
    void ecBranchesKeepTheCallersSeqOnceAndLocallyDoneOnesAreCommitted() throws Exception {
        // Type code "1": the caller's seq is kept, and biz ids are split on commas and stored
        // without the duplicate "biz1", which gives the two rows counted below.
        begin("1");
        branchId("e3");
        service.branchRegister(branch("a.Ec", 3, "biz1,biz2,biz1"));
        branchId("e3-again");
        // Same resource and seq 3 under a new branch id: no row is stored for it, so a seq is
        // registered only once.
        service.branchRegister(branch("a.Ec", 3, null));
        branchId("e5");
        BranchActionParam published = branch("b.Ec", 5, null);
        // A local status of PUBLISHED makes the branch start at status 4 instead of the 1 a plain
        // registration gets.
        published.setLocalStatus(LocalTxLogStatus.PUBLISHED.getCode());
        service.branchRegister(published);

        assertEquals(3L, branchColumn("fseq", "e3"));
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_branch WHERE fbranch_id = 'e3-again'"));
        assertEquals(1, branchColumn("fstatus", "e3"));
        assertEquals(4, branchColumn("fstatus", "e5"));
        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ? AND fbranch_id = 'e3' "
                + "AND fbusiness_type = 'kdtx-branch-bizId'", xid));
    }

    @Test
    void cascadeBranchesKeepTheirParentAndCascadeSeq() throws Exception {
        begin("1");
        branchId("parent");
        service.branchRegister(branch("a.Ec", 1, null));
        branchId("child");
        BranchActionParam child = branch("b.Ec", 1, null);
        child.setParentBranchId("parent");
        child.setCascadeSeq(2L);
        // The cascade call stores the parent id and cascade seq 2 on the child, while the plainly
        // registered parent keeps -1 in fchild_seq.
        service.registerCascadeBranch(child);

        assertEquals("parent", branchColumn("fparent_branch_id", "child"));
        assertEquals(2L, branchColumn("fchild_seq", "child"));
        assertEquals(-1L, branchColumn("fchild_seq", "parent"));
    }

    @Test
    void branchReportLogsThePrepareResult() throws Exception {
        begin("1");
        branchId("r1");
        BranchActionParam report = branch("a.Ec", 1, null);
        // A prepare result of -1 with its message is logged as action type 21, result -1, with the
        // message as the remark.
        report.setBranchPrepareRet(-1);
        report.setBranchPrepareException("stock is short");
        service.branchReport(report);

        assertEquals("stock is short", one("SELECT fremark FROM t_cbs_dtx_logs WHERE fxid = ? AND fbranch_id = 'r1' "
                + "AND faction_type = 21 AND fresult = -1", xid));
    }

    @Test
    void setBusinessInfoAddsEachNewIdOnce() throws Exception {
        // Begins with business ids for type "order" taken from the start, so o1 is already stored
        // before setBusinessInfo runs.
        service.begin(TestSupport.insertScene(null), "1", business("order", "o1"), false, null);
        xid = KdtxRequestContext.get().getXid();

        // Of o1, o2, o2 only o2 is new and it is stored once, so the "order" count goes from 1 to
        // 2.
        service.setBusinessInfo(business("order", "o1", "o2", "o2"));

        assertEquals(2L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ? AND fbusiness_type = 'order'", xid));
        assertEquals(1L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ? AND fbusiness_id = 'o2'", xid));
        // A 256-character business id makes setBusinessInfo throw.
        assertThrows(Exception.class, () -> service.setBusinessInfo(business("order", "o".repeat(256))));
    }
}
