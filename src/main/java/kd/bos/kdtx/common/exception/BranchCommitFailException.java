/*
 * Signals that committing a branch failed, carrying either a plain message or a message together
 * with the underlying cause, and passes both straight to KdtxException.
 */
package kd.bos.kdtx.common.exception;

/**
 * A branch could not be committed.
 */
public class BranchCommitFailException extends KdtxException {

    private static final long serialVersionUID = 1L;

    public BranchCommitFailException(String message) {
        super(message);
    }

    public BranchCommitFailException(String message, Throwable cause) {
        super(message, cause);
    }
}
