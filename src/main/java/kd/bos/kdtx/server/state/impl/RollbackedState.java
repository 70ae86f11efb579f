/*
 * Binds the ROLLBACKED name and enum to a BaseTcAdapter and adds no behaviour of its own.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.adapter.BaseTcAdapter;

public class RollbackedState extends BaseTcAdapter {
    public RollbackedState() {
        this.name = GlobalTxStatus.ROLLBACKED.getName();
        this.state = GlobalTxStatus.ROLLBACKED;
    }
}
