/*
 * Serializable holder of the filters and paging settings for the console's transaction list. It
 * does no checks; each field keeps Java's default until set, which matters because not every
 * default equals the value that selects all.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxListType;

/**
 * Filters and paging of the console's transaction list; scene id "0", status 0, second status -1 and
 * type -1 select all.
 */
public class ListTxInfoParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private TxListType txListType;
    private String xid;
    /**
     * Held as a string, so its default is null rather than "0"; a caller wanting all scenes must
     * set "0" explicitly.
     */
    private String strTxSceneId;
    /**
     * Defaults to 0, which already selects all statuses.
     */
    private int status;
    /**
     * Defaults to 0, not -1, so an unset value does not select all; set -1 to select all.
     */
    private int secondStatus;
    private String txCreatedTimeFrom;
    private String txCreatedTimeTo;
    private DtxType dtxType;
    /**
     * Like secondStatus, it defaults to 0 rather than -1, so all types must be asked for
     * explicitly with -1.
     */
    private int txType;
    private String bizId;
    /**
     * Defaults to false; start and limit are stored separately from this flag and are not checked
     * here.
     */
    private boolean splitPage;
    private int start;
    private int limit;

    public TxListType getTxListType() {
        return txListType;
    }

    public void setTxListType(TxListType txListType) {
        this.txListType = txListType;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getStrTxSceneId() {
        return strTxSceneId;
    }

    public void setStrTxSceneId(String strTxSceneId) {
        this.strTxSceneId = strTxSceneId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSecondStatus() {
        return secondStatus;
    }

    public void setSecondStatus(int secondStatus) {
        this.secondStatus = secondStatus;
    }

    public String getTxCreatedTimeFrom() {
        return txCreatedTimeFrom;
    }

    public void setTxCreatedTimeFrom(String txCreatedTimeFrom) {
        this.txCreatedTimeFrom = txCreatedTimeFrom;
    }

    public String getTxCreatedTimeTo() {
        return txCreatedTimeTo;
    }

    public void setTxCreatedTimeTo(String txCreatedTimeTo) {
        this.txCreatedTimeTo = txCreatedTimeTo;
    }

    public DtxType getDtxType() {
        return dtxType;
    }

    public void setDtxType(DtxType dtxType) {
        this.dtxType = dtxType;
    }

    public int getTxType() {
        return txType;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
