/*
 * Holds one row of a participant's local transaction log, with fields that mirror the columns
 * LocalTxDbHelper reads. Its natural order is by seq alone, which is how TreeSet sorts and
 * deduplicates the rows.
 */
package kd.bos.kdtx.common.localtx;

/**
 * A row of a participant's local transaction log (t_dtx_local_tx_log); ordered by seq.
 */
public class LocalTxLog implements Comparable<LocalTxLog> {

    private long id;
    private String xid;
    private long seq;
    private String cloudId;
    private String appId;
    private String resource;
    private String paraType;
    /**
     * The parameters come in two forms, text here and bytes in paraBytes; they are filled from
     * separate columns, so either may be null.
     */
    private String paras;
    private String code;
    private String bizId;
    /**
     * The array is stored and returned as given, without copying.
     */
    private byte[] paraBytes;
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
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

    public String getParaType() {
        return paraType;
    }

    public void setParaType(String paraType) {
        this.paraType = paraType;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public byte[] getParaBytes() {
        return paraBytes;
    }

    public void setParaBytes(byte[] paraBytes) {
        this.paraBytes = paraBytes;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int compareTo(LocalTxLog other) {
        // Long.compare is used rather than subtraction, which could overflow for large seq values;
        // seq 2 against 5 gives a negative result. Equal seqs give 0 even when other fields
        // differ.
        return Long.compare(seq, other.seq);
    }

}
