package kd.bos.kdtx.common.constant;

/**
 * What set off an action or a retry, stored in ftrigger_type.
 */
public enum TriggerType implements Status {
    /**
     * Codes start at 1. TASK, 3, is the trigger type whose retry row TxInfoExtra carries.
     */
    NORMAL(1, "normal"),
    MANUALLY(2, "manually"),
    TASK(3, "task"),
    AUTO_COMPENSATE(4, "auto compensate");

    private final int code;
    private final String name;

    TriggerType(int code, String name) {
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
