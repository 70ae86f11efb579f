package kd.bos.kdtx.common.exception;

/**
 * A transaction could not be rolled back.
 */
public class TxRollbackFailException extends KdtxException {

    private static final long serialVersionUID = 1L;

    /**
     * Only wraps a cause; the message becomes the cause's toString().
     */
    public TxRollbackFailException(Throwable cause) {
        super(cause);
    }
}
