/*
 * Carries the inputs of one branch call as a mutable serializable bean with no logic of its own:
 * each getter returns one field and each setter overwrites it, with no checks, defaults or
 * copying. Object fields stay null and primitives stay 0 or false until set, so a reader must tell
 * an unset field from a real zero itself. The two byte arrays are kept and handed back as the same
 * array objects, so a caller that changes an array after setting it also changes what this object
 * holds.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;
import kd.bos.kdtx.common.invoke.Attachment;

/**
 * Parameters of one branch call: which participant (cloud, app and resource) is called for which
 * transaction branch, with the business parameters, the previous branch's return and how the call came
 * about. Stored as JSON with the branch and sent as the MQ message body.
 */
public class DtxParas implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from computing one from the class shape,
     * so adding a field does not by itself make earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifiers are plain strings with no format or null check here.
     */
    private String xid;
    private String branchId;
    /**
     * seq is a long while totalBranch is an int, so copying seq into totalBranch needs a narrowing
     * cast.
     */
    private long seq;
    private int totalBranch;
    private String txType;
    private String sceneCode;
    private String branchCode;
    private String cloudId;
    private String appId;
    private String resource;
    private String bizId;
    private String paramType;
    /**
     * The parameters have two forms, a String and a byte array, and nothing here keeps them in
     * step; setting one leaves the other as it was.
     */
    private String param;
    /**
     * Both arrays are held by reference, not copied, and may be null.
     */
    private byte[] parasBytes;
    private byte[] lastReturn;
    private Attachment attachment;
    /**
     * Defaults to false until set.
     */
    private boolean taskRetry;
    /**
     * A raw int with no range check; it reads 0 until set.
     */
    private int localStatus;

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

    public int getTotalBranch() {
        return totalBranch;
    }

    public void setTotalBranch(int totalBranch) {
        this.totalBranch = totalBranch;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    /**
     * Stores the caller's array itself, so later writes to that array show through getParasBytes.
     */
    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public byte[] getLastReturn() {
        return lastReturn;
    }

    public void setLastReturn(byte[] lastReturn) {
        this.lastReturn = lastReturn;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public boolean isTaskRetry() {
        return taskRetry;
    }

    public void setTaskRetry(boolean taskRetry) {
        this.taskRetry = taskRetry;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }
}
