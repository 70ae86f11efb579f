/*
 * Resolves a global-transaction status code to the coordinator state object that handles it, with
 * one entry for each of the eight GlobalTxStatus values listed, from NOT_FOUND through
 * ROLLBACK_FAILED. The instances are built once in the static initializer, and the same object is
 * returned on every lookup, so all callers and threads share them.
 */
package kd.bos.kdtx.server.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.NotFoundState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.state.impl.RollbackFailedState;
import kd.bos.kdtx.server.state.impl.RollbackedState;
import kd.bos.kdtx.server.state.impl.RollbackingState;

/**
 * 管理和分配事务协调者的各服务状态
 *
 */
public class StateFactory {
    private static Map<Integer, BaseTcState> transCoordinatorMap= new HashMap<>();
    static {
        transCoordinatorMap.put(GlobalTxStatus.NOT_FOUND.getCode(), new NotFoundState());
        transCoordinatorMap.put(GlobalTxStatus.PREPARING.getCode(), new PreparingState());
        transCoordinatorMap.put(GlobalTxStatus.COMMITTING.getCode(), new CommittingState());
        transCoordinatorMap.put(GlobalTxStatus.COMMITTED.getCode(), new CommittedState());
        transCoordinatorMap.put(GlobalTxStatus.COMMIT_FAILED.getCode(), new CommitFailedState());
        transCoordinatorMap.put(GlobalTxStatus.ROLLBACKING.getCode(), new RollbackingState());
        transCoordinatorMap.put(GlobalTxStatus.ROLLBACKED.getCode(), new RollbackedState());
        transCoordinatorMap.put(GlobalTxStatus.ROLLBACK_FAILED.getCode(), new RollbackFailedState());
    }
    /**
     * The int is boxed to match the Integer keys. A code not registered above returns null rather
     * than the NOT_FOUND state, so the result can be null.
     */
    public static BaseTcState getInstance(int stateType) {
        return transCoordinatorMap.get(stateType);
    }

}
