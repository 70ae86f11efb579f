/*
 * Groups the business ids of one type under one transaction id. The list is stored and returned by
 * reference, so adding to the returned list changes this object, and it is null until set.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The business ids of one type that a transaction holds (t_cbs_dtx_business).
 */
public class TxBusinessInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private String fxid;
    private String fbusinessType;
    /**
     * Null until set; callers must check before iterating.
     */
    private List<String> businessIds;

    public String getFxid() {
        return fxid;
    }

    public void setFxid(String fxid) {
        this.fxid = fxid;
    }

    public String getFbusinessType() {
        return fbusinessType;
    }

    public void setFbusinessType(String fbusinessType) {
        this.fbusinessType = fbusinessType;
    }

    public List<String> getBusinessIds() {
        return businessIds;
    }

    public void setBusinessIds(List<String> businessIds) {
        this.businessIds = businessIds;
    }
}
