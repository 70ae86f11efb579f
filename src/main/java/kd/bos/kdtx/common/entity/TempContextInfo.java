/*
 * Holds the operator of a transaction as a serializable bean with plain fields. userId is a
 * primitive long and reads 0 until set, while accountId, tenantId and tenantCode are strings that
 * stay null; accountId here is a String although TxInfo holds faccountId as a long.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * The operator of a transaction, stored as JSON in t_cbs_dtx_transaction.fcontext.
 */
public class TempContextInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so a missing user shows as 0, not null.
     */
    private long userId;
    private String userName;
    /**
     * A String here, so it needs conversion before it can be compared with TxInfo's long
     * faccountId.
     */
    private String accountId;
    private String tenantId;
    private String tenantCode;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }
}
