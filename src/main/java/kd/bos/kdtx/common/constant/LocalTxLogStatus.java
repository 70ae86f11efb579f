package kd.bos.kdtx.common.constant;

/**
 * Status of a participant's local transaction log row, and the second status of a transaction.
 */
public enum LocalTxLogStatus implements Status {
    /**
     * Code 4 is unused. 5 equals the ROLLBACKED code of GlobalTxStatus and BranchStatus.
     */
    UNPUBLISHED(1, "unpublished"),
    PUBLISHED(2, "published"),
    RECEIVED(3, "received"),
    ROLLBACKED(5, "rollbacked");

    private final int code;
    private final String name;

    LocalTxLogStatus(int code, String name) {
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
