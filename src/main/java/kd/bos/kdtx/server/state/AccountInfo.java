package kd.bos.kdtx.server.state;

import java.util.Date;

/**
 * The account and tenant a long running transaction belongs to, and when it was seen entering its
 * status.
 */
public class AccountInfo {

    private String accountId;

    private String tenantId;

    /**
     * The getter hands out the stored Date itself, so changing the returned object changes this
     * record.
     */
    private Date created;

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

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }
}
