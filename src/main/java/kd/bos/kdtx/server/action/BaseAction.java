/*
 * Provides shared lookups for coordinator actions. The current global transaction's type and
 * status are read from t_cbs_dtx_transaction using the xid held in TcContext. The nesting depth is
 * derived from the request-context stacks. Implementations call getStateObject to get a state
 * object that carries both values before they drive status transitions.
 */
package kd.bos.kdtx.server.action;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.factory.StateFactory;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.kdtx.server.state.TcState;

public interface BaseAction {

    /**
     * 获取分布式事务状态操作类对象
     * @return
     */
    default TcState getStateObject() {
        Object[] params = {TcContext.get().getXid()};
        // The row's columns map to index 0 = ftx_type and index 1 = fstatus. The callback reads
        // the first row without checking whether one exists.
        int[] ret = DB.query(DBRoute.base, "SELECT ftx_type, fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", params, resultSet -> {
            resultSet.next();
            int[] retArray = new int[2];
            retArray[0] = resultSet.getInt(1);
            retArray[1] = resultSet.getInt(2);
            return retArray;
        });

        // The status selects the state class, and the type is then set on that instance so its
        // methods can act on the transaction type.
        final BaseTcState baseTcState = StateFactory.getInstance(ret[1]);
        baseTcState.setTxType(ret[0]);
        return baseTcState;
    }

    /**
     * 获取事务类型
     * @return
     */
    default int getTxType() {
        Object[] params = {TcContext.get().getXid()};
        return DB.query(DBRoute.base, "SELECT ftx_type FROM t_cbs_dtx_transaction WHERE fxid = ?", params, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
    }


    /**
     * BEGIN TCC;
     * TC.begin
     * ....
     * ...
     * BEGIN TCC
     * ..TC.begin
     * ...
     * ...
     * COMMIT TCC
     * ...
     * COMMIT TCC
     * @return
     */
    default int getNestTxSize()
    {
        // Open xids minus those waiting to commit; for example, a stack of 3 xids with 1 awaiting
        // commit gives a depth of 2.
        return KdtxRequestContext.get().getXidStackSize() - KdtxRequestContext.get().getWaitCommitStackSize();
    }
}
