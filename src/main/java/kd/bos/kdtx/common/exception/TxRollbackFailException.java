package kd.bos.kdtx.common.exception;

/**
 * A transaction could not be rolled back.
 */
public class TxRollbackFailException extends KdtxException {

    private static final long serialVersionUID = 1L;

    public TxRollbackFailException(String message) {
        super(message);
    }

    public TxRollbackFailException(String message, Throwable cause) {
        super(message, cause);
    }

    public TxRollbackFailException(Throwable cause) {
        super(cause);
    }

    public TxRollbackFailException(DtxErrorCodeConstants error) {
        super(error);
    }

    public TxRollbackFailException(DtxErrorCodeConstants error, String detail) {
        super(error, detail);
    }
}
