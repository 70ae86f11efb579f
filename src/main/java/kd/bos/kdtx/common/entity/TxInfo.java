/*
 * Holds one transaction row as a serializable bean. Most setters store values as given, but the
 * status setter takes an int code and turns it into a GlobalTxStatus through GlobalTxStatus.get,
 * so the getter returns an enum or null. Code 0 and unknown codes both become null because get
 * never returns NOT_FOUND. The Date fields are stored and returned by reference.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.Date;
import kd.bos.kdtx.common.constant.GlobalTxStatus;

/**
 * A transaction row of t_cbs_dtx_transaction.
 */
public class TxInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    /**
     * fxid is the String transaction id and fid a separate long; nothing here ties one to the
     * other.
     */
    private String fxid;
    private long fid;
    /**
     * A raw int with no DtxType conversion, so any value is kept as given.
     */
    private int ftxType;
    private long fscenesTxId;
    private String ftenantId;
    /**
     * A long here, while TempContextInfo holds accountId as a String.
     */
    private long faccountId;
    /**
     * Both Dates are held by reference and may be null.
     */
    private Date fcreateTime;
    private Date fupdateTime;
    private String routeKey;
    private String serializer;
    private String txName;
    private String fsignCode;

    public String getFxid() {
        return fxid;
    }

    public void setFxid(String fxid) {
        this.fxid = fxid;
    }

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public int getFtxType() {
        return ftxType;
    }

    public void setFtxType(int ftxType) {
        this.ftxType = ftxType;
    }

    public long getFscenesTxId() {
        return fscenesTxId;
    }

    public void setFscenesTxId(long fscenesTxId) {
        this.fscenesTxId = fscenesTxId;
    }

    public String getFtenantId() {
        return ftenantId;
    }

    public void setFtenantId(String ftenantId) {
        this.ftenantId = ftenantId;
    }

    public long getFaccountId() {
        return faccountId;
    }

    public void setFaccountId(long faccountId) {
        this.faccountId = faccountId;
    }

    public Date getFcreateTime() {
        return fcreateTime;
    }

    public void setFcreateTime(Date fcreateTime) {
        this.fcreateTime = fcreateTime;
    }

    public Date getFupdateTime() {
        return fupdateTime;
    }

    public void setFupdateTime(Date fupdateTime) {
        this.fupdateTime = fupdateTime;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getSerializer() {
        return serializer;
    }

    public void setSerializer(String serializer) {
        this.serializer = serializer;
    }

    public String getTxName() {
        return txName;
    }

    public void setTxName(String txName) {
        this.txName = txName;
    }

    public String getFsignCode() {
        return fsignCode;
    }

    public void setFsignCode(String fsignCode) {
        this.fsignCode = fsignCode;
    }

    /**
     * Declared below the methods; field order does not affect behaviour.
     */
    private GlobalTxStatus ftransStatus;

    public GlobalTxStatus getFtransStatus() {
        return ftransStatus;
    }

    /**
     * setFtransStatus(4) stores COMMITTED, while setFtransStatus(0) or setFtransStatus(99) stores
     * null, so getFtransStatus never returns NOT_FOUND.
     */
    public void setFtransStatus(int ftransStatus) {
        this.ftransStatus = GlobalTxStatus.get(ftransStatus);
    }

}
