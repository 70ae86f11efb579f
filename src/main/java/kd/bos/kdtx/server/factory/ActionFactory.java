/*
 * Maps each ActionType to a shared handler instance and keeps transaction-level actions (begin,
 * set business info, commit, rollback) apart from branch-level ones (register, report, commit and
 * their cascade variants). Both maps are filled once in the static initializer, keyed by the
 * type's name, and only read afterwards. A lookup rejects a null type with a KdtxException. A type
 * missing from the requested map, such as a branch type asked for as a tx action, yields null.
 */
package kd.bos.kdtx.server.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.action.branch.impl.BranchCommitAction;
import kd.bos.kdtx.server.action.branch.impl.BranchRegisterAction;
import kd.bos.kdtx.server.action.branch.impl.BranchReportAction;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.action.tx.impl.BeginTxAction;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.action.tx.impl.RollbackTxAction;
import kd.bos.kdtx.server.action.tx.impl.SetBusinessInfoAction;

public class ActionFactory {
    private static Map<String, TxAction> txActionMap= new HashMap<>();
    private static Map<String, BranchAction> branchActionMap= new HashMap<>();
    static {
        txActionMap.put(ActionType.TX_BEGIN.getName(), new BeginTxAction());
        txActionMap.put(ActionType.SET_BUSINESS_INFO.getName(), new SetBusinessInfoAction());
        txActionMap.put(ActionType.TX_COMMIT.getName(), new CommitTxAction());
        txActionMap.put(ActionType.TX_ROLLBACK.getName(), new RollbackTxAction());
        branchActionMap.put(ActionType.BRANCH_REGISTER.getName(), new BranchRegisterAction());
        branchActionMap.put(ActionType.BRANCH_REPORT.getName(), new BranchReportAction());
        branchActionMap.put(ActionType.BRANCH_COMMIT.getName(), new BranchCommitAction());
        // Cascade register and cascade commit are handled by separate new instances of the same
        // classes used for plain register and commit.
        branchActionMap.put(ActionType.CASCADE_BRANCH_REGISTER.getName(), new BranchRegisterAction());
        branchActionMap.put(ActionType.CASCADE_BRANCH_COMMIT.getName(), new BranchCommitAction());
    }

    public static TxAction getTxActionInstance(ActionType type) {
        if (type == null) {
            throw new KdtxException("action type can not be null");
        }
        return txActionMap.get(type.getName());
    }

    public static BranchAction getBranchActionInstance(ActionType type) {
        if (type == null) {
            throw new KdtxException("action type can not be null");
        }
        return branchActionMap.get(type.getName());
    }
}
