/*
 * Carries one transaction scene row and the branch scenes that belong to it as a plain
 * serializable holder. It does no validation or lookup itself; whoever builds it fills the fields
 * through the setters and reads them back through the getters, so every field stays null until
 * set.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A transaction scene (t_cbs_dtx_tx_scenes) with its branch scenes.
 */
public class TxSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String code;
    private String name;
    private String app;
    private String remark;
    private String businessType;
    /**
     * Nothing here creates this list, so it is null until setBranchSceneInfoList is called; the
     * getter returns the same list object it was given, so changes through either reference are
     * seen by both.
     */
    private List<TxBranchSceneInfo> branchSceneInfoList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public List<TxBranchSceneInfo> getBranchSceneInfoList() {
        return branchSceneInfoList;
    }

    public void setBranchSceneInfoList(List<TxBranchSceneInfo> branchSceneInfoList) {
        this.branchSceneInfoList = branchSceneInfoList;
    }
}
