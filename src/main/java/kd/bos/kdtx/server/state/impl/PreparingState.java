/*
 * Registers a branch of a global transaction in PREPARING. registerBranch resolves an optional
 * scene-branch id and dispatches on the transaction type. The TCC path computes the next sequence
 * itself. The other path takes the sequence from the context and skips a duplicate xid+seq unless
 * the action is a cascade registration. Each path then inserts a t_cbs_dtx_branch row and calls
 * saveBranchBizId. saveBranchBizId splits the comma-separated bizId, keeps distinct values, and
 * writes them to t_cbs_dtx_business in batches of up to 1000, each tagged with BIZTYPE.
 */
package kd.bos.kdtx.server.state.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.dao.SceneDao;
import kd.bos.kdtx.common.exception.BranchRegisterException;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.state.adapter.UpdateTxAdapter;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class PreparingState extends UpdateTxAdapter {
    /**
     * 分支业务ID
     */
    public static final String BIZTYPE = "kdtx-branch-bizId";

    private static Log logger = LogFactory.getLog(PreparingState.class);

    public PreparingState() {
        this.name = GlobalTxStatus.PREPARING.getName();
        this.state = GlobalTxStatus.PREPARING;
    }

    @Override
    public void registerBranch() throws Exception {
        // Stays -1 when the context has no branch code.
        long scenesBranchId = -1;

        String txCode = TcContext.get().getTxCode();
        String branchCode = TcContext.get().getBranchCode();
        // 分支业务直接绑定到事务
        if (StringUtils.isNotEmpty(branchCode)) {
            if (StringUtils.isEmpty(txCode)) {
                throw new BranchRegisterException(DtxErrorCodeConstants.TXCODE_EMPTY);
            }
            // The scene branch is looked up by the pair of transaction code and branch code, which
            // is why an empty txCode is rejected first.
            scenesBranchId = SceneDao.getSceneBranchIdByCode(txCode, branchCode);
        }

        // Any transaction type other than TCC takes the EC path.
        if (DtxType.TCC.getCode() == getTxType()) {
            insertTCC(scenesBranchId);
        } else {
            insertEC(scenesBranchId);

        }

    }

    private void insertTCC(long scenesBranchId) {
        String xid = TcContext.get().getXid();
        String rid = TcContext.get().getBranchId();
        String resource = TcContext.get().getResource();
        String paras = TcContext.get().getParas();

        // Gives 0 for the first branch of an xid, and otherwise the highest existing sequence plus
        // one. For example, existing sequences 0, 1 and 2 give 3.
        String seqSql = "SELECT CASE WHEN (COUNT(1) = 0) THEN 0 ELSE MAX(fseq) + 1 END FROM t_cbs_dtx_branch WHERE fxid = ?";
        Object[] seqParams = new Object[] {xid};
        int seq = DB.query(DBRoute.base, seqSql, seqParams, rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return null;
        });

        String sql = "INSERT INTO t_cbs_dtx_branch(fid, fxid, fseq, fbranch_id, fresource, fscenes_branch_id, fparas, fstatus, fcreate_time, fupdate_time,fparas_bytes) VALUES(?, ?, ?, ?, ?, ?, ?, ?, now(), now(),?)";
        // When the context has no parameter bytes, an empty Byte[] is bound instead.
        Object[] params = new Object[] {ID.genLongId(), xid, seq, rid, resource, scenesBranchId, paras,
                GlobalTxStatus.PREPARING.getCode(),
                TcContext.get().getParasBytes() == null ? new Byte[] {} : TcContext.get().getParasBytes()};

        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));
        // Business ids are attached to the branch id of this registration.
        saveBranchBizId(rid + "");
    }

    private void insertEC(long scenesBranchId) {
        // The context branch sequence must be a numeric string, or Long.parseLong throws.
        long seq = Long.parseLong(TcContext.get().getContextBranchSeq());
        Object[] queryParams = new Object[] {TcContext.get().getXid(), seq};

        ActionType actionType = TcContext.get().getActionType();

        // 不是级联注册，需要校验已存在分支未知
        if (actionType != ActionType.CASCADE_BRANCH_REGISTER) {
            /**
             * 是否存在匹配(xid+seq)的分支事务
             */
            String batchExistSql = "SELECT fid FROM t_cbs_dtx_branch WHERE fxid = ? AND fseq = ?";
            // A matching row means this branch was already registered. The method returns before
            // inserting and before saving business ids, so repeating the call adds nothing.
            Long branchFid = DB.query(DBRoute.base, batchExistSql, queryParams, rs -> {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return null;
            });
            if (branchFid != null) {
                ExceptionLogger.info(PreparingState.class, "KdtxMonitorLog branch tx is registered.");
                return;
            }
        }

        String rid = TcContext.get().getBranchId();
        String resource = TcContext.get().getResource();
        String paras = TcContext.get().getParas();

        String sql =
                "INSERT INTO t_cbs_dtx_branch(fid, fxid, fseq, fbranch_id, fresource, fscenes_branch_id, fparas, fstatus, fcreate_time, fupdate_time,fparent_branch_id,fchild_seq,fparas_bytes) VALUES(?, ?, ?, ?, ?, ?, ?, ?, now(), now(),?,?,?)";

        int initStatus = GlobalTxStatus.PREPARING.getCode();
        // 本地消息表事务，收到就认为已经执行成功，分支状态直接变更为成功
        if (TcContext.get().getLocalStatus() == LocalTxLogStatus.PUBLISHED.getCode()
                || TcContext.get().getLocalStatus() == LocalTxLogStatus.RECEIVED.getCode()) {
            initStatus = GlobalTxStatus.COMMITTED.getCode();
        }
        // A branch that is not cascaded gets an empty parent branch id and a child sequence of -1.
        Object[] params = new Object[] {ID.genLongId(), TcContext.get().getXid(), seq, rid, resource, scenesBranchId,
                paras, initStatus, TcContext.get().getParentBranchId() == null ? "" : TcContext.get().getParentBranchId(),
                TcContext.get().getCascadeSeq() == null ? -1L : TcContext.get().getCascadeSeq(),
                TcContext.get().getParasBytes() == null ? new Byte[] {} : TcContext.get().getParasBytes()};
        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.base, sql, params));
        saveBranchBizId(rid + "");
    }

    /**
     * 记录分支业务ID
     */
    private void saveBranchBizId(String branchId) {
        String xid = TcContext.get().getXid();
        String bizId = TcContext.get().getBizId();
        if (StringUtils.isEmpty(bizId)) {
            return;
        }
        String busSql =
                "INSERT INTO t_cbs_dtx_business(fid,fxid,fbranch_id,fbusiness_id,fbusiness_type,fcreate_time) VALUES(?,?,?,?,?,now())";
        // One list is reused for every chunk and cleared after each batch. For example, 2500
        // distinct ids give batches of 1000, 1000 and 500. A failed batch is only logged, and the
        // next chunk still runs.
        List<Object[]> paramList = new ArrayList<>(1000);
        // convert2List already removes duplicates through a HashSet, so the order of the ids is
        // unspecified.
        List<String> contextBusinessIds = convert2List(bizId);
        List<String> distinctList = contextBusinessIds.stream().distinct().collect(Collectors.toList());
        List<List<String>> partition = Lists.partition(distinctList, 1000);
        for (List<String> list : partition) {
            for (String businessId : list) {
                Object[] busParams = new Object[] {ID.genLongId(), xid, branchId, businessId, BIZTYPE};
                paramList.add(busParams);
            }
            try {
                MultiDBWriteHandler.execute(() -> DB.executeBatch(DBRoute.base, busSql, paramList));
            } catch (Exception e) {
                logger.warn("branch bizIds save fail", e);
            }
            paramList.clear();
        }

    }

    /**
     * Split on commas keeps empty segments between commas, so "a,,b" yields "a", "" and "b".
     * Trailing empty segments are dropped by split.
     */
    private List<String> convert2List(String bizIds) {
        if (StringUtils.isNotEmpty(bizIds)) {
            Set<String> set = new HashSet<>(16);
            String[] ids = bizIds.split(",");
            for (int i = 0; i < ids.length; i++) {
                set.add(ids[i]);
            }
            return new ArrayList<>(set);
        } else {
            return Collections.emptyList();

        }
    }
}
