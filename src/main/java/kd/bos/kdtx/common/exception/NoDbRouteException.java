package kd.bos.kdtx.common.exception;

/**
 * A transaction has no database route for its local logs.
 */
public class NoDbRouteException extends KdtxException {

    private static final long serialVersionUID = 1L;

    public NoDbRouteException(String message) {
        super(message);
    }

    public NoDbRouteException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoDbRouteException(Throwable cause) {
        super(cause);
    }

    public NoDbRouteException(DtxErrorCodeConstants error) {
        super(error);
    }

    public NoDbRouteException(DtxErrorCodeConstants error, String detail) {
        super(error, detail);
    }
}
