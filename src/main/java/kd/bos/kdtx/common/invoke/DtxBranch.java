/*
 * Serializable holder of one branch's data inside a DtxResult: its registrySeq, its resource and
 * the DtxResponse the participant returned for it.
 */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * A branch of an ended transaction, as the callback sees it.
 */
public class DtxBranch implements Serializable {

    private static final long serialVersionUID = 1L;

    private int registrySeq;
    private String resource;
    /**
     * The participant's response for this branch, which may be null if it was never set.
     */
    private DtxResponse dtxResponse;

    public int getRegistrySeq() {
        return registrySeq;
    }

    public void setRegistrySeq(int registrySeq) {
        this.registrySeq = registrySeq;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }

    public void setDtxResponse(DtxResponse dtxResponse) {
        this.dtxResponse = dtxResponse;
    }
}
