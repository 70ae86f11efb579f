/*
 * Signals that registering a branch failed; besides the message and cause forms it accepts a
 * DtxErrorCodeConstants value whose text becomes the message.
 */
package kd.bos.kdtx.common.exception;

/**
 * A branch could not be registered.
 */
public class BranchRegisterException extends KdtxException {

    private static final long serialVersionUID = 1L;

    public BranchRegisterException(String message) {
        super(message);
    }

    public BranchRegisterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is exactly the error's text, because KdtxException appends an empty detail.
     */
    public BranchRegisterException(DtxErrorCodeConstants error) {
        super(error);
    }
}
