/*
 * Coordinator entry point that runs transaction-level and branch-level actions with per-request
 * context and an action log around each. The proxy methods first fill the thread's TcContext from
 * the parameters and the incoming KdtxRequestContext. proxyHandle then inserts a log row, runs
 * handleTx or handleBranch through a lambda, and updates the log with the outcome whether the
 * action succeeded or failed. For actions other than transaction begin, setContext also requires
 * an xid that already exists in the transaction table, and the branch register and report actions
 * also require a branch id.
 */
package kd.bos.kdtx.server.service.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.TxActionParam;
import kd.bos.kdtx.server.action.branch.BranchActionContext;
import kd.bos.kdtx.server.action.tx.TxActionContext;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class TransCoordinatorServiceImpl implements TransCoordinatorService {

    /**
     * Callback that lets proxyHandle wrap either handleTx or handleBranch in the same logging; it
     * may throw checked exceptions.
     */
    private interface TcHandler {
        void doHandle() throws Exception;
    }

    //代理方式调用事务服务-事务级
    public void proxyHandleTx(ActionType actionType, TxActionParam param) throws Exception {
        String txCode = null;
        String txType = null;
        TxBusinessInfo txBusinessInfo = null;
        // A null param is allowed here: the context then gets only the action type, and the xid
        // and branch id requirements in setContext still apply.
        if (param != null) {
            txCode = param.getTxCode();
            txType = param.getTxType();
            txBusinessInfo = param.getTxBusinessInfo();
        }
        setContext(actionType, txCode, null, txType, txBusinessInfo);
        proxyHandle(actionType,()->handleTx(actionType, param));
    }

    //代理方式调用事务服务-分支级
    public void proxyHandleBranch(ActionType actionType, BranchActionParam param) throws Exception {
        // param must be non-null here; the branch code goes into the context while the tx type and
        // business info stay unset.
        setContext(actionType, param.getTxCode(), param.getBranchCode(), null, null);
        proxyHandle(actionType,()->handleBranch(actionType, param));
    }

    @Override
    public void handleTx(ActionType actionType, TxActionParam param) throws Exception {
        assertActionTypeNotNull(actionType);
        //事务回查
        TxActionContext txActionContext = new TxActionContext();
        // param is not passed on; TxActionContext receives only the action type.
        txActionContext.handle(actionType);
    }

    @Override
    public void handleBranch(ActionType actionType, BranchActionParam param) throws Exception {
        assertActionTypeNotNull(actionType);
        //分支操作
        BranchActionContext branchActionContext = new BranchActionContext();
        branchActionContext.handle(actionType, param);
    }

    private void proxyHandle(ActionType actionType, TcHandler handler) throws Exception {
        // 根据请求的actionType，产生事务服务日志，并执行实际的处理方法
        long logId = 0;
        //log result, 1=success, -1=exception,0=default
        int result = 0;
        String remark = null;
        try {
            assertActionTypeNotNull(actionType);

            // If the action type check fails before this call, logId stays 0, and the finally
            // block still calls updateActionLog with id 0 and result -1.
            logId = TCCDBLogger.insertActionLog(actionType);

            //实际处理方法
            handler.doHandle();

            result = 1;
        } catch (Exception e) {
            result = -1;
            remark = e.getMessage();
            ExceptionLogger.error(TransCoordinatorServiceImpl.class,
                    "KdtxMonitorLog TransCoordinatorService handel err -- actionType: " + actionType + " xid: " + getXid());
            // The exception is rethrown so the caller sees the original; the update in finally
            // still records -1 and its message as the remark.
            throw e;
        } finally {
            TCCDBLogger.updateActionLog(logId, actionType, result, remark);
        }
    }

    /**
     * Null or empty values are skipped, so a value already in the thread's TcContext is kept
     * rather than cleared.
     */
    private void setContext(ActionType actionType, String txCode, String branchCode, String txType, TxBusinessInfo txBusinessInfo) throws Exception {
        TcContext tcContext = TcContext.getOrCreate();
        if(actionType != null) {
            tcContext.setActionType(actionType);
        }
        if(!StringUtils.isEmpty(txCode)) {
            tcContext.setTxCode(txCode);
        }
        if(!StringUtils.isEmpty(branchCode)) {
            tcContext.setBranchCode(branchCode);
        }
        if(!StringUtils.isEmpty(txType)) {
            tcContext.setTxType(txType);
        }
        if(txBusinessInfo != null) {
            if(!CollectionUtils.isEmpty(txBusinessInfo.getBusinessIds())) {
                tcContext.setContextBusinessIds(txBusinessInfo.getBusinessIds());
            }
            if(!StringUtils.isEmpty(txBusinessInfo.getFbusinessType())) {
                tcContext.setContextBusinessType(txBusinessInfo.getFbusinessType());
            }
        }

        // Transaction begin skips the branch id and xid requirements below.
        if (ActionType.TX_BEGIN == actionType) {
            return;
        }

        // 非开启事务
        if (ActionType.BRANCH_REGISTER == actionType || ActionType.BRANCH_REPORT == actionType || ActionType.CASCADE_BRANCH_REGISTER == actionType) {
            // The branch id comes from the request context, not from the parameters; if it is
            // missing, the call fails with BRANCHID_EMPTY along with the tx and branch codes.
            String bid = KdtxRequestContext.get().getBranchId();
            if (bid == null) {
                throw new KdtxException(DtxErrorCodeConstants.BRANCHID_EMPTY.getErrorMessage() + "txCode: " + txCode + " branchCode: " + branchCode);
            }
            tcContext.setBranchId(bid);
        }

        // The xid is read and checked only when TcContext.get() holds none yet; if one is already
        // set, the request xid and the database lookup are both skipped.
        if (TcContext.get().getXid() == null) {
            String xid = KdtxRequestContext.get().getXid();
            if (xid == null) {
                throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY.getErrorMessage() + "actionType: " + actionType);
            }
            assertXIDIfExist(xid);
            tcContext.setXid(xid);
        }
    }

    private void assertXIDIfExist(String xid) throws Exception {
        if (!isExist(xid)) {
            throw new KdtxException(DtxErrorCodeConstants.XID_NOT_EXISTS.getErrorMessage() + "xid: " + xid);
        }
    }

    private boolean isExist(String xid) {
        String querySql = "SELECT COUNT(1) FROM t_cbs_dtx_transaction WHERE fxid = ?";
        Object[] params = new Object[]{xid};
        // The lambda reads the single COUNT row, so any count above zero means the xid exists in
        // the transaction table.
        int count = DB.query(DBRoute.base, querySql, params, rs -> {
            rs.next();
            return rs.getInt(1);
        });
        return count > 0;
    }

    /**
     * Used only in the error log message; it prefers the TcContext xid and falls back to the
     * request context when there is no context or its xid is empty.
     */
    private String getXid() {
        TcContext tcContext = TcContext.get();
        String xid = null;
        if(tcContext == null || StringUtils.isEmpty(TcContext.get().getXid())) {
            xid =  KdtxRequestContext.get().getXid();
        } else {
            xid = TcContext.get().getXid();
        }
        return xid;
    }
}
