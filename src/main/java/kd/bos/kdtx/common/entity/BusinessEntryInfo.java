/*
 * Holds one business lock row as a serializable bean with plain getters and setters. The creation
 * time is kept as a String, not a Date as in TxInfo, so any parsing or formatting happens outside
 * this class.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * One business lock row of t_cbs_dtx_business.
 */
public class BusinessEntryInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private String xid;
    private String branchId;
    private String businessType;
    /**
     * Type and id together describe the business record; neither is checked for null.
     */
    private String businessId;
    /**
     * A String with no format check.
     */
    private String createTime;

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

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
