/*
 * Plain bean with no checks, so null fields pass through as they are. Because it is Serializable,
 * a non-null TxBusinessInfo must itself be Serializable or writing the object fails.
 */
package kd.bos.kdtx.common.param;

import java.io.Serializable;
import kd.bos.kdtx.common.entity.TxBusinessInfo;

/**
 * What a caller sends to begin a transaction or set its business info.
 */
public class TxActionParam implements Serializable {

    /**
     * Fixed at 1L so bytes written earlier still read back while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String txCode;
    private String txType;
    private TxBusinessInfo txBusinessInfo;

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public TxBusinessInfo getTxBusinessInfo() {
        return txBusinessInfo;
    }

    public void setTxBusinessInfo(TxBusinessInfo txBusinessInfo) {
        this.txBusinessInfo = txBusinessInfo;
    }
}
