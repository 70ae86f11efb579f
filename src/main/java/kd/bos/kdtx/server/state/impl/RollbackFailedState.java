/*
 * Binds the ROLLBACK_FAILED name and enum to an UpdateTxAdapter and inherits all its behaviour
 * unchanged.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;

public class RollbackFailedState extends UpdateTxAdapter {
    public RollbackFailedState() {
        this.name = GlobalTxStatus.ROLLBACK_FAILED.getName();
        this.state = GlobalTxStatus.ROLLBACK_FAILED;
    }
}
