package kd.bos.kdtx.common.exception;

/**
 * A transaction could not be begun.
 */
public class TxBeginException extends KdtxException {

    private static final long serialVersionUID = 1L;

    public TxBeginException(String message) {
        super(message);
    }

    public TxBeginException(String message, Throwable cause) {
        super(message, cause);
    }

    public TxBeginException(Throwable cause) {
        super(cause);
    }

    public TxBeginException(DtxErrorCodeConstants error) {
        super(error);
    }

    public TxBeginException(DtxErrorCodeConstants error, String detail) {
        super(error, detail);
    }
}
