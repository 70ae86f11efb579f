/*
 * Lists the coordinator's error kinds, each holding a fixed message text. KdtxException builds its
 * message by appending a detail string to that text.
 */
package kd.bos.kdtx.common.exception;

/**
 * Errors of the coordinator with their messages.
 */
public enum DtxErrorCodeConstants {
    XID_EMPTY("xid is empty. "),
    XID_NOT_EXISTS("xid does not exist. "),
    BRANCHID_EMPTY("branch id is empty. "),
    TXCODE_EMPTY("transaction scene code is empty. "),
    /**
     * The message ends in ": " so that an appended detail reads as the missing code, giving "no
     * transaction scene has this code: X" for detail X.
     */
    TXCODE_ERROR("no transaction scene has this code: "),
    TXTYPE_EMPTY("transaction type is empty. "),
    DTX_NEST_LEVEL_TOO_MUCH("transactions are nested too deep. "),
    BRANCH_ID_NOT_MATCH_TRANSACTION("the parent branch id matches no transaction. "),
    NOT_SUPPORT_NEST_TCC("a TCC transaction can not be nested. ");

    private final String errorMessage;

    DtxErrorCodeConstants(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
