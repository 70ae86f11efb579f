/*
 * Unchecked base exception of the distributed transaction calls, so callers need not declare it.
 */
package kd.bos.kdtx.common.exception;

/**
 * Failure of a distributed transaction call; the subclasses name the call that failed.
 */
public class KdtxException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KdtxException() {
        super();
    }

    public KdtxException(String message) {
        super(message);
    }

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }

    public KdtxException(Throwable cause) {
        super(cause);
    }

    public KdtxException(DtxErrorCodeConstants error) {
        this(error, "");
    }

    /**
     * Message is error text plus detail: TXTYPE_EMPTY with detail "" gives "transaction type is
     * empty. "; a null detail is concatenated as "null".
     */
    public KdtxException(DtxErrorCodeConstants error, String detail) {
        super(error.getErrorMessage() + detail);
    }
}
