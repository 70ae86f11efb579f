/*
 * Holds one branch scene as a serializable bean of five strings. Both ids are Strings here, while
 * SceneDao returns the branch scene entry id as a long, so they must be converted when compared.
 */
package kd.bos.kdtx.common.entity;

import java.io.Serializable;

/**
 * A branch scene of a transaction scene (t_cbs_dtx_branch_scenes).
 */
public class TxBranchSceneInfo implements Serializable {

    /**
     * Fixed so serialized forms do not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Links this branch scene to its parent scene; nothing here checks that the two match.
     */
    private String scenesTxId;
    private String code;
    private String name;
    private String remark;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScenesTxId() {
        return scenesTxId;
    }

    public void setScenesTxId(String scenesTxId) {
        this.scenesTxId = scenesTxId;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
