/*
 * Contract that each coordinator state implements: commit, rollback, saving and updating the
 * global transaction and its branches, deleting business info, and discarding transactions by
 * parent xid.
 */
package kd.bos.kdtx.server.state;

import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.entity.TxBranchInfo;

/**
 * 事务协调器状态接口
 */
public interface TcState {
    /**
     * 提交事务
     */
    void commit(TxBranchInfo whereBranch) throws Exception;

    /**
     * 回滚事务
     */
    void rollback() throws Exception;

    /**
     * 保存事务
     */
    void saveTx() throws Exception;

    /**
     * 更新事务状态
     */
    boolean updateTx(GlobalTxStatus newState, LocalTxLogStatus localTxLogStatus) throws Exception;

    /**
     * 注册分支事务
     */
    void registerBranch() throws Exception;

    /**
     * 更新分支事务
     */
    boolean updateBranch(long id, BranchStatus newState, BranchStatus[] oldStatuses) throws Exception;


    boolean deleteBusinessInfo() throws Exception;

    /**
     * 根据父事务XID将事务置为废弃
     */
    void updateTxDisCardByParentXid(String xid);
}
