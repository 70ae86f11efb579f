package kd.bos.kdtx.server;

import java.util.Arrays;
import java.util.concurrent.Callable;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.service.register.ServiceRegister;

/**
 * A fresh request of a business app on the test thread, and reads of the coordinator's tables.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Clears the thread's transaction contexts and sets up the caller of account 100001, user 7. */
    public static void newRequest() {
        // Clears state from the previous test, so its xid does not leak into the next begin.
        KdtxRequestContext.set(null);
        TcContext.remove();
        // Tenant t1 and account 100001 match the rows insertTx writes and the kd.accounts value
        // runTask sets.
        RequestContext rc = RequestContext.create();
        rc.setAccountId("100001");
        rc.setTenantId("t1");
        rc.setUserId("7");
        rc.setUserName("tester");
        rc.setTraceId("trace-1");
    }

    /** Inserts a transaction scene with a new code and returns the code. */
    public static String insertScene(String businessType) {
        long id = ID.genLongId();
        // The code comes from a fresh id, so scenes never clash in the shared tables. businessType
        // may be null.
        String code = "scene" + id;
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_tx_scenes(fid, fcode, fname, fbusiness_type, fcreate_time) VALUES (?,?,?,?,now())",
                new Object[]{id, code, "name of " + code, businessType});
        return code;
    }

    public static final String APP = "testapp";

    /** Registers TestParticipant as the branch dispatch service of APP, and clears its records. */
    public static void registerParticipant() {
        // The appId routes branch calls for APP to TestParticipant.
        ServiceRegister.registerService(DtxBranchDispatchService.class.getSimpleName(),
                "{\"implClassName\":\"" + TestParticipant.class.getName() + "\",\"appId\":\"" + APP + "\"}");
        // The records are static and outlive each test, so they are cleared here.
        TestParticipant.CALLS.clear();
        TestParticipant.FAILING.clear();
    }

    public static TxBusinessInfo business(String type, String... ids) {
        TxBusinessInfo info = new TxBusinessInfo();
        info.setFbusinessType(type);
        info.setBusinessIds(Arrays.asList(ids));
        return info;
    }

    /** A branch of APP calling the resource, as a participant registers it. */
    public static BranchActionParam branch(String resource, long seq, String bizId) {
        // These paras are stored as JSON on the branch and come back to the participant on commit
        // or rollback.
        DtxParas paras = new DtxParas();
        paras.setAppId(APP);
        paras.setResource(resource);
        paras.setSeq(seq);
        BranchActionParam param = new BranchActionParam();
        param.setResource(resource);
        param.setSeq(seq);
        param.setBizId(bizId);
        param.setParas(JsonUtils.getParasStr(paras));
        return param;
    }

    /** Sets the branch id of the request, as a participant's call carries it. */
    public static String branchId(String branchId) {
        // Needs a current KdtxRequestContext, so call it after begin. Passing null clears the
        // branch id.
        KdtxRequestContext.get().setBranchId(branchId);
        return branchId;
    }

    /** Waits up to 10 seconds for the condition. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 10,000 ms, checked every 50 ms, gives about 200 checks. An exception from the condition
        // ends the wait at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Begins a TCC transaction of the scene with one branch on resource "a", which TestParticipant
     * then refuses, and commits or rolls it back, leaving it COMMIT_FAILED or ROLLBACK_FAILED.
     */
    public static String failedTcc(String scene, boolean commit) throws Exception {
        TxDispatchServiceImpl service = new TxDispatchServiceImpl();
        service.begin(scene, "0", null, false, null);
        String xid = KdtxRequestContext.get().getXid();
        // The branch id is in the context only for registration, so the later commit or rollback
        // carries none.
        branchId("a-" + xid);
        service.branchRegister(branch("a", 0, null));
        branchId(null);
        // Added only after registration, so the refusal hits the commit or rollback.
        TestParticipant.FAILING.add("a");
        try {
            if (commit) {
                service.commit(false, null);
            } else {
                service.rollback(false, null);
            }
        } catch (KdtxException expected) {
            // the participant refused
        }
        // Leaves the thread with a fresh request, so the caller looks the transaction up by the
        // returned xid.
        newRequest();
        return xid;
    }

    /** Inserts a transaction row of the scene (by code) and returns its xid. */
    public static String insertTx(String scene, int status, int txType, int secondStatus, String routeKey) {
        String xid = String.valueOf(ID.genLongId());
        // The scene is found by code. An unknown code leaves fscenes_tx_id null. Tenant and
        // account match newRequest.
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_transaction(fid, fxid, ftx_type, fscenes_tx_id, fstatus, fsecondstatus, froutekey, "
                + "fmodel, ftenant_id, faccount_id, fcreate_time, fupdate_time) "
                + "VALUES (?,?,?,(SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?),?,?,?,'RPC','t1',100001,now(),now())",
                new Object[]{ID.genLongId(), xid, txType, scene, status, secondStatus, routeKey});
        return xid;
    }

    /** Inserts a retry row of the xid. */
    public static void insertRetry(String xid, int triggerType, int commitCount, int rollbackCount, long seq, int status) {
        DB.execute(DBRoute.base, "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, "
                + "fseq, fstatus, fcreate_time, fupdate_time) VALUES (?,?,?,?,?,?,?,now(),now())",
                new Object[]{ID.genLongId(), xid, triggerType, commitCount, rollbackCount, seq, status});
    }

    /** Runs a background task for the account of newRequest, with the given settings for its run. */
    public static void runTask(Runnable task, String... settings) {
        System.setProperty("kd.accounts", "t1:100001");
        // Settings come as name/value pairs. An odd count throws before the task runs.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        try {
            task.run();
        } finally {
            System.clearProperty("kd.accounts");
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty(settings[i]);
            }
        }
    }

    /** Runs the SQL on the coordinator's database. */
    public static void sql(String sql, Object... params) {
        DB.execute(DBRoute.base, sql, params);
    }

    /** The first column of the first row, or null. */
    public static Object one(String sql, Object... params) {
        // Only the first row is read.
        return DB.query(DBRoute.base, sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }
}
