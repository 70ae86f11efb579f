/*
 * Holds one branch row as a serializable bean. id is a boxed Long and stays null until set, while
 * seq and branchStatus are primitives that read 0. The parameters exist both as a String and as a
 * byte array with nothing keeping them in step, and the array is stored and returned by reference.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * A branch row of t_cbs_dtx_branch.
 */
public class TxBranchInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null can mark a row that has no id yet; unboxing it while null throws a
     * NullPointerException.
     */
    private Long id;
    private String xid;
    private String branchId;
    private long seq;
    private String resource;
    private String paras;
    /**
     * Stored and returned as the same array object, not copied.
     */
    private byte[] parasBytes;
    /**
     * A raw int with no enum conversion, so any code is kept as given.
     */
    private int branchStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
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

    public int getBranchStatus() {
        return branchStatus;
    }

    public void setBranchStatus(int branchStatus) {
        this.branchStatus = branchStatus;
    }
}
