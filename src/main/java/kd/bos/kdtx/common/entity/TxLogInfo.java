/*
 * Holds one action log row for display as a serializable bean with plain getters and setters.
 * Codes such as txType, actionType and result are raw ints that are not converted to enums, and
 * each has a separate description field that nothing fills automatically. triggerType is a String
 * here, although TriggerType defines int codes. The two Dates are stored and returned by
 * reference.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * One action log row of t_cbs_dtx_logs, for the console.
 */
public class TxLogInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private String xid;
    private int txType;
    private String txDesc;
    /**
     * ActionType.get can map this code to a constant and returns null for codes it lacks, such as
     * 12.
     */
    private int actionType;
    /**
     * Not derived from actionType; it stays null unless set.
     */
    private String actionTypeDesc;
    /**
     * A String, not a TriggerType code, so any text is kept as given.
     */
    private String triggerType;
    /**
     * An int with no fixed range here; it reads 0 until set.
     */
    private int result;
    private String branchXid;
    private String branchDesc;
    private String branchClazz;
    private String remark;
    /**
     * Kept as given with no format check.
     */
    private String traceId;
    /**
     * Both Dates may be null and are not copied.
     */
    private Date createTime;
    private Date updatedTime;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getTxDesc() {
        return txDesc;
    }

    public void setTxDesc(String txDesc) {
        this.txDesc = txDesc;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionTypeDesc() {
        return actionTypeDesc;
    }

    public void setActionTypeDesc(String actionTypeDesc) {
        this.actionTypeDesc = actionTypeDesc;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getBranchXid() {
        return branchXid;
    }

    public void setBranchXid(String branchXid) {
        this.branchXid = branchXid;
    }

    public String getBranchDesc() {
        return branchDesc;
    }

    public void setBranchDesc(String branchDesc) {
        this.branchDesc = branchDesc;
    }

    public String getBranchClazz() {
        return branchClazz;
    }

    public void setBranchClazz(String branchClazz) {
        this.branchClazz = branchClazz;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
