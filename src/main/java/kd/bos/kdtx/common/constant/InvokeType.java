package kd.bos.kdtx.common.constant;

/**
 * The call made on a participant's branch.
 */
public enum InvokeType {
    /**
     * Carries no code, unlike the Status enums, so nothing ties it to a stored number.
     */
    BRANCH_COMMIT,
    BRANCH_ROLLBACK
}
