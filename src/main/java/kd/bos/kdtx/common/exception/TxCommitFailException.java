package kd.bos.kdtx.common.exception;

/**
 * A transaction could not be committed.
 */
public class TxCommitFailException extends KdtxException {

    private static final long serialVersionUID = 1L;

    /**
     * Only wraps a cause; the message becomes the cause's toString().
     */
    public TxCommitFailException(Throwable cause) {
        super(cause);
    }
}
