/*
 * State for a committed transaction; every coordinator operation is refused with a logged warning.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.adapter.BaseTcAdapter;

/**
 * 已提交
 */
public class CommittedState extends BaseTcAdapter {
    public CommittedState() {
        this.name = GlobalTxStatus.COMMITTED.getName();
        this.state = GlobalTxStatus.COMMITTED;
    }

}
