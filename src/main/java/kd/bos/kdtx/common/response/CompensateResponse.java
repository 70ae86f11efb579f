/*
 * Carries two lists of TxInfo pairs (xid and transaction name) back from a compensation call.
 * Neither list is set by default, so a reader must handle null as well as an empty list. TxInfo is
 * immutable once built.
 */
package kd.bos.kdtx.common.response;

import java.io.Serializable;
import java.util.List;

/**
 * The outcome of a compensation request: transactions in a status that can not be compensated that
 * way, and transactions whose compensation failed.
 */
public class CompensateResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TxInfo> wrongTxList;

    private List<TxInfo> errTxList;

    public List<TxInfo> getWrongTxList() {
        return wrongTxList;
    }

    public void setWrongTxList(List<TxInfo> wrongTxList) {
        this.wrongTxList = wrongTxList;
    }

    public List<TxInfo> getErrTxList() {
        return errTxList;
    }

    public void setErrTxList(List<TxInfo> errTxList) {
        this.errTxList = errTxList;
    }

    /**
     * Static nested, so it serializes without an enclosing response. Both fields are final and
     * come only from the constructor.
     */
    public static class TxInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String xid;

        private final String txName;

        public TxInfo(String xid, String txName) {
            this.xid = xid;
            this.txName = txName;
        }

        public String getXid() {
            return xid;
        }

        public String getTxName() {
            return txName;
        }
    }
}
