/*
 * Serializable holder of the filters for the console's business lock query. Values are stored as
 * given; nothing here parses the time strings or checks that from is earlier than to.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

/**
 * Filters of the console's business lock query; times as yyyy-MM-dd HH:mm:ss, a limit of 0 for all rows.
 */
public class BusinessParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String xid;
    private String businessType;
    private String businessId;
    /**
     * Kept as strings, so a wrongly formatted time is only noticed by whatever reads it.
     */
    private String createTimeFrom;
    private String createTimeTo;
    /**
     * An int that defaults to 0, so a query built without calling setLimitSize already asks for
     * all rows.
     */
    private int limitSize;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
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

    public String getCreateTimeFrom() {
        return createTimeFrom;
    }

    public void setCreateTimeFrom(String createTimeFrom) {
        this.createTimeFrom = createTimeFrom;
    }

    public String getCreateTimeTo() {
        return createTimeTo;
    }

    public void setCreateTimeTo(String createTimeTo) {
        this.createTimeTo = createTimeTo;
    }

    public int getLimitSize() {
        return limitSize;
    }

    public void setLimitSize(int limitSize) {
        this.limitSize = limitSize;
    }
}
