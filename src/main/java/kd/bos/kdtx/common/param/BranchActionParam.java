/*
 * Serializable request a participant fills to register, report or commit a branch. It names the
 * transaction and branch scenes by code and the resource, and carries the branch's seq, business
 * id and parameters as text and bytes. It also holds the local status, the parent branch id and
 * cascade seq used for nesting, and the result and exception text of the branch's prepare step. It
 * does no checks itself; every field keeps Java's default until set.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

/**
 * What a participant sends to register, report or commit a branch.
 */
public class BranchActionParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String txCode;
    private String branchCode;
    private String resource;
    private long seq;
    private String bizId;
    private String paras;
    /**
     * A second form of the parameters next to the text in paras; the array is stored as given,
     * without copying.
     */
    private byte[] parasBytes;
    /**
     * An int that defaults to 0 when not set.
     */
    private int localStatus;
    private String parentBranchId;
    /**
     * Boxed unlike seq, so it can be null to mean no cascade seq was given, while seq always has a
     * value, 0 by default.
     */
    private Long cascadeSeq;
    /**
     * Defaults to 0 when not set; the meaning of each value is decided by the code that reads it.
     */
    private int branchPrepareRet;
    /**
     * Holds exception text rather than an exception object, so the request stays plain data when
     * serialized.
     */
    private String branchPrepareException;

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public String getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId) {
        this.parentBranchId = parentBranchId;
    }

    public Long getCascadeSeq() {
        return cascadeSeq;
    }

    public void setCascadeSeq(Long cascadeSeq) {
        this.cascadeSeq = cascadeSeq;
    }

    public int getBranchPrepareRet() {
        return branchPrepareRet;
    }

    public void setBranchPrepareRet(int branchPrepareRet) {
        this.branchPrepareRet = branchPrepareRet;
    }

    public String getBranchPrepareException() {
        return branchPrepareException;
    }

    public void setBranchPrepareException(String branchPrepareException) {
        this.branchPrepareException = branchPrepareException;
    }
}
