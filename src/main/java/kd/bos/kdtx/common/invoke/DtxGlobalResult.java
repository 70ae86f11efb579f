/*
 * Serializable record of how a transaction ended, as two boolean flags that a DtxResult carries.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * How a transaction ended.
 */
public class DtxGlobalResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both flags start false and are set separately; this class does not tie them to each other.
     */
    private boolean committed;
    private boolean rollbacked;

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public boolean isRollbacked() {
        return rollbacked;
    }

    public void setRollbacked(boolean rollbacked) {
        this.rollbacked = rollbacked;
    }
}
