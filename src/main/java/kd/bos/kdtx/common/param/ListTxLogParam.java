/*
 * Serializable holder of the filters and paging settings for the console's action log list. Every
 * field keeps Java's default until set, and this class does not validate or combine them.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;

/**
 * Filters and paging of the console's action log list; 0 selects all.
 */
public class ListTxLogParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String xid;
    /**
     * A long that defaults to 0, so an unset scene filter already selects all scenes.
     */
    private long txSceneId;
    private String startTimeFrom;
    private String startTimeTo;
    private String branchXid;
    private String branchDesc;
    private String branchClazz;
    /**
     * Like triggerType and result, this int defaults to 0, so all three filters select all unless
     * they are set.
     */
    private int actionType;
    private int triggerType;
    private int result;
    /**
     * Defaults to false; start and limit are kept independently of it and are not checked against
     * each other.
     */
    private boolean splitPage;
    private int start;
    private int limit;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public long getTxSceneId() {
        return txSceneId;
    }

    public void setTxSceneId(long txSceneId) {
        this.txSceneId = txSceneId;
    }

    public String getStartTimeFrom() {
        return startTimeFrom;
    }

    public void setStartTimeFrom(String startTimeFrom) {
        this.startTimeFrom = startTimeFrom;
    }

    public String getStartTimeTo() {
        return startTimeTo;
    }

    public void setStartTimeTo(String startTimeTo) {
        this.startTimeTo = startTimeTo;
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

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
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
