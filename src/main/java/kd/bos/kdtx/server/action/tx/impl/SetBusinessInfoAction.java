/*
 * Runs a transaction action by ignoring its arguments and calling saveTx on a
 * NotSetBusinessInfoState, which does the work.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.state.impl.NotSetBusinessInfoState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SetBusinessInfoAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(SetBusinessInfoAction.class);

    @Override
    public void handle(Object... paras) throws Exception {
        // Each call builds its own state object, so separate invocations of handle share no
        // instance.
        NotSetBusinessInfoState notSetBusinessInfoState = new NotSetBusinessInfoState();
        notSetBusinessInfoState.saveTx();
    }
}
