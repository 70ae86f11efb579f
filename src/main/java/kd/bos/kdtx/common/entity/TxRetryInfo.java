/*
 * Holds a transaction, or one of its branches, together with its retry counts for display, as a
 * serializable bean with plain getters and setters. The four counters cover task and manual
 * retries, each for commit and rollback, and all read 0 until set. status, secondStatus and
 * compensateStatus are raw ints with no enum conversion, so any value is kept as given. parentXid
 * and secondBranchSeq stay null and 0 unless the caller fills them.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A transaction (or SIMPLEEC branch) with its retry counts, for the console.
 */
public class TxRetryInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private String xid;
    /**
     * Held by reference and may be null.
     */
    private Date txCreatedTime;
    /**
     * A long id with no check that the scene exists; 0 until set.
     */
    private long txSceneId;
    private int status;
    /**
     * A second status field separate from status; the two are set independently and nothing keeps
     * them consistent.
     */
    private int secondStatus;
    private String txDesc;
    private int txType;
    /**
     * A free String, not a DtxModel constant, so it is not limited to that enum's codes.
     */
    private String mode;
    /**
     * Null when not set, which the caller can take as having no parent.
     */
    private String parentXid;
    /**
     * Reads 0 until set, so 0 cannot be told apart from an unset value here.
     */
    private int secondBranchSeq;
    /**
     * Defaults to 0 until set; CompensateStatus gives 1 and -1 to its two constants.
     */
    private int compensateStatus;
    /**
     * Task and manual counts are kept apart, so a total retry count is the sum of the matching
     * pair, e.g. 2 task and 1 manual commit retries give 3.
     */
    private int taskCommitRetryCount;
    private int taskRollbackRetryCount;
    /**
     * Primitive ints that cannot be null and are never incremented here; callers set each value
     * outright.
     */
    private int manCommitRetryCount;
    private int manRollbackRetryCount;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public Date getTxCreatedTime() {
        return txCreatedTime;
    }

    public void setTxCreatedTime(Date txCreatedTime) {
        this.txCreatedTime = txCreatedTime;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSecondStatus() {
        return secondStatus;
    }

    public void setSecondStatus(int secondStatus) {
        this.secondStatus = secondStatus;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getParentXid() {
        return parentXid;
    }

    public void setParentXid(String parentXid) {
        this.parentXid = parentXid;
    }

    public int getSecondBranchSeq() {
        return secondBranchSeq;
    }

    public void setSecondBranchSeq(int secondBranchSeq) {
        this.secondBranchSeq = secondBranchSeq;
    }

    public int getCompensateStatus() {
        return compensateStatus;
    }

    public void setCompensateStatus(int compensateStatus) {
        this.compensateStatus = compensateStatus;
    }

    public int getTaskCommitRetryCount() {
        return taskCommitRetryCount;
    }

    public void setTaskCommitRetryCount(int taskCommitRetryCount) {
        this.taskCommitRetryCount = taskCommitRetryCount;
    }

    public int getTaskRollbackRetryCount() {
        return taskRollbackRetryCount;
    }

    public void setTaskRollbackRetryCount(int taskRollbackRetryCount) {
        this.taskRollbackRetryCount = taskRollbackRetryCount;
    }

    public int getManCommitRetryCount() {
        return manCommitRetryCount;
    }

    public void setManCommitRetryCount(int manCommitRetryCount) {
        this.manCommitRetryCount = manCommitRetryCount;
    }

    public int getManRollbackRetryCount() {
        return manRollbackRetryCount;
    }

    public void setManRollbackRetryCount(int manRollbackRetryCount) {
        this.manRollbackRetryCount = manRollbackRetryCount;
    }
}
