/*
 * Commits one branch of a global transaction and finishes the whole transaction once the last
 * branch has committed. The global status is first moved to COMMITTING. The JSON parameters are
 * then parsed for the sequence and expected branch count, the qualifying branch row is looked up,
 * and a COMMITTING state commits it. When the committed-branch count equals the expected total,
 * the transaction is marked COMMITTED, its business info is removed and the callback fires. Any
 * failure marks COMMIT_FAILED and is rethrown as BranchCommitFailException.
 */
package kd.bos.kdtx.server.action.branch.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.exception.BranchCommitFailException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.branch.BranchAction;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.dao.BranchDao;
import kd.bos.kdtx.server.factory.StateFactory;
import kd.bos.kdtx.server.service.impl.TxCommonService;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class BranchCommitAction implements BranchAction {

    private static final Log LOG = LogFactory.getLog(BranchCommitAction.class);

    /**
     * Only branches in statuses 1, 2 or 7 match; a branch in any other status yields no row, and
     * its commit is refused.
     */
    private static final String GET_VALID_BRANCHID_SQL = "select fid from t_cbs_dtx_branch where fxid = ? and fseq = ? and  fstatus IN (1,2,7 )";

    @Override
    public void handle(BranchActionParam branchActionParam) throws Exception {
        TcState tcState = null;
        try {
            tcState = getStateObject();
            // A false result means the transition was not applied, so the branch is not committed
            // under that status.
            boolean updated = tcState.updateTx(GlobalTxStatus.COMMITTING, null);
            if (!updated) {
                throw new RuntimeException("BranchCommit err: update tx to committing status error");
            }
            // From here on, the commit and any COMMIT_FAILED update in the catch go through this
            // COMMITTING instance rather than the one loaded from the row.
            tcState = StateFactory.getInstance(GlobalTxStatus.COMMITTING.getCode());
            String xid = KdtxRequestContext.get().getXid();
            if (StringUtils.isEmpty(xid)) {
                throw new RuntimeException("BranchCommit err: xid can not be null");
            }
            ObjectMapper objectMapper = new ObjectMapper();
            // The paras string is parsed as DtxParas JSON; a parse error lands in the catch like
            // any other failure.
            DtxParas tccParas = objectMapper.readValue(branchActionParam.getParas(), DtxParas.class);

            //获取有效的BranchId
            Long branchFid = DB.query(DBRoute.base, GET_VALID_BRANCHID_SQL, new Object[]{xid, Long.valueOf(tccParas.getSeq())}, rs->{
                if(rs.next())
                {
                    return rs.getLong(1);
                }
                else
                {
                    return null;
                }
            });
            // A null result covers both an unregistered branch and one already out of the listed
            // statuses, so committing the same branch a second time fails instead of repeating.
            if(branchFid == null)
            {
                throw new RuntimeException("BranchCommit err: branch has not registry OR branch already commit success");
            }

            // A zero total is rejected before any branch is committed.
            if(tccParas.getTotalBranch() == 0)
            {
                throw new RuntimeException("BranchCommit err: msg TotalBranch could not be  zero");
            }

            // The record combines the row id found above, the branch id from the context, and the
            // raw parameters and sequence from the request.
            TxBranchInfo branchInfo=new TxBranchInfo();
            branchInfo.setId(branchFid);
            branchInfo.setBranchId(TcContext.get().getBranchId());
            branchInfo.setParas(branchActionParam.getParas());
            branchInfo.setSeq(branchActionParam.getSeq());
            branchInfo.setXid(xid);
            branchInfo.setParasBytes(branchActionParam.getParasBytes());

            tcState.commit(branchInfo);

            //校验所有下层分支均Commit成功,全局事务统一提交
            if(tccParas.getTotalBranch() == BranchDao.getCommitCount(xid))
            {
                tcState.updateTx(GlobalTxStatus.COMMITTED, LocalTxLogStatus.PUBLISHED);
                tcState.deleteBusinessInfo();
                TxCommonService.callback(xid, true, false);
            }
            LOG.info("tx[{}] branchCommit success branchId:{}", xid, TcContext.get().getBranchId());
        } catch (Exception e) {
            // A null here means the state lookup itself failed, so there is no object through
            // which to record the failure.
            if (tcState != null) {
                tcState.updateTx(GlobalTxStatus.COMMIT_FAILED, null);
            }
            LOG.error("tx branchCommit err -- branchId: " + TcContext.get().getBranchId(), e);
            throw new BranchCommitFailException(e.getMessage(), e);
        }
    }
}
