/*
 * Gives the three transaction types codes 0, 1 and 2 in declaration order, so each code equals its
 * ordinal; reordering the constants would change ordinal() but not the stored codes.
 */
package kd.bos.kdtx.common.constant;

/**
 * Type of a distributed transaction, stored in t_cbs_dtx_transaction.ftx_type.
 */
public enum DtxType implements Status {
    TCC(0, "TCC"),
    EC(1, "EC"),
    SIMPLEEC(2, "SIMPLEEC");

    private final int code;
    private final String name;

    DtxType(int code, String name) {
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
