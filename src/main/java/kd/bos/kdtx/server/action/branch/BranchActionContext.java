/*
 * Dispatches a branch action by type. The factory supplies the implementation, the type is
 * recorded in the thread's TcContext (which is created if absent), and then the action runs. The
 * chosen action stays in the field afterwards.
 */
package kd.bos.kdtx.server.action.branch;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.ActionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BranchActionContext {

    private static final Log LOG = LogFactory.getLog(BeginTxAction.class);

    private BranchAction branchAction;

    public void handle(ActionType actionType, BranchActionParam param) throws Exception {
        branchAction = ActionFactory.getBranchActionInstance(actionType);
        // Set before the action runs so that the action and anything it calls can read which
        // action type is in progress.
        TcContext.getOrCreate().setActionType(actionType);
        branchAction.handle(param);
    }

    public BranchAction getBranchAction() {
        return branchAction;
    }

    public void setBranchAction(BranchAction branchAction) {
        this.branchAction = branchAction;
    }
}
