package kd.bos.kdtx.common.exception;

/**
 * A transaction could not be committed.
 */
public class TxCommitFailException extends KdtxException {

    private static final long serialVersionUID = 1L;

    public TxCommitFailException(String message) {
        super(message);
    }

    public TxCommitFailException(String message, Throwable cause) {
        super(message, cause);
    }

    public TxCommitFailException(Throwable cause) {
        super(cause);
    }

    public TxCommitFailException(DtxErrorCodeConstants error) {
        super(error);
    }

    public TxCommitFailException(DtxErrorCodeConstants error, String detail) {
        super(error, detail);
    }
}
