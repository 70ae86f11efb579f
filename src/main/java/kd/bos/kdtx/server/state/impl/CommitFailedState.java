/*
 * State for a transaction whose commit failed; it may update the transaction row and delete
 * business records.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;

/**
 * 提交失败
 */
public class CommitFailedState extends UpdateTxAdapter {
    public CommitFailedState() {
        this.name = GlobalTxStatus.COMMIT_FAILED.getName();
        this.state = GlobalTxStatus.COMMIT_FAILED;
    }
}
