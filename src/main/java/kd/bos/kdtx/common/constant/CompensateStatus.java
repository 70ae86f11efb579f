/*
 * Gives codes 1 and -1 to two compensation outcomes; no constant has code 0, and the enum has no
 * lookup from a stored code back to a constant.
 */
package kd.bos.kdtx.common.constant;

/**
 * Status of a manual compensation row of t_cbs_dtx_retry_stat; 0 is pending.
 */
public enum CompensateStatus implements Status {
    COMPENSATE_SUCCESS(1, "compensate success"),
    /**
     * A negative code, so it sorts below the pending and success codes in any numeric comparison.
     */
    NOT_NEED_SHOW(-1, "not need show");

    private final int code;
    private final String name;

    CompensateStatus(int code, String name) {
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
