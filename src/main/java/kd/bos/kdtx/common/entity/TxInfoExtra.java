package kd.bos.kdtx.common.entity;

/**
 * A transaction row picked by a task, with its task retry row (t_cbs_dtx_retry_stat, trigger type 3).
 */
public class TxInfoExtra extends TxInfo {

    /**
     * 0 until set.
     */
    private int commitRetryCount;
    private int rollbackRetryCount;
    /**
     * Stays null until set.
     */
    private TempContextInfo tempContextInfo;

    public int getCommitRetryCount() {
        return commitRetryCount;
    }

    public void setCommitRetryCount(int commitRetryCount) {
        this.commitRetryCount = commitRetryCount;
    }

    public int getRollbackRetryCount() {
        return rollbackRetryCount;
    }

    public void setRollbackRetryCount(int rollbackRetryCount) {
        this.rollbackRetryCount = rollbackRetryCount;
    }

    public TempContextInfo getTempContextInfo() {
        return tempContextInfo;
    }

    public void setTempContextInfo(TempContextInfo tempContextInfo) {
        this.tempContextInfo = tempContextInfo;
    }

    /**
     * Boxed so the setter can take null when no row exists. Through the getter, a stored id of 0
     * and no row look the same.
     */
    private Long retryStatId;

    /** 0 when the transaction has no task retry row yet. */
    public long getRetryStatId() {
        return retryStatId == null ? 0L : retryStatId;
    }

    public void setRetryStatId(Long retryStatId) {
        this.retryStatId = retryStatId;
    }

}
