/*
 * Names the actions a transaction or branch can take, each with an int code and a name equal to
 * the constant's own name. Codes are grouped by tens: 1x for begin, 2x for register and report, 3x
 * for commit and direct execution, 4x for rollback. get maps a stored code back to its constant.
 */
package kd.bos.kdtx.common.constant;

/**
 * An action on a transaction or a branch, stored in t_cbs_dtx_logs.faction_type.
 */
public enum ActionType implements Status {
    TX_BEGIN(10, "TX_BEGIN"),
    SET_BUSINESS_INFO(11, "SET_BUSINESS_INFO"),
    BRANCH_REGISTER(20, "BRANCH_REGISTER"),
    BRANCH_REPORT(21, "BRANCH_REPORT"),
    CASCADE_BRANCH_REGISTER(22, "CASCADE_BRANCH_REGISTER"),
    TX_COMMIT(30, "TX_COMMIT"),
    BRANCH_COMMIT(31, "BRANCH_COMMIT"),
    CASCADE_BRANCH_COMMIT(32, "CASCADE_BRANCH_COMMIT"),
    TX_EXECUTE_DIRECT(33, "TX_EXECUTE_DIRECT"),
    TX_ROLLBACK(40, "TX_ROLLBACK"),
    BRANCH_ROLLBACK(41, "BRANCH_ROLLBACK");

    private final int code;
    private final String name;

    ActionType(int code, String name) {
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
     * The action with this code, or null.
     */
    public static ActionType get(int code) {
        // A linear scan over values(); with eleven constants this is cheap, and get(33) returns
        // TX_EXECUTE_DIRECT.
        for (ActionType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        // Codes without a constant, such as 12 or 0, give null, so callers must check for it.
        return null;
    }
}
