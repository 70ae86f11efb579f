/*
 * Changes branch-row statuses as a compare-and-set: a row moves to the new status only while its
 * current status is one of the expected originals. The boolean result reports whether exactly one
 * row changed. It also marks the local transaction log of simple EC transactions as published.
 */
package kd.bos.kdtx.server.state.adapter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;

/**
 * 更新Branch需要使用的Adapter
 */
public abstract class UpdateBranchAdapter extends UpdateTxAdapter {

    @Override
    public boolean updateBranch(long id, BranchStatus branchStatus, BranchStatus[] originalStatuses) throws Exception {
        return updateBranch(id, branchStatus,null, originalStatuses);
    }

    public boolean updateBranch(long id, BranchStatus branchStatus, byte[] result, BranchStatus[] originalStatuses) throws Exception {
        // An empty expected-status list would leave the IN clause empty, so it is rejected with a
        // KdtxException before any SQL is built.
        if(originalStatuses == null || originalStatuses.length == 0){
            ExceptionLogger.error(UpdateBranchAdapter.class,"originalStatuses is empty!");
            throw new KdtxException();
        }
        // Parameters must follow the placeholder order built below: status, then result only when
        // present, then id; both use the same null check on result.
        List<Object> paramList = new ArrayList<>();
        paramList.add(branchStatus.getCode());
        if(result!=null){
            paramList.add(result);
        }
        paramList.add(id);
        Object[] params = paramList.toArray();
        String sql="UPDATE t_cbs_dtx_branch SET fstatus = ?, " ;
        if(result!=null){
            sql += "fresult = ?, ";
        }
        sql += "fupdate_time = NOW() WHERE fid = ? AND fstatus in ( %s )";
        // The expected statuses go into the SQL text through EnumUtils.toString and are not bound
        // as parameters.
        sql = String.format(sql, EnumUtils.toString(originalStatuses));
        String endSql = sql;
        int count = MultiDBWriteHandler.execute(() -> DB.update(DBRoute.base, endSql, params));
        // One updated row means the swap succeeded; zero means the branch is missing or already in
        // another status.
        if(count==1){
            return true;
        }else{
            return false;
        }
    }

    public void updateSecondStatusPublished(TxInfo txInfo, long seq){
        // Only SIMPLEEC transactions get this update. The fstatus guard moves a row from
        // UNPUBLISHED to PUBLISHED, so repeating the call changes nothing.
        if(txInfo.getFtxType()== DtxType.SIMPLEEC.getCode()){
            String sql = "UPDATE t_dtx_local_tx_log SET fstatus=? WHERE fxid=? and fseq=? and fstatus=?";
            Object[] params = new Object[]{LocalTxLogStatus.PUBLISHED.getCode(), txInfo.getFxid(),seq, LocalTxLogStatus.UNPUBLISHED.getCode()};
            MultiDBWriteHandler.execute(()->DB.execute(DBRoute.of(txInfo.getRouteKey()), sql, params));
        }
    }

    /**
     * Works like the id-keyed version but matches by xid, which can cover several branches. It
     * returns true only when exactly one row changed.
     */
    public boolean updateBranch(String xid, BranchStatus branchStatus, String result, BranchStatus[] originalStatuses) throws Exception {
        if(originalStatuses == null || originalStatuses.length == 0){
            ExceptionLogger.error(UpdateBranchAdapter.class,"originalStatuses is empty!");
            throw new KdtxException();
        }
        List<Object> paramList = new ArrayList<>();
        paramList.add(branchStatus.getCode());
        if(result!=null){
            paramList.add(result);
        }
        paramList.add(xid);
        Object[] params = paramList.toArray();
        String sql="UPDATE t_cbs_dtx_branch SET fstatus = ?, " ;
        if(result!=null){
            sql += "fresult = ?, ";
        }
        sql += "fupdate_time = NOW() WHERE fxid = ? AND fstatus in ( %s )";
        sql = String.format(sql, EnumUtils.toString(originalStatuses));
        String endSql = sql;
        int count = MultiDBWriteHandler.execute(() -> DB.update(DBRoute.base, endSql, params));
        if(count==1){
            return true;
        }else{
            return false;
        }
    }

}
