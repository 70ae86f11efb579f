package kd.bos.kdtx.common.constant;

/**
 * Status of a global transaction, stored in t_cbs_dtx_transaction.fstatus. NOT_FOUND is the state
 * of a transaction that has no row yet.
 */
public enum GlobalTxStatus implements Status {
    NOT_FOUND(0, "not found"),
    PREPARING(1, "preparing"),
    COMMITTING(2, "committing"),
    ROLLBACKING(3, "rollbacking"),
    COMMITTED(4, "committed"),
    ROLLBACKED(5, "rollbacked"),
    ROLLBACK_FAILED(6, "rollback failed"),
    COMMIT_FAILED(7, "commit failed");

    private final int code;
    private final String name;

    GlobalTxStatus(int code, String name) {
        this.code = code;
        this.name = name;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The stored status with this code, or null; NOT_FOUND is never stored.
     */
    public static GlobalTxStatus get(int code) {
        for (GlobalTxStatus status : values()) {
            // Skipping NOT_FOUND makes a stored 0 map to null, not to NOT_FOUND.
            if (status.code == code && status != NOT_FOUND) {
                return status;
            }
        }
        return null;
    }

    /**
     * Statuses from which a transaction can still be compensated.
     */
    public static GlobalTxStatus[] getCompensateEnable() {
        // Returns a new array on each call, so callers may change it. Together with getFinished it
        // covers codes 1 to 7 exactly once.
        return new GlobalTxStatus[]{PREPARING, COMMITTING, ROLLBACKING, ROLLBACK_FAILED, COMMIT_FAILED};
    }

    /**
     * Only the two success ends. The failed states are not here and stay compensable.
     */
    public static GlobalTxStatus[] getFinished() {
        return new GlobalTxStatus[]{COMMITTED, ROLLBACKED};
    }
}
