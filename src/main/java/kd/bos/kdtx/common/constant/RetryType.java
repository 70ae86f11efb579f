package kd.bos.kdtx.common.constant;

/**
 * Why a transaction was retried by hand.
 */
public enum RetryType {
    /**
     * Has no numeric code; the name text is the only value it carries.
     */
    COMMIT_RETRY("commit retry"),
    ROLLBACK_RETRY("rollback retry"),
    PREPARE_TIMEOUT("prepare timeout");

    private final String name;

    RetryType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
