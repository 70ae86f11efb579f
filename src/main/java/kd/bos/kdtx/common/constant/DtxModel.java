package kd.bos.kdtx.common.constant;

/**
 * How the branches of a transaction are driven, stored in t_cbs_dtx_transaction.fmodel.
 */
public enum DtxModel {
    /**
     * The stored value is the upper-case code string. This enum does not implement Status, whose
     * code is an int.
     */
    RPC("RPC", "rpc"),
    MQ("MQ", "mq");

    private final String code;
    private final String name;

    DtxModel(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
