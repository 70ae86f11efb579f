package kd.bos.kdtx.common.exception;

/**
 * A transaction has no database route for its local logs.
 */
public class NoDbRouteException extends KdtxException {

    /**
     * Has only the default constructor, so instances carry neither message nor cause.
     */
    private static final long serialVersionUID = 1L;
}
