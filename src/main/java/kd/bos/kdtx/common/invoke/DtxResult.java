/*
 * Serializable callback message of an ended transaction. It carries the xid, the callback class
 * name with its innerClass flag, the global outcome as a DtxGlobalResult and the list of DtxBranch
 * entries. Every field is null or false until its setter is called.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;
import java.util.List;

/**
 * The callback message of an ended transaction.
 */
public class DtxResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String xid;
    private String callbackClassName;
    /**
     * A flag sent along with callbackClassName; this class only stores it.
     */
    private boolean innerClass;
    private DtxGlobalResult dtxGlobalResult;
    /**
     * The list object is stored and returned as given, without copying.
     */
    private List<DtxBranch> branchList;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getCallbackClassName() {
        return callbackClassName;
    }

    public void setCallbackClassName(String callbackClassName) {
        this.callbackClassName = callbackClassName;
    }

    public boolean isInnerClass() {
        return innerClass;
    }

    public void setInnerClass(boolean innerClass) {
        this.innerClass = innerClass;
    }

    public DtxGlobalResult getDtxGlobalResult() {
        return dtxGlobalResult;
    }

    public void setDtxGlobalResult(DtxGlobalResult dtxGlobalResult) {
        this.dtxGlobalResult = dtxGlobalResult;
    }

    public List<DtxBranch> getBranchList() {
        return branchList;
    }

    public void setBranchList(List<DtxBranch> branchList) {
        this.branchList = branchList;
    }
}
