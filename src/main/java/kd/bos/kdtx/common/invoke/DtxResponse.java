package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

/**
 * What a participant returns from a branch call; kept as the branch result and passed to the next
 * branch as its last return.
 */
public class DtxResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Must itself be serializable when the response is serialized, or writing it fails.
     */
    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
