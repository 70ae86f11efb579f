/*
 * Commits a global transaction. The state read from the database decides whether to act at all.
 * The status is then moved to COMMITTING, and the commit runs inline or, for an outermost async
 * transaction, on a thread pool. The commit step commits through the state, deletes business info,
 * fires the callback, completes compensation, and marks COMMITTED last; a failure at any stage
 * marks COMMIT_FAILED. In MQ mode nothing beyond the COMMITTING update runs here.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.exception.TxCommitFailException;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.async.AsyncServiceImpl;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.CommitFailedState;
import kd.bos.kdtx.server.state.impl.CommittingState;
import kd.bos.kdtx.server.state.impl.PreparingState;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class CommitTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(CommitTxAction.class);

    /**
     * A single static scheduler shared by every instance and thread.
     */
    private static final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

    @Override
    public void handle(Object... paras) throws Exception {

        TcState tcState = null;
        try {
            tcState = getStateObject();
            // 首次提交只处理准备中的事务，重试时还处理提交中或提交失败的事务
            if ((tcState instanceof PreparingState && !TcContext.get().isRetry())
                    || (((tcState instanceof CommitFailedState) || (tcState instanceof CommittingState) || (tcState instanceof PreparingState)) && TcContext.get().isRetry())) {
                boolean updated = tcState.updateTx(GlobalTxStatus.COMMITTING, null);
                // A failed update is tolerated only when the state was already COMMITTING;
                // otherwise the method returns without committing.
                if (!updated && !(tcState instanceof CommittingState) ) {
                    return;
                }

                if(!TcContext.get().isRunMqModel()) {
                    // Async commit applies only when it is requested and this is the outermost
                    // open transaction (depth 1).
                    if(TcContext.get().isAsyncCommit() && getNestTxSize() == 1) {
                        // Captured so the finally below pops this thread's xid once the handoff
                        // ends, whether or not it succeeded.
                        String curDealXid = KdtxRequestContext.get().getXid();
                        try {
                            if (TransCoordinatorConfig.isStandardThreadPool()) {
                                LOG.info("This KDTX committing is using the Java Standard ThreadPool.");
                                AsyncServiceImpl.executeAction(() -> {commit();});
                            } else {
                                ActionAsyncServiceImpl.asyncExecuteAfterCopyContext(() -> {commit();});
                            }
                        } catch (Exception e) {
                            // A failed handoff reaches the outer catch and marks COMMIT_FAILED.
                            LOG.error("execute Async Service ERROR.", e);
                            throw e;
                        } finally {
                            KdtxRequestContext.popDealedTx(curDealXid);
                        }
                        // Returns without waiting, so the outcome of the async commit does not
                        // reach this caller.
                        return;
                    }
                    // On the synchronous path, commit() pops the handled xid in its own finally.
                    commit();
                }
             }
        } catch (Exception e) {
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }
            LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
            throw new TxCommitFailException(e);
        }
    }

    private void commit() throws Exception {
        TcState tcState = null;
        String curDealXid = KdtxRequestContext.get().getXid();
        try {
            // The state is read again rather than reused from handle, so a worker thread acts on
            // the row's current status.
            tcState = getStateObject();
            tcState.commit(null);
            tcState.deleteBusinessInfo();
            TxCommonService.callback(TcContext.get().getXid(), true, false);
            compensateStrategyScheduler.autoCompensateComplete(TcContext.get().getXid());
            // COMMITTED is written last, so a failure in the callback or in compensation leaves
            // COMMIT_FAILED rather than a committed status.
            tcState.updateTx(GlobalTxStatus.COMMITTED, LocalTxLogStatus.PUBLISHED);
        } catch (Exception e) {
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }
            LOG.error("KdtxMonitorLog tx commit err -- xid: " + getXid(), e);
            // Rethrown so that, on the synchronous path, handle's catch wraps it in
            // TxCommitFailException.
            throw e;
        } finally {
            KdtxRequestContext.popDealedTx(curDealXid);
        }
    }

    /**
     * Prefers the TcContext xid and falls back to the request context when TcContext is absent or
     * its xid is empty.
     */
    private String getXid() {
        String xid;
        final TcContext tcContext = TcContext.get();
        if (tcContext != null && StringUtils.isNotEmpty(TcContext.get().getXid())) {
            xid = TcContext.get().getXid();
        } else {
            xid = KdtxRequestContext.get().getXid();
        }
        return xid;
    }
}
