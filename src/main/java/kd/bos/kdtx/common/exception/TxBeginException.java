/*
 * Signals that a transaction could not be begun, always built from a DtxErrorCodeConstants value,
 * with an optional detail appended to its text.
 */
package kd.bos.kdtx.common.exception;

/**
 * A transaction could not be begun.
 */
public class TxBeginException extends KdtxException {

    private static final long serialVersionUID = 1L;

    public TxBeginException(DtxErrorCodeConstants error) {
        super(error);
    }

    public TxBeginException(DtxErrorCodeConstants error, String detail) {
        super(error, detail);
    }
}
