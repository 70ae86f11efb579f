/*
 * Rolls back a global transaction. Only PREPARING, ROLLBACKING and ROLLBACK_FAILED states are
 * handled. For non-TCC transactions, the rollback is refused once the business database's local
 * transaction log holds rows for the xid. The status then moves to ROLLBACKING and the rollback
 * runs inline or on a thread pool: it rolls back through the state, marks ROLLBACKED, removes
 * business info, fires the callback and completes compensation. Errors in handle become
 * TxRollbackFailException, while errors inside rollback() are logged and recorded as
 * ROLLBACK_FAILED without being rethrown.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.NoDbRouteException;
import kd.bos.kdtx.common.exception.TxRollbackFailException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.async.AsyncServiceImpl;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.state.impl.RollbackFailedState;
import kd.bos.kdtx.server.state.impl.RollbackingState;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class RollbackTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(RollbackTxAction.class);

    private static final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

    @Override
    public void handle(Object... paras) throws Exception {
        TcState tcState = null;
        try {
            tcState = getStateObject();
            // Any other state returns without changing anything.
            if (!(tcState instanceof PreparingState || tcState instanceof RollbackFailedState || tcState instanceof RollbackingState)) {
                return;
            }

            // TCC skips the local log check; for other types, existing local log rows make the
            // method return with the status unchanged.
            if(DtxType.TCC.getCode()!=((UpdateTxAdapter)tcState).getTxType() && isExistDtxLocalLog())
            {
                LOG.warn("最终一致模式本地事务表已存在数据，不能回滚");
                return;
            }

            boolean updated = tcState.updateTx(GlobalTxStatus.ROLLBACKING, null);
            // As in commit, a failed update is accepted only when the state is already
            // ROLLBACKING, so a retry can continue.
            if (!updated && !(tcState instanceof RollbackingState)) {
                return;
            }


            // Unlike commit, async rollback has no nesting-depth condition and no MQ-mode check.
            if (TcContext.get().isAsyncRollback()) {

                String curDealXid = KdtxRequestContext.get().getXid();
                try {
                    if (TransCoordinatorConfig.isStandardThreadPool()) {
                        LOG.info("This KDTX rollback is using the Java Standard ThreadPool.");
                        AsyncServiceImpl.executeAction(() -> {rollback();});
                    } else {
                        ActionAsyncServiceImpl.asyncExecuteAfterCopyContext(() -> {rollback();});
                    }
                } finally {
                    // Popped in this thread once the task is handed off; the task's rollback()
                    // performs its own pop in its finally.
                    KdtxRequestContext.popDealedTx(curDealXid);
                }
                return;
            }
            rollback();
        } catch (Exception e) {
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.ROLLBACK_FAILED, null);
            }
            LOG.error("tx rollback err -- xid: " + TcContext.get().getXid(), e);
            throw new TxRollbackFailException(e);
        }
    }

    private void rollback() throws Exception {
        TcState tcState = null;
        String curDealXid = KdtxRequestContext.get().getXid();
        try {
            tcState = getStateObject();
            // The state is reloaded, and work proceeds only if it still reads ROLLBACKING; if the
            // row has moved on by the time this runs, nothing is done.
            if (tcState instanceof RollbackingState ) {
                tcState.rollback();
                // Unlike commit, the final status is written before business info is deleted and
                // the callback fires.
                tcState.updateTx(GlobalTxStatus.ROLLBACKED, LocalTxLogStatus.ROLLBACKED);
                tcState.deleteBusinessInfo();
                TxCommonService.callback(KdtxRequestContext.get().getXid(), false, true);
                compensateStrategyScheduler.autoCompensateComplete(TcContext.get().getXid());
                LOG.info("TccMonitorLog | " + TcContext.get().getXid() + " | tx rollback");
            }
        } catch (Exception e) {
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.ROLLBACK_FAILED, null);
            }
            // The exception is not rethrown, so a synchronous caller returns normally; only the
            // ROLLBACK_FAILED status and this log show the failure.
            LOG.error("tx rollback err -- xid: " + TcContext.get().getXid(), e);
        } finally {
            KdtxRequestContext.popDealedTx(curDealXid);
        }
    }


    /**
     * Reads the transaction row's route key, then counts local log rows for the xid in the
     * database that key names; a missing or empty key counts as having no log.
     */
    private boolean isExistDtxLocalLog() throws NoDbRouteException {
        String sql = "SELECT froutekey FROM t_cbs_dtx_transaction  WHERE fxid = ?";
        String dbRouteStr = DB.query(DBRoute.base, sql, new Object[]{TcContext.get().getXid()}, (resultSet) -> {
            if (resultSet.next()) {
                return resultSet.getString(1);
            } else {
                return null;
            }
        });
        if (StringUtils.isEmpty(dbRouteStr)) {
            LOG.warn("dbRouteStr is empty.");
            return false;
        } else {
            return LocalTxDbHelper.localTxLogCount(DBRoute.of(dbRouteStr), TcContext.get().getXid()) > 0;
        }
    }
}
