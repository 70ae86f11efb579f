/*
 * Looks up the transaction-level action for a type and runs it with no arguments, so
 * implementations receive an empty paras array; the chosen action stays in the field.
 */
package kd.bos.kdtx.server.action.tx;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.server.factory.ActionFactory;

public class TxActionContext {

    private TxAction txAction;

    public void handle(ActionType actionType) throws Exception {
        txAction = ActionFactory.getTxActionInstance(actionType);
        txAction.handle();
    }

    public TxAction getTxAction() {
        return txAction;
    }

    public void setTxAction(TxAction txAction) {
        this.txAction = txAction;
    }
}
