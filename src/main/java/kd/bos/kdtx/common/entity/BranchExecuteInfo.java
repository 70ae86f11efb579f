/*
 * Holds display data for one branch as a serializable bean whose setters store values as given.
 * The numeric status and its text description are separate fields that nothing keeps in step, so
 * whoever fills one must fill the other. All strings start as null and the ints as 0.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * How a branch of a transaction ran: its status, scene and latest error.
 */
public class BranchExecuteInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private String xid;
    private String branchId;
    /**
     * A raw int with no range check and no enum conversion, so any value is kept as given.
     */
    private int branchStatus;
    /**
     * Not derived from branchStatus; it stays null unless set.
     */
    private String branchStatusDesc;
    /**
     * An int here, while TxBranchInfo and DtxParas hold seq as a long, so copying from them needs
     * a narrowing cast.
     */
    private int seq;
    private String branchSceneCode;
    private String branchSceneName;
    /**
     * Holds the text as given with no length limit; null means no error was set.
     */
    private String branchError;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public int getBranchStatus() {
        return branchStatus;
    }

    public void setBranchStatus(int branchStatus) {
        // Does not touch branchStatusDesc; set both when the status changes.
        this.branchStatus = branchStatus;
    }

    public String getBranchStatusDesc() {
        return branchStatusDesc;
    }

    public void setBranchStatusDesc(String branchStatusDesc) {
        this.branchStatusDesc = branchStatusDesc;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBranchSceneCode() {
        return branchSceneCode;
    }

    public void setBranchSceneCode(String branchSceneCode) {
        this.branchSceneCode = branchSceneCode;
    }

    public String getBranchSceneName() {
        return branchSceneName;
    }

    public void setBranchSceneName(String branchSceneName) {
        this.branchSceneName = branchSceneName;
    }

    public String getBranchError() {
        return branchError;
    }

    public void setBranchError(String branchError) {
        this.branchError = branchError;
    }
}
