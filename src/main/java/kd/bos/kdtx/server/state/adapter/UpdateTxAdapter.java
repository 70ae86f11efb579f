/*
 * Adds the writes on the global transaction row that coordinator states share. One is a status
 * change guarded by the state's own status, and the other deletes the transaction's business
 * records. The xid comes from the coordinator context and falls back to the request context when
 * none is set.
 */
package kd.bos.kdtx.server.state.adapter;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 *  更新Transaction需要使用的Adapter
 */
public abstract class UpdateTxAdapter extends BaseTcAdapter {

    private static final Log logger = LogFactory.getLog(UpdateTxAdapter.class);

    @Override
    public boolean updateTx(GlobalTxStatus txStatus,LocalTxLogStatus secondStatus) throws Exception {
        String xid = getXid();
        String sql = "UPDATE t_cbs_dtx_transaction SET fstatus = ?, "
                + (secondStatus != null?("fsecondstatus = " + secondStatus.getCode() + ", "):"" )+ "fupdate_time = NOW() WHERE fxid = ? "
                + "AND fstatus = ?";
        // The guard compares against this state object's own status, so the update succeeds only
        // while the stored row still has the status this state represents. For example,
        // CommittingState can move only a row still marked COMMITTING.
        Object[] params = new Object[]{txStatus.getCode(), xid, state.getCode()};
        int count = MultiDBWriteHandler.execute(()->DB.update(DBRoute.base, sql, params));
        if(count==1){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean deleteBusinessInfo() throws Exception {
         String xid = getXid();
        // Rows whose business type is 'kdtx-branch-bizId' are kept. The method returns true when
        // at least one row was deleted.
        String sql = "DELETE FROM t_cbs_dtx_business WHERE fxid=? and fbusiness_type !='kdtx-branch-bizId'";
        Object[] param = new Object[]{xid};
        int count = MultiDBWriteHandler.execute(()->DB.update(DBRoute.base, sql, param));
        return  count > 0;
    }

    public int getTxType() {
        return txType;
    }

    private String getXid(){
        TcContext tcContext = TcContext.get();
        String xid;
        // A missing TcContext or an empty xid in it both fall back to the request context's xid.
        if (tcContext == null || StringUtils.isEmpty(TcContext.get().getXid())) {
            xid = KdtxRequestContext.get().getXid();
        } else {
            xid = TcContext.get().getXid();
        }
        return xid;
    }
}
