package kd.bos.kdtx.server.tasks.homeless;

/**
 * A compensation strategy: over how many days a transaction is retried, how often on each day (the
 * express, e.g. "3;1:10,2:10,3:10") and what it is assigned to.
 */
public class CompensateStrategy {

    private String code;

    private String name;

    private int assignType;

    /**
     * Primitive fields read zero until set; this holds for assignType and totalDay too.
     */
    private long assignedTarget;

    private int totalDay;

    /**
     * Kept as given; nothing here checks its form.
     */
    private String express;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAssignType() {
        return assignType;
    }

    public void setAssignType(int assignType) {
        this.assignType = assignType;
    }

    public long getAssignedTarget() {
        return assignedTarget;
    }

    public void setAssignedTarget(long assignedTarget) {
        this.assignedTarget = assignedTarget;
    }

    public int getTotalDay() {
        return totalDay;
    }

    public void setTotalDay(int totalDay) {
        this.totalDay = totalDay;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(String express) {
        this.express = express;
    }
}
