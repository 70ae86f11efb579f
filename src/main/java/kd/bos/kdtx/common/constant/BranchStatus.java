package kd.bos.kdtx.common.constant;

/**
 * Status of a branch, stored in t_cbs_dtx_branch.fstatus; the codes match GlobalTxStatus, DISCARD
 * marks a branch left behind by a retry.
 */
public enum BranchStatus implements Status {
    /**
     * There is no code 0. GlobalTxStatus.get(8) returns null, so DISCARD has no global
     * counterpart.
     */
    PREPARING(1, "preparing"),
    COMMITTING(2, "committing"),
    ROLLBACKING(3, "rollbacking"),
    COMMITTED(4, "committed"),
    ROLLBACKED(5, "rollbacked"),
    ROLLBACK_FAILED(6, "rollback failed"),
    COMMIT_FAILED(7, "commit failed"),
    DISCARD(8, "discard");

    private final int code;
    private final String name;

    BranchStatus(int code, String name) {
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
}
