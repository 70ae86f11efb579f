/*
 * Static helpers around persisted distributed transaction records. setCallback stores a callback
 * descriptor on the transaction row for the current request's xid. callback later reads that
 * descriptor back, gathers each branch's sequence, resource and deserialized response, and
 * publishes the result to the callback queue, partitioned by the stored app id.
 * queryRelativeTxBranchExecuteInfos maps each transaction linked to a business id to a per-branch
 * summary of status, scene and latest error. The descriptor format written by setCallback must
 * match the way callback splits it.
 */
package kd.bos.kdtx.server.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.dto.TxInvokerAttachment;
import kd.bos.kdtx.common.entity.BranchExecuteInfo;
import kd.bos.kdtx.common.entity.CallbackInfo;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxBranch;
import kd.bos.kdtx.common.invoke.DtxGlobalResult;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.DtxResult;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.util.StringUtils;

public class TxCommonService {

    private static final Log logger = LogFactory.getLog(TxCommonService.class);
    /**
     * Separator inside the stored callback descriptor, whose shape is flag#appId#className, for
     * example 0#myapp#Handler.
     */
    private static final String CALLBACK_PATTERN = "#";

    /**
     * 持久化callback信息
     */
    public static void setCallback(TxInvokerAttachment txInvokerAttachment) {
        String xid = KdtxRequestContext.get().getXid();
        // A missing attachment or callback info means nothing is written and no exception is
        // thrown.
        CallbackInfo callbackInfo = (null == txInvokerAttachment) ? null : txInvokerAttachment.getCallbackInfo();
        try {
            if (null != callbackInfo) {
                // The inner-class flag is written as 1 or 0, and callback parses it back by
                // comparing with "1"; the app id and class name must not contain # or callback's
                // split reads the wrong fields.
                String callbackStr = (callbackInfo.isInnerClass() ? 1 : 0) + CALLBACK_PATTERN + callbackInfo.getAppId() + CALLBACK_PATTERN + callbackInfo.getClassName();
                MultiDBWriteHandler.execute(() -> {
                    final String sql = "update t_cbs_dtx_transaction set fcallback=? where fxid=?";
                    DB.execute(DBRoute.basedata, sql, new Object[] { callbackStr, xid });
                    return 1;
                });
            }
        }catch(Exception e) {
            logger.error("save callback info error:", e);
            // Any failure is logged and rethrown as a KdtxException that keeps the cause.
            throw new KdtxException("save callback info error:" + e.getMessage(), e);
        }

    }

    /**
     * Returns null when no row matches the xid; a row whose fcallback column is null also yields
     * null.
     */
    public static String getCallbackInfo(String xid) {
        final String sql = "select fcallback from t_cbs_dtx_transaction where fxid=?";
        return DB.query(DBRoute.basedata, sql, new Object[] { xid }, rs -> {
            String callbackInfo = null;
            if (rs.next()) {
                callbackInfo = rs.getString(1);
            }
            return callbackInfo;
        });
    }

    public static void callback(String xid, boolean committed, boolean rollbacked) {
        String callbackInfo = getCallbackInfo(xid);
        // With no stored callback, nothing is published and no publisher is created.
        if(StringUtils.isNotEmpty(callbackInfo)) {
            MessagePublisher publisher = MQFactory.get().createPartitionPublisher("kdtx", "callback", PartitionStrategy.APP_ID);
            try {
                // The descriptor is split the same way three times: index 0 is the inner-class
                // flag, 1 the app id used as the partition key, and 2 the class name.
                String isInnerClass = callbackInfo.split(CALLBACK_PATTERN)[0];
                String appId = callbackInfo.split(CALLBACK_PATTERN)[1];
                String className = callbackInfo.split(CALLBACK_PATTERN)[2];
                DtxResult result = new DtxResult();
                result.setCallbackClassName(className);
                result.setInnerClass("1".equals(isInnerClass));
                result.setXid(xid);
                DtxGlobalResult globalResult = new DtxGlobalResult();
                globalResult.setCommitted(committed);
                globalResult.setRollbacked(rollbacked);
                result.setDtxGlobalResult(globalResult);
                // query branch
                final String branchSql = "SELECT fseq,fresource,fresult FROM t_cbs_dtx_branch WHERE fxid = ? ";
                // Each branch row becomes a DtxBranch; fresult is deserialized as a DtxResponse
                // only when it is not null, otherwise the response stays null.
                List<DtxBranch> branches = DB.query(DBRoute.basedata, branchSql, new Object[] { xid }, rs -> {
                    List<DtxBranch> tempBranches = new ArrayList<>(4);
                    while (rs.next()) {
                        DtxBranch branch = new DtxBranch();
                        branch.setRegistrySeq(rs.getInt("fseq"));
                        branch.setResource(rs.getString("fresource"));
                        byte[] param = rs.getBytes("fresult");
                        DtxResponse response = null;
                        if(param != null) {
                            response = (DtxResponse) JsonUtils.deSerialization(param);
                        }
                        branch.setDtxResponse(response);
                        tempBranches.add(branch);
                    }
                    return tempBranches;
                });
                result.setBranchList(branches);
                // send to mq
                publisher.publish(result, appId);
                logger.info("kdtx callback success for xid " + xid);
            } catch (Exception e) {
                // Any failure, including a malformed descriptor with fewer than three fields,
                // surfaces as a KdtxException; finally closes the publisher in both cases.
                throw new KdtxException("kdtx callback publish message error:" + e.getMessage(), e);
            } finally {
                publisher.close();
            }
        }
    }

    /**
     * query business tx branch execute info
     *
     * @param businessId tx business id
     * @return k:xid v:branch info
     */
    public static Map<String, List<BranchExecuteInfo>> queryRelativeTxBranchExecuteInfos(String businessId) {
        // A blank business id yields an empty map, not null.
        Map<String, List<BranchExecuteInfo>> xidBranchExecuteInfo = new HashMap<>(8);

        List<String> relativeTxs = queryRelativeTx(businessId);
        if (relativeTxs == null) {
            return xidBranchExecuteInfo;
        }

        // The HashMap does not keep the newest-first order of queryRelativeTx; a repeated xid just
        // overwrites its entry with the same info.
        for (String xid : relativeTxs) {
            List<BranchExecuteInfo> branchExecuteInfo = queryTxBranchExecuteInfo(xid);
            xidBranchExecuteInfo.put(xid, branchExecuteInfo);
        }
        return xidBranchExecuteInfo;
    }

    /**
     * query tx branch execute info
     * select br.fxid, br.fbranch_id, br.fstatus, br.fseq, sc.fcode, sc.fname, lo.fremark, lo.fresult from t_cbs_dtx_branch br
     * left join t_cbs_dtx_branch_scenes sc on br.fscenes_branch_id = sc.fentryid
     * left join t_cbs_dtx_logs lo on br.fbranch_id = lo.fbranch_id
     * where br.fxid = ?
     * order by lo.fcreate_time desc,lo.fresult
     *
     * @param xid tx id
     * @return tx branch execute info
     */
    private static List<BranchExecuteInfo> queryTxBranchExecuteInfo(String xid) {
        List<BranchExecuteInfo> branchExecuteInfos = new ArrayList<>(4);
        // A blank xid yields an empty list without querying.
        if (StringUtils.isEmpty(xid)) {
            return branchExecuteInfos;
        }
        String branchSql = "select br.fxid, br.fbranch_id, br.fstatus, br.fseq, sc.fcode, sc.fname, lo.fremark, lo.fresult from t_cbs_dtx_branch br " +
                "left join t_cbs_dtx_branch_scenes sc on br.fscenes_branch_id = sc.fentryid " +
                "left join t_cbs_dtx_logs lo on br.fbranch_id = lo.fbranch_id " +
                "where br.fxid = ? order by lo.fcreate_time desc,lo.fresult";
        // The joins give one row per branch and log entry, newest log first; the set keeps only
        // the first row seen for each branch id, so each branch reports its most recent log.
        DB.query(DBRoute.basedata, branchSql, new Object[]{xid}, rs -> {
            Set<String> branchIds = new HashSet<>(4);
            while (rs.next()) {
                String branchId = rs.getString("fbranch_id");
                if (branchIds.add(branchId)) {
                    BranchExecuteInfo branchExecuteInfo = new BranchExecuteInfo();
                    branchExecuteInfo.setXid(rs.getString("fxid"));
                    branchExecuteInfo.setBranchId(branchId);
                    int status = rs.getInt("fstatus");
                    String statusDes = "";
                    try {
                        // If GlobalTxStatus.get throws for a status code, the description stays
                        // empty while the numeric status is still stored.
                        GlobalTxStatus globalTxStatus = GlobalTxStatus.get(status);
                        statusDes = globalTxStatus.getName();
                    } catch (Exception e) {
                        // 未知状态时状态描述保持为空
                    }
                    branchExecuteInfo.setBranchStatus(status);
                    branchExecuteInfo.setBranchStatusDesc(statusDes);
                    branchExecuteInfo.setSeq(rs.getInt("fseq"));
                    branchExecuteInfo.setBranchSceneCode(rs.getString("fcode"));
                    branchExecuteInfo.setBranchSceneName(rs.getString("fname"));
                    // getInt returns 0 for a SQL null, so a branch with no log row never matches
                    // -1 and gets no error.
                    int logResult = rs.getInt("fresult");
                    String latestLogRemark = rs.getString("fremark");
                    // The error is set only when the latest log failed with -1 and has a remark,
                    // for example result -1 with remark "timeout" gives branchError "timeout".
                    if (logResult == -1 && StringUtils.isNotEmpty(latestLogRemark)) {
                        //branch error
                        branchExecuteInfo.setBranchError(latestLogRemark);
                    }
                    branchExecuteInfos.add(branchExecuteInfo);
                }
            }
            // Results are added to the outer list, so the query's own return value is not used.
            return null;
        });
        return branchExecuteInfos;
    }

    /**
     * query business relative tx
     *
     * @param businessId tx business id
     * @return tx xid
     */
    private static List<String> queryRelativeTx(String businessId) {
        // Returns null rather than an empty list for a blank id; the caller treats null as no
        // linked transactions.
        if (StringUtils.isEmpty(businessId)) {
            return null;
        }
        // The newest linked transaction comes first.
        final String sql = "select fxid from t_cbs_dtx_business where fbusiness_id = ? order by fcreate_time desc";
        return DB.query(DBRoute.basedata, sql, new Object[]{businessId}, rs -> {
            List<String> xids = new ArrayList<>(1);
            while (rs.next()) {
                xids.add(rs.getString("fxid"));
            }
            return xids;
        });
    }
}
