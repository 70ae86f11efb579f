/*
 * Routes distributed-transaction calls from the dispatch interface to two back ends: lifecycle and
 * branch actions go to a TransCoordinatorService, and compensation, log and scene queries pass
 * straight to CompensateService. Lifecycle calls and most branch calls clear the thread's
 * TcContext in a finally block, so the next call on the thread starts without it. begin first
 * parks any outer context for a local nested call, then builds a fresh one. commit and rollback
 * capture the xid up front and afterwards drop the context stored under it in TcContextUtil.
 */
package kd.bos.kdtx.server.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.ActionType;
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
import kd.bos.kdtx.common.param.TxActionParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.DtxTxDispatchService;
import kd.bos.kdtx.server.compensate.CompensateService;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.context.TcContextUtil;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.state.LookupLocalUtils;
import kd.bos.util.StringUtils;

/**
 * 处理事务转发请求的实现类
 */
public class TxDispatchServiceImpl implements DtxTxDispatchService {

    private final CompensateService compensateService = CompensateService.getCompensateService();

    /**
     * Each dispatcher instance owns its own coordinator; every transaction and branch action below
     * goes through it.
     */
    private final TransCoordinatorService transCoordinatorServiceImpl = new TransCoordinatorServiceImpl();

    /**
     * Does nothing when the thread has no TcContext. Otherwise, it acts only when lookup is local
     * and the request context already carries an xid: the outer context is parked in TcContextUtil
     * and removed from the thread.
     */
    private void nestContextDeal() {
        TcContext tc = TcContext.get();
        if (tc == null) {
            return;
        }
        // 本地调用时，先保存外层事务上下文，再清除当前上下文，以便新事务重新创建
        if (LookupLocalUtils.isLookUplocal() && StringUtils.isNotEmpty(KdtxRequestContext.get().getXid())) {
            // An entry already stored under this xid is kept, so the first saved outer context is
            // not overwritten by a later one.
            if (TcContextUtil.getTcContext(tc.getXid()) == null) {
                TcContextUtil.putTcContext(tc.getXid(), tc);
            }

            TcContext.remove();
        }

    }

    @Override
    public void begin(String code, String txType, TxBusinessInfo txBusinessInfo, boolean runModel, String dbRoute) throws Exception {
        TxActionParam param = new TxActionParam();
        param.setTxCode(code);
        param.setTxType(txType);
        param.setTxBusinessInfo(txBusinessInfo);
        // Must run before getOrCreate, so that the run mode and route below are set on a new
        // context and not on the outer transaction's.
        nestContextDeal();
        TcContext.getOrCreate().setRunMqModel(runModel);
        // A null or empty route leaves the context's route as it is.
        if (!StringUtils.isEmpty(dbRoute)) {
            TcContext.get().setDbRoute(dbRoute);
        }
        invokeHandleTx(ActionType.TX_BEGIN, param);
    }

    @Override
    public void commit(boolean async, TxInvokerAttachment commitAttachment) throws Exception {
        // The xid is read before invokeHandleTx, because that call removes the TcContext whatever
        // the outcome.
        String xid = KdtxRequestContext.get().getXid();
        // The callback attachment is registered before the coordinator runs the commit.
        TxCommonService.setCallback(commitAttachment);
        TcContext.getOrCreate().setAsyncCommit(async);
        invokeHandleTx(ActionType.TX_COMMIT);
        // Removed only after a successful commit; if invokeHandleTx throws, any context saved
        // under this xid stays in TcContextUtil.
        TcContextUtil.remove(xid);
    }

    @Override
    public void rollback(boolean async, TxInvokerAttachment rollbackAttachment) throws Exception {
        String xid = KdtxRequestContext.get().getXid();
        TxCommonService.setCallback(rollbackAttachment);
        TcContext.getOrCreate().setAsyncRollback(async);
        invokeHandleTx(ActionType.TX_ROLLBACK);
        TcContextUtil.remove(xid);
    }

    private void invokeHandleTx(ActionType actionType) throws Exception {
        invokeHandleTx(actionType, null);
    }

    /**
     * The finally clears the thread's context even when the coordinator throws, so a failed action
     * does not leave state for the next call on this thread.
     */
    private void invokeHandleTx(ActionType actionType, TxActionParam param) throws Exception {
        try {
            this.transCoordinatorServiceImpl.proxyHandleTx(actionType, param);
        } finally {
            TcContext.remove();
        }
    }

    @Override
    public void branchRegister(BranchActionParam param) throws Exception {
        try {
            this.transCoordinatorServiceImpl.proxyHandleBranch(ActionType.BRANCH_REGISTER, param);
        } finally {
            TcContext.remove();
        }
    }

    @Override
    public void setBusinessInfo(TxBusinessInfo txBusinessInfo) throws Exception {
        TxActionParam param = new TxActionParam();
        param.setTxBusinessInfo(txBusinessInfo);
        // Only the business info is set on the parameter; no transaction code or type is passed
        // for this action.
        invokeHandleTx(ActionType.SET_BUSINESS_INFO, param);
    }

    @Override
    public void registerCascadeBranch(BranchActionParam param) throws Exception {
        // Unlike branchRegister and branchReport, this call does not remove the TcContext
        // afterwards, so the context stays on the thread.
        this.transCoordinatorServiceImpl.proxyHandleBranch(ActionType.CASCADE_BRANCH_REGISTER, param);
    }

    @Override
    public void branchReport(BranchActionParam param) throws Exception {
        try {
            this.transCoordinatorServiceImpl.proxyHandleBranch(ActionType.BRANCH_REPORT, param);
        } finally {
            TcContext.remove();
        }
    }

    @Override
    public CompensateResponse manuallyRetry(List<Map<String, String>> info) {
        // Compensation and query methods from here on delegate directly and never read or clear
        // the TcContext.
        return compensateService.manuallyRetry(info);
    }

    @Override
    public CompensateResponse prepareTimeoutRollback(List<String> xids) {
        return compensateService.prepareTimeoutRollback(xids);
    }

    @Override
    public List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam listTxInfoParam) {
        return compensateService.listTxInfoDataSet(listTxInfoParam);
    }

    @Override
    public List<TxLogInfo> listTxLog(ListTxLogParam listTxLogParam) {
        return compensateService.listTxLog(listTxLogParam);
    }

    @Override
    public List<TxSceneInfo> queryTxSceneInfo() {
        return compensateService.queryTxSceneInfo();
    }

    @Override
    public void insertOrUpdateTxSceneInfo(TxSceneInfo txSceneInfo) {
        compensateService.insertOrUpdateTxSceneInfo(txSceneInfo);
    }

    @Override
    public TxSceneInfo getTxSceneInfoById(String id) {
        return compensateService.getTxSceneInfoById(id);
    }

    @Override
    public List<TxBusinessInfo> queryTxBusinessInfo(String businessType, List<String> businessIds) {
        return compensateService.queryBusinessInfo(businessType, businessIds);
    }

    @Override
    public List<BusinessEntryInfo> queryBusinessEntry(BusinessParam param) {
        return compensateService.queryBusinessEntry(param);
    }

    @Override
    public void unlockBusinessOrder(String xid) {
        compensateService.unlockBusinessOrder(xid);
    }

    @Override
    public Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId) {
        // Served by a static TxCommonService helper and not by the compensate service.
        return TxCommonService.queryRelativeTxBranchExecuteInfos(businessId);
    }

}
