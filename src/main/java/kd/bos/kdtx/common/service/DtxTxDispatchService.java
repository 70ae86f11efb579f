/*
 * Declares the calls the coordinator serves. They cover the transaction life cycle (begin, commit,
 * rollback, branch registration and reports, business info), compensation calls that answer with a
 * CompensateResponse, console queries over transactions, logs, scenes and business locks, and
 * unlocking. In the tests begin runs first on a fresh request and places the new xid in
 * KdtxRequestContext. Branch calls there also set the branch id in that context before calling.
 */
package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;

/**
 * The coordinator's service for business apps and the console. The transaction and branch calls act
 * on the xid and branch id of the caller's KdtxRequestContext.
 */
public interface DtxTxDispatchService {

    /**
     * In the tests txType "0" begins a TCC transaction. dbRoute is either null or a route such as
     * "lockdb" whose database holds the local transaction log.
     */
    void begin(String code, String txType, TxBusinessInfo txBusinessInfo, boolean runModel, String dbRoute) throws Exception;

    /**
     * With async false the work is done before returning. In the tests a participant's refusal
     * then reaches the caller as KdtxException and leaves the transaction COMMIT_FAILED or
     * ROLLBACK_FAILED.
     */
    void commit(boolean async, TxInvokerAttachment commitAttachment) throws Exception;

    void rollback(boolean async, TxInvokerAttachment rollbackAttachment) throws Exception;

    void branchRegister(BranchActionParam param) throws Exception;

    void setBusinessInfo(TxBusinessInfo txBusinessInfo) throws Exception;

    void registerCascadeBranch(BranchActionParam param) throws Exception;

    void branchReport(BranchActionParam param) throws Exception;

    CompensateResponse manuallyRetry(List<Map<String, String>> info);

    CompensateResponse prepareTimeoutRollback(List<String> xids);

    List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam listTxInfoParam);

    List<TxLogInfo> listTxLog(ListTxLogParam listTxLogParam);

    List<TxSceneInfo> queryTxSceneInfo();

    void insertOrUpdateTxSceneInfo(TxSceneInfo txSceneInfo);

    TxSceneInfo getTxSceneInfoById(String id);

    List<TxBusinessInfo> queryTxBusinessInfo(String businessType, List<String> businessIds);

    List<BusinessEntryInfo> queryBusinessEntry(BusinessParam param);

    /**
     * Throws KdtxException if the lock is already gone or kdtx.unlock.business.order.timeout has
     * not yet passed. Otherwise it deletes the xid's business rows and logs the unlock.
     */
    void unlockBusinessOrder(String xid);

    Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId);
}
