/*
 * Rolls back a global transaction branch by branch. rollback loads every branch in PREPARING,
 * ROLLBACK_FAILED or ROLLBACKING and moves each one to ROLLBACKING. It records a BRANCH_ROLLBACK
 * action log, runs the TCC rollback invoker for TCC transactions, and then marks the branch
 * ROLLBACKED or ROLLBACK_FAILED. A failing branch does not stop the loop; failed branch ids are
 * collected and raised together in one KdtxException. The xid is added to the rollbacking map for
 * the whole call and removed in a finally block.
 */
package kd.bos.kdtx.server.state.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.state.adapter.UpdateBranchAdapter;

public class RollbackingState extends UpdateBranchAdapter {
    public RollbackingState() {
        this.name = GlobalTxStatus.ROLLBACKING.getName();
        this.state = GlobalTxStatus.ROLLBACKING;
    }

    @Override
    public void rollback() throws Exception {
        String rollbackingXid = KdtxRequestContext.get().getXid();
        try {
            rollbackingMapAdd(rollbackingXid);

            boolean shouldFail = false;
            List<String> failBranchIds = new ArrayList<>(4);

            // The first transition passes the three statuses a branch may be in when it is picked
            // up. The final transitions pass only ROLLBACKING.
            BranchStatus[] prrStatus = {BranchStatus.PREPARING, BranchStatus.ROLLBACK_FAILED, BranchStatus.ROLLBACKING};
            BranchStatus[] rollbackingStatus = {BranchStatus.ROLLBACKING};
            for (TxBranchInfo txBranchInfo : queryBranches(BranchStatus.PREPARING, BranchStatus.ROLLBACK_FAILED, BranchStatus.ROLLBACKING)) {
                long sid = txBranchInfo.getId();
                updateBranch(sid, BranchStatus.ROLLBACKING, prrStatus);

                long logId = TCCDBLogger.insertActionLog(ActionType.BRANCH_ROLLBACK, txBranchInfo.getBranchId());
                // The branch being rolled back is set on the request context for the duration of
                // the invoke, and cleared after the loop.
                KdtxRequestContext.get().setBranchId(txBranchInfo.getBranchId());
                int result = 0;
                String remark = null;
                try {
                    // Branches of a non-TCC transaction are counted as rolled back without any
                    // remote call.
                    if (DtxType.TCC.getCode() == getTxType()) {
                        invoke(txBranchInfo.getParas(), txBranchInfo.getParasBytes());
                    }
                    result = 1;

                } catch (Exception e) {
                    remark = e.getMessage();
                    result = -1;

                    updateBranch(sid, BranchStatus.ROLLBACK_FAILED, rollbackingStatus);

                    shouldFail = true;
                    failBranchIds.add(txBranchInfo.getBranchId());

                    ExceptionLogger.error(RollbackingState.class,
                            "KdtxMonitorLog branch rollback! xid: " + txBranchInfo.getXid() + " branchId: "
                                    + txBranchInfo.getBranchId(),
                            e);
                } finally {
                    // The action log receives the outcome, 1 or -1, whether or not the invoke
                    // threw.
                    TCCDBLogger.updateActionLog(logId, ActionType.BRANCH_ROLLBACK, result, remark);
                }
                // 回滚成功后再更新分支状态
                if (result == 1) {
                    updateBranch(sid, BranchStatus.ROLLBACKED, rollbackingStatus);
                }
            }

            KdtxRequestContext.get().setBranchId(null);

            if (shouldFail) {
                throw new KdtxException("branch rollback failed! Fail branch id: " + failBranchIds.toString());
            }
        } finally {
            // Removing the xid in finally ensures it leaves the map even when the aggregated
            // failure is thrown.
            rollbackingMapRemove(rollbackingXid);
        }
    }

    /**
     * A paras string that cannot be parsed throws here, and the caller records that as a failed
     * branch rollback.
     */
    private void invoke(String paras, byte[] parasBytes) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        DtxParas tccParas = objectMapper.readValue(paras, DtxParas.class);
        tccParas.setParasBytes(parasBytes);
        //调用分支事务回滚
        InvokerFactory.getTCCInvoker(InvokeType.BRANCH_ROLLBACK).doInvoke(tccParas);
    }
}
