/*
 * Records a branch's prepare outcome. After checking that the context carries a branch id, it
 * writes a BRANCH_REPORT action log containing the prepare result and exception supplied by the
 * caller. No transaction status is read or changed.
 */
package kd.bos.kdtx.server.action.branch.impl;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BranchReportAction implements BranchAction {

    private static final Log LOG = LogFactory.getLog(BranchReportAction.class);

    @Override
    public void handle(BranchActionParam param) throws Exception {
        // The log entry is keyed by branch id, so a missing id is rejected with KdtxException
        // before anything is written.
        if (TcContext.get().getBranchId() == null)
        {
            throw new KdtxException("BranchReportAction err: branch id can not be null -- xid: " + TcContext.get().getXid());
        }
        TCCDBLogger.insertActionLog(ActionType.BRANCH_REPORT, TcContext.get().getBranchId(), param.getBranchPrepareRet(), param.getBranchPrepareException());
    }

}
