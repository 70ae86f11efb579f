/*
 * Gives every transaction-coordinator state a fallback for each operation. The fallback refuses
 * the call by logging a warning with the current xid and state name, and does nothing more.
 * Subclasses override only the operations their state allows, so calling an operation in the wrong
 * state produces a warning instead of an exception. Operations that return a boolean signal
 * refusal with false, the same result as a failed conditional update.
 */
package kd.bos.kdtx.server.state.adapter;

import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.BaseTcState;

/**
 * tcState默认实现，默认所有状态下都无法操作
 */
public abstract class BaseTcAdapter extends BaseTcState {

    @Override
    public void commit(TxBranchInfo txBranchInfo) throws Exception {
        // Reads the xid from TcContext.get(), so these defaults expect a coordinator context to be
        // set on the thread.
        ExceptionLogger.warn(BaseTcAdapter.class,"[xid: "+TcContext.get().getXid()+"]"+
                "state is "+ name+" , can not commit!");
    }

    @Override
    public void rollback() throws Exception {
        ExceptionLogger.warn(BaseTcAdapter.class,"[xid: "+TcContext.get().getXid()+"]"+
                "state is "+ name+" , can not rollback!");
    }

    @Override
    public void saveTx() throws Exception {
        ExceptionLogger.warn(BaseTcAdapter.class,"[xid: "+TcContext.get().getXid()+"]"+
                "state is "+ name+" , can not saveTx!");
    }

    @Override
    public boolean updateTx(GlobalTxStatus txStatus,LocalTxLogStatus secondStatus) throws Exception {
        ExceptionLogger.warn(BaseTcAdapter.class,"[xid: "+TcContext.get().getXid()+"]"+
                "state is "+ name+" , can not updateTx!");
        return false;
    }

    @Override
    public void registerBranch() throws Exception {
        ExceptionLogger.warn( BaseTcAdapter.class,"[xid: "+TcContext.get().getXid()+"]"+
                "state is "+ name+" , can not registerBranch!");
    }

    @Override
    public boolean updateBranch(long id, BranchStatus branchStatus, BranchStatus[] originalStatuses) throws Exception {
        ExceptionLogger.warn(BaseTcAdapter.class,"[xid: "+TcContext.get().getXid()+"]"+
                "state is "+ name+" , can not updateBranch!");
        return false;
    }

    @Override
    public boolean deleteBusinessInfo() throws Exception {
        ExceptionLogger.warn(BaseTcAdapter.class,"[xid: "+TcContext.get().getXid()+"]"+" , can not deleteBusinessInfo!");
        return false;
    }

    @Override
    public void updateTxDisCardByParentXid(String parentXid) {
        // Builds the message from the parentXid argument instead of the thread context, so this
        // default needs no TcContext.
        ExceptionLogger.warn(BaseTcAdapter.class,"[xid: "+parentXid+"] , can not delTxByParentXid!");
    }
}
