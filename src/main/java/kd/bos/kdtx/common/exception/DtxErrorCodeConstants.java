package kd.bos.kdtx.common.exception;

/**
 * Error codes of the coordinator with their messages.
 */
public enum DtxErrorCodeConstants {
    XID_EMPTY("kdtx.xid.empty", "xid is empty. "),
    XID_NOT_EXISTS("kdtx.xid.notExists", "xid does not exist. "),
    BRANCHID_EMPTY("kdtx.branchId.empty", "branch id is empty. "),
    TXCODE_EMPTY("kdtx.txCode.empty", "transaction scene code is empty. "),
    TXCODE_ERROR("kdtx.txCode.error", "no transaction scene has this code: "),
    TXTYPE_EMPTY("kdtx.txType.empty", "transaction type is empty. "),
    DTX_NEST_LEVEL_TOO_MUCH("kdtx.nest.level", "transactions are nested too deep. "),
    BRANCH_ID_NOT_MATCH_TRANSACTION("kdtx.branchId.noTx", "the parent branch id matches no transaction. "),
    NOT_SUPPORT_NEST_TCC("kdtx.nest.tcc", "a TCC transaction can not be nested. ");

    private final String errorCode;
    private final String errorMessage;

    DtxErrorCodeConstants(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
