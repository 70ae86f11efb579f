/*
 * Tests the coordinator's query and console calls on TxDispatchServiceImpl against real tables:
 * transaction lists and their filters, logs, scenes, business locks and unlocking. Rows come
 * either from service calls on a fresh request or from direct inserts of transaction and retry
 * rows. Each test makes its own scene, so lists filtered by scene id see only that test's rows.
 */
package kd.bos.kdtx.server.compensate;

import static kd.bos.kdtx.server.TestSupport.business;
import static kd.bos.kdtx.server.TestSupport.insertRetry;
import static kd.bos.kdtx.server.TestSupport.insertTx;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxListType;
import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.entity.TxBranchSceneInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.sdk.init.TableInitConfig;
import kd.bos.kdtx.server.TestSupport;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;

class CompensateServiceQueryTest {

    /**
     * JUnit Jupiter creates the test class anew for each test method, so each test gets its own
     * service object.
     */
    private final TxDispatchServiceImpl service = new TxDispatchServiceImpl();

    /**
     * Needed because begin leaves its xid in the thread's KdtxRequestContext, which would
     * otherwise carry into the next test.
     */
    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
    }

    /**
     * ListTxInfoParam takes the scene id as text. An unknown code yields the string "null" through
     * String.valueOf.
     */
    private static String sceneId(String scene) {
        return String.valueOf(one("SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", scene));
    }

    /**
     * Second status and transaction type of -1 apply no filter on those columns, as the second
     * test shows when it changes them.
     */
    private List<String> list(String scene, TxListType type, int status) {
        ListTxInfoParam param = new ListTxInfoParam();
        param.setTxListType(type);
        param.setStrTxSceneId(sceneId(scene));
        param.setStatus(status);
        param.setSecondStatus(-1);
        param.setTxType(-1);
        return service.listTxInfoDataSet(param).stream().map(TxRetryInfo::getXid).collect(Collectors.toList());
    }

    @Test
    void listTxInfoDataSetSelectsEachListAndStatusFilter() {
        String scene = TestSupport.insertScene(null);
        // Status 4 after one retry of trigger type 2, which the next test shows to count as a
        // manual retry.
        String repaired = insertTx(scene, 4, 1, 0, null);
        insertRetry(repaired, 2, 1, 0, -1, 0);
        // Status 7 with no manual commit retries yet but five of trigger type 3 (task retries), so
        // it still awaits handling.
        String toHandle = insertTx(scene, 7, 1, 0, null);
        insertRetry(toHandle, 2, 0, 0, -1, 0);
        insertRetry(toHandle, 3, 5, 0, -1, 0);
        // Status 7 although two manual retries were made, so it counts as failed handling.
        String stillFailing = insertTx(scene, 7, 1, 0, null);
        insertRetry(stillFailing, 2, 2, 0, -1, 0);
        // No retry row, so it appears only in TX_ALL and never in the exception lists.
        String preparing = insertTx(scene, 1, 1, 0, null);

        assertEquals(Set.of(repaired, toHandle, stillFailing, preparing), Set.copyOf(list(scene, TxListType.TX_ALL, 0)));
        assertEquals(Set.of(repaired, toHandle, stillFailing), Set.copyOf(list(scene, TxListType.EXCEPTION_TX_ALL, 0)));
        // Only toHandle qualifies: its manual count is 0, and its five task retries do not move it
        // out of this list.
        assertEquals(List.of(toHandle), list(scene, TxListType.EXCEPTION_TX_TO_HANDLE, 0));
        assertEquals(List.of(repaired), list(scene, TxListType.EXCEPTION_TX_HANDEL_SUCCESS, 0));
        assertEquals(List.of(stillFailing), list(scene, TxListType.EXCEPTION_TX_HANDEL_FAIL, 0));
        // Status filter 10 keeps only the status 4 row, while 11 keeps the rest (two of status 7
        // and one of status 1).
        assertEquals(List.of(repaired), list(scene, TxListType.TX_ALL, 10));
        assertEquals(Set.of(toHandle, stillFailing, preparing), Set.copyOf(list(scene, TxListType.TX_ALL, 11)));
        assertEquals(List.of(preparing), list(scene, TxListType.TX_ALL, 1));
    }

    @Test
    void listTxInfoDataSetShowsRetryCountsAndPagesAndFilters() {
        String scene = TestSupport.insertScene(null);
        // Status 7 with transaction type 2 and second status 3, so the type and second status
        // filters below tell the two rows apart.
        String first = insertTx(scene, 7, 2, 3, null);
        insertRetry(first, 2, 1, 0, -1, 0);
        insertRetry(first, 3, 4, 0, -1, 0);
        String second = insertTx(scene, 1, 1, 0, null);
        ListTxInfoParam param = new ListTxInfoParam();
        param.setTxListType(TxListType.TX_ALL);
        param.setStrTxSceneId(sceneId(scene));
        param.setSecondStatus(-1);
        param.setTxType(-1);
        param.setXid(first);

        // Retry counts are split by trigger type: type 2 gives the manual count 1 and type 3 the
        // task count 4. The mode is the 'RPC' that insertTx writes into fmodel.
        TxRetryInfo info = service.listTxInfoDataSet(param).get(0);
        assertEquals(1, info.getManCommitRetryCount());
        assertEquals(4, info.getTaskCommitRetryCount());
        assertEquals(3, info.getSecondStatus());
        assertEquals("RPC", info.getMode());

        param.setXid(null);
        param.setSplitPage(true);
        param.setLimit(1);
        // With two rows in the scene, a page of limit 1 from start 1 holds exactly one row.
        param.setStart(1);
        List<TxRetryInfo> page = service.listTxInfoDataSet(param);
        assertEquals(1, page.size());
        param.setSplitPage(false);
        param.setSecondStatus(3);
        assertEquals(List.of(first), service.listTxInfoDataSet(param).stream().map(TxRetryInfo::getXid).collect(Collectors.toList()));
        param.setSecondStatus(-1);
        // Type 1 leaves only second, because first was inserted with type 2; the creation-time
        // lower bound in 2000 excludes neither row.
        param.setTxType(1);
        param.setTxCreatedTimeFrom("2000-01-01 00:00:00");
        assertEquals(List.of(second), service.listTxInfoDataSet(param).stream().map(TxRetryInfo::getXid).collect(Collectors.toList()));
    }

    @Test
    void listTxLogNamesEachActionAndFiltersAndPages() throws Exception {
        String scene = TestSupport.insertScene(null);
        // begin logs one action and setBusinessInfo logs another, so the xid has exactly two log
        // rows.
        service.begin(scene, "1", business("order", "lock1"), false, null);
        String xid = KdtxRequestContext.get().getXid();
        service.setBusinessInfo(business("order", "lock2"));
        ListTxLogParam param = new ListTxLogParam();
        param.setXid(xid);

        List<TxLogInfo> logs = service.listTxLog(param);
        // Logs are sorted by action type before comparison so the check does not depend on the
        // order the query returns.
        assertEquals(List.of("TX_BEGIN", "SET_BUSINESS_INFO"),
                logs.stream().sorted(Comparator.comparing(TxLogInfo::getActionType)).map(TxLogInfo::getActionTypeDesc).collect(Collectors.toList()));

        // Together, action type 10 and result 1 narrow the two logs to one, so both filters apply
        // at once.
        param.setActionType(10);
        param.setResult(1);
        assertEquals(1, service.listTxLog(param).size());
        param.setActionType(0);
        param.setSplitPage(true);
        param.setLimit(1);
        param.setStart(1);
        assertEquals("TX_BEGIN", service.listTxLog(param).get(0).getActionTypeDesc());
    }

    @Test
    void scenesAreInsertedUpdatedAndReadThroughTheSqlFallback() {
        TxSceneInfo scene = new TxSceneInfo();
        // nanoTime keeps the code unique across runs, since the id is looked up again by code.
        scene.setCode("console" + System.nanoTime());
        scene.setName("console scene");
        scene.setBranchSceneInfoList(List.of(branchScene("b1")));
        service.insertOrUpdateTxSceneInfo(scene);
        String id = sceneId(scene.getCode());

        // With the id set, the same row is updated. The read below shows the new name and only b2
        // and b3, so b1 is replaced rather than kept.
        scene.setId(id);
        scene.setName("renamed");
        scene.setBranchSceneInfoList(List.of(branchScene("b2"), branchScene("b3")));
        service.insertOrUpdateTxSceneInfo(scene);

        TxSceneInfo read = service.getTxSceneInfoById(id);
        assertEquals("renamed", read.getName());
        assertEquals(List.of("b2", "b3"), read.getBranchSceneInfoList().stream().map(TxBranchSceneInfo::getCode).collect(Collectors.toList()));
        assertTrue(service.queryTxSceneInfo().stream().anyMatch(s -> s.getId().equals(id)));
        // An id with no scene row returns null instead of throwing.
        assertNull(service.getTxSceneInfoById("1"));
    }

    private static TxBranchSceneInfo branchScene(String code) {
        TxBranchSceneInfo info = new TxBranchSceneInfo();
        info.setCode(code);
        info.setName(code);
        return info;
    }

    @Test
    void businessLocksAreQueriedWithoutEcTransactionsThatLeftNoLocalLog() throws Exception {
        // Creates the local log table on lockdb before a row is written to it below.
        TableInitConfig.initLocalTable(DtxType.EC.getCode(), DBRoute.of("lockdb"));
        // A fresh business id keeps locks from earlier runs out of the counts.
        String lock = "lock" + System.nanoTime();
        String scene = TestSupport.insertScene(null);
        service.begin(scene, "1", business("order", lock), false, "lockdb");
        String withLog = KdtxRequestContext.get().getXid();
        // Gives only the first EC transaction a local log row with status 2. The second EC
        // transaction on lockdb gets none and drops out of queryTxBusinessInfo.
        DB.execute(DBRoute.of("lockdb"), "INSERT INTO t_dtx_local_tx_log(fid, fxid, fseq, fstatus) VALUES (?,?,0,2)", new Object[]{System.nanoTime(), withLog});
        // A new request clears the xid so the next begin starts its own transaction.
        TestSupport.newRequest();
        service.begin(scene, "1", business("order", lock), false, "lockdb");
        TestSupport.newRequest();
        service.begin(scene, "0", business("order", lock), false, null);
        String tcc = KdtxRequestContext.get().getXid();

        List<TxBusinessInfo> infos = service.queryTxBusinessInfo("order", List.of(lock));

        // The TCC transaction has no route and stays. Of the two EC transactions, only the one
        // with a local log is returned.
        assertEquals(Set.of(withLog, tcc), infos.stream().map(TxBusinessInfo::getFxid).collect(Collectors.toSet()));
        BusinessParam param = new BusinessParam();
        param.setBusinessId(lock);
        // Business entries ignore the local log, so all three locks are counted until limitSize 2
        // caps the result.
        assertEquals(3, service.queryBusinessEntry(param).size());
        param.setLimitSize(2);
        assertEquals(2, service.queryBusinessEntry(param).size());
        param.setLimitSize(0);
        param.setXid(tcc);
        List<BusinessEntryInfo> entries = service.queryBusinessEntry(param);
        assertEquals(tcc, entries.get(0).getXid());
        assertEquals("order", entries.get(0).getBusinessType());
    }

    @Test
    void unlockBusinessOrderWaitsForTheTimeoutThenDeletesTheLocksAndLogs() throws Exception {
        service.begin(TestSupport.insertScene(null), "1", business("order", "u1"), false, null);
        String xid = KdtxRequestContext.get().getXid();

        // Right after begin the default timeout has not passed, so unlocking fails with this exact
        // message.
        KdtxException early = assertThrows(KdtxException.class, () -> service.unlockBusinessOrder(xid));
        assertEquals("Already unlocked, or the unlocking time has not been reached yet.", early.getMessage());

        System.setProperty("kdtx.unlock.business.order.timeout", "0");
        try {
            // A timeout of 0 plus a short sleep guarantees some time has passed since begin; the
            // property is cleared afterwards so other tests keep the default.
            Thread.sleep(5);
            service.unlockBusinessOrder(xid);
        } finally {
            System.clearProperty("kdtx.unlock.business.order.timeout");
        }
        // After unlocking, the xid has no business rows left and one log of action type 11 with
        // result 1 whose remark starts with "unlock".
        assertEquals(0L, one("SELECT COUNT(1) FROM t_cbs_dtx_business WHERE fxid = ?", xid));
        assertEquals(1, one("SELECT fresult FROM t_cbs_dtx_logs WHERE fxid = ? AND faction_type = 11 AND fremark LIKE 'unlock%'", xid));
    }
}
