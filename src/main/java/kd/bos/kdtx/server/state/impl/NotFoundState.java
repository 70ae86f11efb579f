/*
 * Handles a global transaction that has no stored record yet. saveTx checks the transaction type
 * and code from the thread-bound TcContext, looks up the scene row for the code, and inserts a
 * transaction row in PREPARING status. It records business ids through the inherited
 * saveBusinessInfo only when that insert reports success and the context holds ids.
 * updateTxDisCardByParentXid sets fstatus to 8 on the child transactions opened from the current
 * request branch under a given parent xid, and on their branches. Identity fields come from
 * RequestContext and the branch id from KdtxRequestContext.
 */
package kd.bos.kdtx.server.state.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.DtxModel;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.entity.TempContextInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.adapter.BaseTcAdapter;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class NotFoundState extends BaseTcAdapter {
    /**
     * The display name and the state enum both come from NOT_FOUND, so the two inherited fields
     * describe the same status.
     */
    public NotFoundState() {
        this.name = GlobalTxStatus.NOT_FOUND.getName();
        this.state = GlobalTxStatus.NOT_FOUND;
    }

    @Override
    public void saveTx() throws Exception {
        String parentXid = null;
        //存在branch id,需要加上parent xid
        if (KdtxRequestContext.get().getBranchId() != null) {
            // The parent xid is looked up only when the request carries a branch id. The check is
            // handed BRANCH_ID_NOT_MATCH_TRANSACTION for the case where TcContext has no parent
            // xid for that branch.
            parentXid = TcContext.get().getParentXid();
            AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(parentXid),
                    "KdtxMonitorLog can't find tx by parent branch id " + KdtxRequestContext.get().getBranchId(),
                    new TxBeginException(DtxErrorCodeConstants.BRANCH_ID_NOT_MATCH_TRANSACTION));
        }
        String xid = TcContext.get().getXid();
        String txType = TcContext.get().getTxType();
        String txCode = TcContext.get().getTxCode();
        // The stored model code is MQ when the context runs in MQ mode, and RPC otherwise.
        String model = TcContext.get().isRunMqModel() ? DtxModel.MQ.getCode() : DtxModel.RPC.getCode();
        // Type and code are both required. txType must also be numeric, because Integer.parseInt
        // converts it when the insert parameters are built.
        if (StringUtils.isEmpty(txType)) {
            throw new TxBeginException(DtxErrorCodeConstants.TXTYPE_EMPTY);
        }
        if (StringUtils.isEmpty(txCode)) {
            throw new TxBeginException(DtxErrorCodeConstants.TXCODE_EMPTY);
        }
        Object[] queryParams = new Object[]{txCode};
        // The callback reads only the first matching row and always returns an object. When no
        // scene has this code, the id stays unset and the check below raises TXCODE_ERROR.
        TxSceneInfo txSceneInfo = DB.query(DBRoute.base, "SELECT fid,fbusiness_type FROM t_cbs_dtx_tx_scenes WHERE fcode = ?", queryParams, rs -> {
            TxSceneInfo info = new TxSceneInfo();
            if (rs.next()) {
                info.setId(rs.getString("fid"));
                info.setBusinessType(rs.getString("fbusiness_type"));
            }
            return info;
        });
        if (txSceneInfo == null || StringUtils.isEmpty(txSceneInfo.getId())) {
            throw new TxBeginException(DtxErrorCodeConstants.TXCODE_ERROR, txCode);
        }
        // Operator identity is captured here and stored as JSON in fcontext.
        TempContextInfo tempContextInfo = convertTempContext();
        String sql = "INSERT INTO t_cbs_dtx_transaction(fid, fxid, ftx_type, fscenes_tx_id, fstatus, ftenant_id, faccount_id, frollback_reason, froutekey, fmodel, fparent_xid, fsource_branch_id, fcontext, fcreator, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),now())";
        // The values follow the column order, and both time columns use now(). The rollback reason
        // starts empty, and a null route key becomes "". A missing parent xid or branch id is
        // stored as the char ' '. The account id must parse as a long.
        Object[] params = new Object[]{ID.genLongId(), xid, Integer.parseInt(txType), Long.parseLong(txSceneInfo.getId()), GlobalTxStatus.PREPARING.getCode(), RequestContext.get().getTenantId(), Long.parseLong(RequestContext.get().getAccountId()), "", TcContext.get().getDbRoute() == null ? "" : TcContext.get().getDbRoute(), model, parentXid == null ? ' ' : parentXid, KdtxRequestContext.get().getBranchId() == null ? ' ' : KdtxRequestContext.get().getBranchId(), JsonUtils.getParasStr(tempContextInfo), RequestContext.get().getCurrUserId()};
        // The write goes through MultiDBWriteHandler, and its boolean result decides whether
        // business ids are saved.
        boolean execute = MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));

        if (execute) {
            if (!CollectionUtils.isEmpty(TcContext.get().getContextBusinessIds())) {
                saveBusinessInfo(txSceneInfo);
            }
        }
    }

    /**
     * 废弃事务
     */
    @Override
    public void updateTxDisCardByParentXid(String parentXid) {
        // Both statements filter on the same parent xid and current branch id. The branch update
        // finds its rows through a subquery on the transaction table, so it reaches the branches
        // of exactly the transactions the second statement marks.
        String branchSql = "update t_cbs_dtx_branch set fstatus=8 where fxid in (select cdt.fxid from t_cbs_dtx_transaction cdt where cdt.fparent_xid=? and fsource_branch_id=?)";
        String txSql = "update t_cbs_dtx_transaction set fstatus=8 where fparent_xid=? and fsource_branch_id=?";
        Object[] params = new Object[]{parentXid, KdtxRequestContext.get().getBranchId()};
        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, branchSql, params));
        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, txSql, params));

    }

    /**
     * 从请求上下文中获取提取操作人信息存到临时上下文中。
     */
    private TempContextInfo convertTempContext() {
        // Copies five identity fields from the current request context.
        RequestContext rc = RequestContext.get();
        TempContextInfo context = new TempContextInfo();
        context.setUserId(rc.getCurrUserId());
        context.setAccountId(rc.getAccountId());
        context.setTenantId(rc.getTenantId());
        context.setTenantCode(rc.getTenantCode());
        context.setUserName(rc.getUserName());
        return context;
    }
}
