/*
 * Holds a single assignment kind with code 1 and name "scene"; it has no lookup from code back to
 * the constant, so only the constant itself can be used directly.
 */
package kd.bos.kdtx.common.constant;

/**
 * What a compensation strategy is assigned to.
 */
public enum AssignType implements Status {
    ASSIGN_SCENE(1, "scene");

    private final int code;
    private final String name;

    AssignType(int code, String name) {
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
