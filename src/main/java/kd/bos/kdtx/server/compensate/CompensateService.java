/*
 * Drives compensation for distributed transactions and serves the monitoring queries around them.
 * manuallyRetry and prepareTimeoutRollback load each transaction with queryTx, bind its xid to
 * TcContext and KdtxRequestContext, and choose an ActionType from the stored global status. They
 * hand that action to TransCoordinatorServiceImpl.proxyHandleTx and then count the attempt in
 * t_cbs_dtx_retry_stat through insertOrUpdateRetryLog, clearing TcContext in a finally block.
 * resend replays reliable-message branches from local transaction logs, while the static
 * mqSecondCompensate, toManual, isManual and compensateSuccess keep per-branch counters and move a
 * branch to a trigger-type-2 row once the configured maximum is reached. The list queries build
 * WHERE fragments and positional parameter arrays in helper methods, then merge joined rows into
 * maps keyed by id.
 */
package kd.bos.kdtx.server.compensate;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bundle.Resources;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.CompensateStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.constant.RetryType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.constant.TxListType;
import kd.bos.kdtx.common.entity.BusinessEntryInfo;
import kd.bos.kdtx.common.entity.TempContextInfo;
import kd.bos.kdtx.common.entity.TxBranchSceneInfo;
import kd.bos.kdtx.common.entity.TxBusinessInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.common.entity.TxRetryInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.LocalTxLog;
import kd.bos.kdtx.common.log.DBLogger;
import kd.bos.kdtx.common.param.BusinessParam;
import kd.bos.kdtx.common.param.ListTxInfoParam;
import kd.bos.kdtx.common.param.ListTxLogParam;
import kd.bos.kdtx.common.response.CompensateResponse;
import kd.bos.kdtx.common.service.SimpleAction;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * The singleton keeps no mutable fields of its own: every result is read from or written to the
 * database, or to the thread-bound TcContext, KdtxRequestContext and RequestContext.
 */
public class CompensateService {

    private static final Log LOG = LogFactory.getLog(CompensateService.class);

    /**
     * Created eagerly when the class loads; together with the private constructor, every caller
     * shares this one instance.
     */
    private static CompensateService compensateService = new CompensateService();
    /**
     * A filter code for getWhereSqlBy rather than a stored status: instead of being matched with
     * fstatus=?, it expands into a fixed condition that also checks rs.fcommit_retry_count.
     */
    private static final int REPAIRED_STATUS = 10;
    /**
     * Like REPAIRED_STATUS, this is only a filter code, which getWhereSqlBy turns into a NOT IN
     * condition on trs.fstatus.
     */
    private static final int UNFINISHED_STATUS = 11;
    /**
     * Every time-range filter string in this class is parsed with this pattern. A value in any
     * other shape makes LocalDateTime.parse throw DateTimeParseException before any SQL runs.
     */
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static final String Q_MCP =
        "SELECT FID,FCODE,FNAME,FADRESS,FSCENES_TX_ID FROM t_cbs_dtx_MCP CP "
            + "WHERE FSCENES_TX_ID =? ";

    private CompensateService() {

    }

    public static CompensateService getCompensateService() {
        return compensateService;
    }

    /**
     * 恢复prepare超时未处理的分布式事务
     *
     * @return
     */
    public CompensateResponse prepareTimeoutRollback(List<String> xids) {
        // The outer try exists so that TcContext.remove runs on every exit, including the early
        // null return and exceptions rethrown from the loop.
        try {
            // Set once for the whole batch, so every rollback started below runs with the
            // asynchronous flag on.
            TcContext.getOrCreate().setAsyncRollback(true);
            // A null list returns null, not an empty response. An empty list skips the loop and
            // yields a response with two empty lists.
            if (xids == null) {
                return null;
            } else {
                List<CompensateResponse.TxInfo> wrongTxList = new ArrayList<>();
                List<CompensateResponse.TxInfo> errTxList = new ArrayList<>();
                for (String xid : xids) {
                    ActionType actionType = null;
                    // The lookup and the not-found throw sit outside the per-transaction try. An
                    // unknown xid therefore ends the whole batch, and the lists collected so far
                    // are never returned.
                    TxInfo txInfo = queryTx(xid);
                    if (txInfo == null) {
                        throw new KdtxException("can not find tx -- xid: " + xid);
                    }
                    try {
                        TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
                        TcContext.getOrCreate().setXid(xid);
                        KdtxRequestContext.get().setXid(xid);
                        // Only a transaction still in PREPARING is rolled back. Any other status
                        // leaves actionType null, so the xid is reported in wrongTxList and no
                        // retry count is written.
                        if (GlobalTxStatus.PREPARING == txInfo.getFtransStatus()) {
                            actionType = ActionType.TX_ROLLBACK;
                        }

                        if (actionType != null) {
                            transCoordinatorService.proxyHandleTx(actionType, null);
                        } else {
                            wrongTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                        }
                    } catch (Exception ex) {
                        // A KdtxException counts as a failure of this transaction only: it is
                        // recorded in errTxList and the loop moves on. Any other exception is
                        // wrapped and ends the batch, though the finally block below still runs
                        // first.
                        if (!(ex instanceof KdtxException)) {
                            LOG.error("prepareTimeoutRollback err", ex);
                            throw new KdtxException("prepareTimeoutRollback err", ex);
                        } else {
                            errTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                            LOG.warn("handle compensate err", ex);
                        }
                    } finally {
                        // The attempt is counted whenever an action was chosen, even if
                        // proxyHandleTx threw. Seq -1 makes the count apply at transaction level.
                        // A failure while counting is only logged, so it never masks the outcome
                        // of the retry.
                        if (actionType != null) {
                            try {
                                insertOrUpdateRetryLog(xid, RetryType.PREPARE_TIMEOUT, -1);
                            } catch (Exception e) {
                                LOG.error("insertOrUpdateRetryLog err -- xid: " + xid, e);
                            }
                        }
                    }
                }
                CompensateResponse resp = new CompensateResponse();
                resp.setWrongTxList(wrongTxList);
                resp.setErrTxList(errTxList);
                return resp;
            }
        } finally {
            TcContext.remove();
        }
    }

    /**
     * 处理人工提交/回滚请求
     *
     * @param infos
     * @return
     */
    public CompensateResponse manuallyRetry(List<Map<String, String>> infos) {
        // Each map entry needs the keys xid, seq and sync. The loop has the same error contract as
        // prepareTimeoutRollback: a KdtxException goes to errTxList, while other exceptions or an
        // unknown xid stop the batch.
        try {
            if (infos != null) {
                List<CompensateResponse.TxInfo> wrongTxList = new ArrayList<>();
                List<CompensateResponse.TxInfo> errTxList = new ArrayList<>();
                for (Map<String, String> info : infos) {
                    String xid = info.get("xid");
                    // The seq value is read before the per-entry try, so a missing or non-numeric
                    // value throws NumberFormatException and aborts the remaining entries.
                    long seq = Long.parseLong(info.get("seq"));
                    // Boolean.parseBoolean returns true only for "true", ignoring case. A missing
                    // key therefore means asynchronous handling: for example, sync absent gives
                    // isSync false, which sets both async flags to true.
                    boolean isSync = Boolean.parseBoolean(info.get("sync"));
                    TcContext.getOrCreate().setAsyncCommit(!isSync);
                    TcContext.getOrCreate().setAsyncRollback(!isSync);
                    ActionType actionType = null;
                    TxInfo txInfo = queryTx(xid);
                    if (txInfo == null) {
                        throw new KdtxException("can not find tx -- xid: " + xid);
                    }
                    RetryType retryType = null;
                    try {
                        // A seq of -1 addresses the whole transaction. For a SIMPLEEC transaction
                        // with a real seq, the branch is resent unless its manual row is already
                        // marked successful, and the next entry follows. An already successful
                        // branch falls through to the status-based handling below.
                        if (seq != -1 && txInfo.getFtxType() == DtxType.SIMPLEEC.getCode()) {
                            if (!isCompensateSuccess(xid, seq)) {
                                actionType = ActionType.TX_COMMIT;
                                retryType = RetryType.COMMIT_RETRY;
                                // continue does not skip the finally block, so a COMMIT_RETRY is
                                // still counted against this xid and seq after the resend. The
                                // coordinator path below is not used for this entry.
                                resend(txInfo, seq, true);
                                continue;
                            }
                        }
                        TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
                        TcContext.getOrCreate().setXid(xid);
                        // The manual-retry flag and the pushed xid stack live on the thread
                        // contexts, which proxyHandleTx reads. They must be set before the call
                        // below.
                        TcContext.getOrCreate().setManuallyRetry(true);
                        KdtxRequestContext.get().setXid(xid);
                        KdtxRequestContext.get().pushXidStack(xid);
                        // Each status maps to at most one action: COMMIT_FAILED or COMMITTING
                        // leads to a commit retry, ROLLBACK_FAILED or ROLLBACKING to a rollback
                        // retry, and PREPARING to a rollback counted as PREPARE_TIMEOUT. Any other
                        // status falls through to wrongTxList.
                        if (GlobalTxStatus.COMMIT_FAILED == txInfo.getFtransStatus() || GlobalTxStatus.COMMITTING == txInfo.getFtransStatus()) {
                            actionType = ActionType.TX_COMMIT;
                            retryType = RetryType.COMMIT_RETRY;
                        }

                        if (GlobalTxStatus.ROLLBACK_FAILED == txInfo.getFtransStatus() || GlobalTxStatus.ROLLBACKING == txInfo.getFtransStatus()) {
                            actionType = ActionType.TX_ROLLBACK;
                            retryType = RetryType.ROLLBACK_RETRY;
                        }

                        if (GlobalTxStatus.PREPARING == txInfo.getFtransStatus()) {
                            actionType = ActionType.TX_ROLLBACK;
                            retryType = RetryType.PREPARE_TIMEOUT;
                        }

                        if (actionType != null) {
                            transCoordinatorService.proxyHandleTx(actionType, null);
                        } else {
                            wrongTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                        }
                    } catch (Exception ex) {
                        if (!(ex instanceof KdtxException)) {
                            LOG.error("manuallyRetry err", ex);
                            throw new KdtxException("manuallyRetry err", ex);
                        } else {
                            errTxList.add(new CompensateResponse.TxInfo(xid, txInfo.getTxName()));
                            LOG.warn("manuallyRetry err", ex);
                        }
                    } finally {
                        // Passing the entry's seq lets a branch-level row for a SIMPLEEC branch be
                        // counted on its own, while seq -1 counts at transaction level.
                        if (actionType != null) {
                            try {
                                insertOrUpdateRetryLog(xid, retryType, seq);
                            } catch (Exception e) {
                                LOG.error("insertOrUpdateRetryLog err -- xid: " + xid, e);
                            }
                        }
                    }
                }
                CompensateResponse resp = new CompensateResponse();
                resp.setWrongTxList(wrongTxList);
                resp.setErrTxList(errTxList);
                return resp;
            } else {
                return null;
            }
        } finally {
            TcContext.remove();
        }
    }
  
	/**
	 * Only the first matching row is read. When no trigger-type-2 row exists for this xid and seq,
	 * the value compared is 0. The result decides whether manuallyRetry resends the branch or
	 * falls through to the coordinator.
	 */
	private boolean isCompensateSuccess(String xid,long seq) {
        String sql = "select fstatus from t_cbs_dtx_retry_stat where  fxid=? and fseq=? and ftrigger_type=2";
        return DB.query(DBRoute.basedata,sql,new Object[]{xid,seq},rs->{
            int status=0;
            if(rs.next()){
                status=rs.getInt(1);
            }
            return status==CompensateStatus.COMPENSATE_SUCCESS.getCode();
        });
	}

    /**
     * 按Id查询事务场景信息
     *
     * @param id
     * @return
     */
    public TxSceneInfo getTxSceneInfoById(String id) {
        // The query is filtered by id, so the merged list holds at most one scene; its first
        // element is returned, or null when nothing matched.
        List<TxSceneInfo> txSceneInfoList = queryAndSetTxSceneInfo(id);
        if (txSceneInfoList != null && !txSceneInfoList.isEmpty()) {
            return txSceneInfoList.get(0);
        } else {
            return null;
        }
    }

    /**
     * 查询分布式事务信息
     *
     * @return
     */
    public List<TxRetryInfo> listTxInfoDataSet(ListTxInfoParam listTxInfoParam) {
        // Paging inserts a "TOP limit,start " fragment right after SELECT. For example, limit 20
        // and start 40 give "TOP 20,40 ".
        String splitPageSql = "";
        if (listTxInfoParam.isSplitPage()) {
            splitPageSql = "TOP " + listTxInfoParam.getLimit() + "," + listTxInfoParam.getStart() + " ";
        }

        // The %s placeholder receives the WHERE fragment from getWhereSqlBy. LEFT JOINs keep
        // transactions that have no retry or scene row; ISNULL turns their missing counters into 0
        // and their missing seq into -1.
        String sql = "SELECT " + splitPageSql
            + "trs.fxid as xid, trs.ftx_type as tx_type, trs.fstatus as status, trs.fcreate_time as tx_created_time, "
            + "trs.fscenes_tx_id as tx_sceneid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, "
            + "ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count, rs.ftrigger_type as trigger_type, "
            + "ts.fname as tx_desc, trs.fmodel as model, trs.fparent_xid as parent_xid, trs.fsecondstatus as secondstatus, ISNULL(rs.fseq, -1) as fseq, rs.fstatus as compensate_status  "
            + "FROM t_cbs_dtx_transaction AS trs LEFT JOIN t_cbs_dtx_retry_stat AS rs ON trs.fxid = rs.fxid "
            + "LEFT JOIN t_cbs_dtx_tx_scenes AS ts ON ts.fid = trs.fscenes_tx_id  %s "
            + "ORDER BY trs.fcreate_time DESC, trs.fid DESC";

        String xidParam = listTxInfoParam.getXid();
        // The scene id string must be numeric: null or non-numeric text throws
        // NumberFormatException. A value of "0" disables the scene filter in getWhereSqlBy.
        long sceneIdParam = Long.parseLong(listTxInfoParam.getStrTxSceneId());
        int statusParam = listTxInfoParam.getStatus();
        int secondStatusParam = listTxInfoParam.getSecondStatus();
        String createdTimeFromParam = listTxInfoParam.getTxCreatedTimeFrom();
        String createdTimeToParam = listTxInfoParam.getTxCreatedTimeTo();
        TxListType listTypeParam = listTxInfoParam.getTxListType();
        DtxType dtxTypeParam = listTxInfoParam.getDtxType();
        int txTypeParam = listTxInfoParam.getTxType();
        String bizId = listTxInfoParam.getBizId();

        Map<String, Object> whereSqlAndParams = getWhereSqlBy(xidParam, sceneIdParam, statusParam, secondStatusParam,
            createdTimeFromParam, createdTimeToParam, listTypeParam, dtxTypeParam, txTypeParam,bizId);

        sql = String.format(sql, whereSqlAndParams.get("sql"));

        // The parameter array lines up one-to-one with the placeholders appended to the fragment,
        // in the same order.
        Object[] params = (Object[])whereSqlAndParams.get("params");

        // Rows are merged under the key xid_seq, giving one entry per transaction-level row (seq
        // -1) or per branch seq. For example, xid a with a TASK row and a MANUALLY row, both at
        // seq -1, produces two result rows. The first creates entry a_-1 with task counts, and the
        // second only adds manual counts through setRetryCount.
        Map<String, TxRetryInfo> map = new HashMap<>();
        DB.query(DBRoute.base, sql, params, rs -> {
            while (rs.next()) {
                String xid = rs.getString("xid");
                int status = rs.getInt("status");
                Date txCreatedTime = rs.getTimestamp("tx_created_time");
                long txSceneId = rs.getLong("tx_sceneid");
                int commitRetryCount = rs.getInt("commit_retry_count");
                int rollbackRetryCount = rs.getInt("rollback_retry_count");
                int triggerType = rs.getInt("trigger_type");
                String txDesc = rs.getString("tx_desc");
                int txType = rs.getInt("tx_type");
                String model = rs.getString("model");
                String parentXid = rs.getString("parent_xid");
                int secondStatus = rs.getInt("secondstatus");
                int secondBranchSeq = rs.getInt("fseq");
                // JDBC getInt returns 0 for SQL NULL, so a transaction with no retry-stat row
                // reads a compensate status of 0 here.
                int compensateStatus = rs.getInt("compensate_status");

                TxRetryInfo txRetryInfo = map.get(xid+"_"+secondBranchSeq);
                if (txRetryInfo == null) {
                    txRetryInfo = new TxRetryInfo();
                    txRetryInfo.setXid(xid);
                    txRetryInfo.setTxCreatedTime(txCreatedTime);
                    txRetryInfo.setTxSceneId(txSceneId);
                    setRetryCount(commitRetryCount, rollbackRetryCount, triggerType, txRetryInfo);
                    txRetryInfo.setStatus(status);
                    // The second status is kept only for SIMPLEEC transactions; every other type
                    // is shown as -1.
                    txRetryInfo.setSecondStatus(txType != DtxType.SIMPLEEC.getCode() ? -1 : secondStatus);
                    txRetryInfo.setTxDesc(txDesc);
                    txRetryInfo.setTxType(txType);
                    txRetryInfo.setMode(StringUtils.isEmpty(model) ? "RPC" : model);
                    txRetryInfo.setParentXid(parentXid);
                    txRetryInfo.setSecondBranchSeq(secondBranchSeq);
                    // Transaction-level entries (seq -1) are tagged NOT_NEED_SHOW, and only branch
                    // entries carry the stored compensate status.
                    txRetryInfo.setCompensateStatus(secondBranchSeq==-1?CompensateStatus.NOT_NEED_SHOW.getCode():compensateStatus);
                    map.put(xid+"_"+secondBranchSeq, txRetryInfo);
                } else {
                    setRetryCount(commitRetryCount, rollbackRetryCount, triggerType, txRetryInfo);
                }
            }
            return null;
        });

        // sort by txCreatedTime desc
        return map.values().stream()
            .sorted(Comparator.comparing(TxRetryInfo::getTxCreatedTime).reversed())
            .collect(Collectors.toList());
    }

    /**
     * 根据事务类型枚举值返回对应类型名称
     *
     * @param txType
     * @return
     */
    private String getTxTypeName(int txType) {
        if (txType == DtxType.EC.getCode()) {
            // TCC is shown as "tcc", EC and SIMPLEEC get localized names, and any other code is
            // shown as "unknown".
            return ResManager.loadKDString("最终一致", "tcc_tc_0", "bos-kdtx-server");
        } else if (txType == DtxType.TCC.getCode()) {
            return "tcc";
        } else if (txType == DtxType.SIMPLEEC.getCode()) {
            return ResManager.loadKDString("可靠消息", "tcc_tc_1", "bos-kdtx-server");
        }
        return "unknown";
    }

    /**
     * 查询分布式事务日志
     *
     * @return
     */
    public List<TxLogInfo> listTxLog(ListTxLogParam listTxLogParam) {
        // Uses the same "TOP limit,start" paging fragment as listTxInfoDataSet.
        String splitPageSql = "";
        if (listTxLogParam.isSplitPage()) {
            splitPageSql = "TOP " + listTxLogParam.getLimit() + "," + listTxLogParam.getStart() + " ";
        }

        // The fragment is built before the SQL because it is concatenated in the middle of the
        // statement. Its params array must stay in the order the conditions were appended.
        Map<String, Object> whereSqlAndParams = getLogWhereSql(listTxLogParam.getXid(), listTxLogParam.getTxSceneId(),
            listTxLogParam.getStartTimeFrom(), listTxLogParam.getStartTimeTo(), listTxLogParam.getBranchXid(),
            listTxLogParam.getBranchDesc(), listTxLogParam.getBranchClazz(), listTxLogParam.getActionType(),
            listTxLogParam.getTriggerType(), listTxLogParam.getResult());
        String whereSql = (String)whereSqlAndParams.get("sql");
        Object[] params = (Object[])whereSqlAndParams.get("params");
        
        // The log table drives the query, and the other tables are LEFT JOINed. A log whose
        // transaction, branch or branch scene row is missing still appears, with null values in
        // those columns.
        String sql = "SELECT " + splitPageSql 
                + "tl.fxid as xid, trs.ftx_type as tx_type, ts.fname as tx_desc, tl.faction_type as action_type, "
                + "tl.ftrigger_type as trigger_type, tl.fresult as result, tl.fbranch_id as branch_xid, "
                + "tsb.fname as branch_desc, tb.fresource as branch_clazz, "
                + "tl.fremark as remark, tl.fcreate_time as start_time, tl.fupdate_time as end_time, tl.ftraceid as traceid "
                + "FROM t_cbs_dtx_logs tl LEFT JOIN t_cbs_dtx_transaction AS trs ON trs.fxid = tl.fxid "
                + "LEFT JOIN t_cbs_dtx_tx_scenes AS ts ON ts.fid = trs.fscenes_tx_id "
                + "LEFT JOIN t_cbs_dtx_branch AS tb ON tb.fbranch_id = tl.fbranch_id "
                + "LEFT JOIN t_cbs_dtx_branch_scenes AS tsb ON tsb.fentryid = tb.fscenes_branch_id " 
                + whereSql
                + "ORDER BY tl.fcreate_time desc, tl.fid desc";

        List<TxLogInfo> txLogInfos = new ArrayList<>();
        DB.query(DBRoute.base, sql, params, rs -> {
            while (rs.next()) {
                TxLogInfo txLogInfo = new TxLogInfo();
                txLogInfo.setXid(rs.getString("xid"));
                txLogInfo.setTxType(rs.getInt("tx_type"));
                txLogInfo.setTxDesc(rs.getString("tx_desc"));
                int actionType = rs.getInt("action_type");
                txLogInfo.setActionType(actionType);
                // The numeric action code is stored as is, and its display name is looked up from
                // ActionType by that code.
                txLogInfo.setActionTypeDesc(ActionType.get(actionType).getName());
                // The trigger type is read as a string here, while the filter in getLogWhereSql
                // compares it as an int.
                txLogInfo.setTriggerType(rs.getString("trigger_type"));
                txLogInfo.setResult(rs.getInt("result"));
                txLogInfo.setBranchXid(rs.getString("branch_xid"));
                txLogInfo.setBranchDesc(rs.getString("branch_desc"));
                txLogInfo.setBranchClazz(rs.getString("branch_clazz"));
                txLogInfo.setRemark(rs.getString("remark"));
                txLogInfo.setTraceId(rs.getString("traceid"));
                txLogInfo.setCreateTime(rs.getTimestamp("start_time"));
                txLogInfo.setUpdatedTime(rs.getTimestamp("end_time"));
                txLogInfos.add(txLogInfo);
            }
            return null;
        });
        return txLogInfos;
    }

    /**
     * 查询分布式事务场景分支列表
     *
     * @return
     */
    public List<TxSceneInfo> queryTxSceneInfo() {
        // A null id adds no filter, so every scene is returned with its branches.
        return queryAndSetTxSceneInfo(null);
    }

    /**
     * 插入或更新事务场景分支
     *
     * @param txSceneInfo
     */
    public void insertOrUpdateTxSceneInfo(TxSceneInfo txSceneInfo) {
        List<TxBranchSceneInfo> branchSceneInfoList = txSceneInfo.getBranchSceneInfoList();

        // A non-empty id selects the update path for an existing scene. Without an id, a new scene
        // row is inserted under a freshly generated id.
        if (StringUtils.isNotEmpty(txSceneInfo.getId())) {
            // Only the header columns are updated; the code column is left unchanged on this path.
            String txSceneInfoUpdateSql = "update t_cbs_dtx_tx_scenes "
                + "set fname= ?, fapp = ?, fremark = ?, fupdate_time = now() "
                + "where fid = ?";
            Object[] txSceneUpdateParams =
                {txSceneInfo.getName(), txSceneInfo.getApp(), txSceneInfo.getRemark(),
                    Long.parseLong(txSceneInfo.getId())};
            DB.update(DBRoute.base, txSceneInfoUpdateSql, txSceneUpdateParams);

            String txBranchSceneDelSql = "delete from t_cbs_dtx_branch_scenes where fid=?";
            Object[] delTxBranchSceneParam = {Long.parseLong(txSceneInfo.getId())};
            // Branches are replaced, not merged: every branch row of the scene is deleted and the
            // given list is inserted with new entry ids. A null branch list therefore leaves the
            // scene with no branches.
            DB.execute(DBRoute.base, txBranchSceneDelSql, delTxBranchSceneParam);

            String txBranchSceneInsertSql =
                "insert into t_cbs_dtx_branch_scenes(fid, fentryid, fcode, fname, fremark, fcreate_time) values (?,?,?,?,?,now())";
            if (branchSceneInfoList != null) {
                List<Object[]> params = new ArrayList<>(branchSceneInfoList.size());
                for (TxBranchSceneInfo branchSceneInfo : branchSceneInfoList) {
                    Object[] txBranchSceneInsertParams =
                        {Long.parseLong(txSceneInfo.getId()), ID.genLongId(), branchSceneInfo.getCode(),
                            branchSceneInfo.getName(), branchSceneInfo.getRemark()};
                    params.add(txBranchSceneInsertParams);
                }
                DB.executeBatch(DBRoute.base, txBranchSceneInsertSql, params);
            }
        } else {
            String txSceneInsertSql =
                "insert into t_cbs_dtx_tx_scenes(fid, fcode, fname, fapp, fremark, fcreate_time) values (?,?,?,?,?,now())";
            // The same generated id is used for the scene row and as fid on each of its branch
            // rows, which ties them together.
            long txSceneId = ID.genLongId();
            Object[] txSceneInsertParams =
                {txSceneId, txSceneInfo.getCode(), txSceneInfo.getName(), txSceneInfo.getApp(),
                    txSceneInfo.getRemark()};
            DB.execute(DBRoute.base, txSceneInsertSql, txSceneInsertParams);

            String txBranchSceneInsertSql =
                "insert into t_cbs_dtx_branch_scenes(fid, fentryid, fcode, fname," + "fremark, fcreate_time) values (?,?,?,?,?,now())";
            if (branchSceneInfoList != null) {
                List<Object[]> params = new ArrayList<>(branchSceneInfoList.size());
                for (TxBranchSceneInfo branchSceneInfo : branchSceneInfoList) {
                    Object[] txBranchSceneInsertParams =
                        {txSceneId, ID.genLongId(), branchSceneInfo.getCode(), branchSceneInfo.getName(),
                            branchSceneInfo.getRemark()};
                    params.add(txBranchSceneInsertParams);
                }
                DB.executeBatch(DBRoute.base, txBranchSceneInsertSql, params);
            }
        }
    }

    /**
     * 记录人工补偿次数：不存在则新增，存在则累加
     */
    private void insertOrUpdateRetryLog(String xid, RetryType retryType, long seq) throws Exception {
        // The existence check covers trigger-type-2 rows only. With seq -1 no seq condition is
        // added, so a row for any seq of this xid counts. Otherwise the seq is appended as a
        // literal: for seq 3 the text becomes "... and fseq=3".
        String querySql = "SELECT COUNT(1) FROM t_cbs_dtx_retry_stat WHERE fxid = ? and ftrigger_type = 2 "
            + (seq == -1 ? "" : "and fseq=" + seq);
        Object[] params = {xid};
        int count = DB.query(DBRoute.base, querySql, params, rs -> {
            // COUNT with no GROUP BY yields exactly one row, so calling next without checking it
            // is enough here.
            rs.next();
            return rs.getInt(1);
        });
        // A count of 0 creates a row through insertRetryLog. Any other count increments the
        // existing row or rows for this xid through updateRetryLog.
        if (count == 0) {
            insertRetryLog(xid, retryType);
        } else {
            updateRetryLog(xid, retryType, seq);
        }
    }

    private void insertRetryLog(String xid, RetryType retryType) throws Exception {
        // A new row starts with its counter already at 1 for this attempt. The fseq column is not
        // part of the insert.
        String sql = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, "
            + "frollback_retry_count, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";
        boolean ret = false;
        // COMMIT_RETRY inserts commit=1 and rollback=0. ROLLBACK_RETRY and PREPARE_TIMEOUT insert
        // commit=0 and rollback=1. Any other type runs no statement, so ret stays false and the
        // method throws.
        if (RetryType.COMMIT_RETRY == retryType) {
            Object[] params = {ID.genLongId(), xid, TriggerType.MANUALLY.getCode(), 1, 0};
            ret = DB.execute(DBRoute.base, sql, params);
        } else if (RetryType.ROLLBACK_RETRY == retryType || RetryType.PREPARE_TIMEOUT == retryType) {
            Object[] params = {ID.genLongId(), xid, TriggerType.MANUALLY.getCode(), 0, 1};
            ret = DB.execute(DBRoute.base, sql, params);
        }
        // A false result from DB.execute becomes a KdtxException. Both callers catch it in their
        // finally blocks and only log it.
        if (!ret) {
            LOG.error("insertRetryLog error xid: " + xid);
            throw new KdtxException("insertRetryLog error");
        }
    }

    private void updateRetryLog(String xid, RetryType retryType, long seq) throws Exception {
        String retryProp = "";
        if (RetryType.COMMIT_RETRY == retryType) {
            retryProp = "fcommit_retry_count";
        }
        // A prepare timeout is rolled back, so it counts as a rollback retry.
        if (RetryType.ROLLBACK_RETRY == retryType || RetryType.PREPARE_TIMEOUT == retryType) {
            retryProp = "frollback_retry_count";
        }
        // The increment is done in SQL, not by reading and writing back a value. For example,
        // COMMIT_RETRY with seq 2 produces "SET fcommit_retry_count = fcommit_retry_count + 1 ...
        // AND ftrigger_type = 2 and fseq=2". With seq -1, every trigger-type-2 row of the xid is
        // incremented.
        String sql = "UPDATE t_cbs_dtx_retry_stat SET " + retryProp + " = " + retryProp
            + " + 1, fupdate_time = now() WHERE fxid = ? AND ftrigger_type = 2"
            + (seq == -1 ? "" : " and fseq=" + seq);
        Object[] params = {xid};
        boolean ret = DB.execute(DBRoute.base, sql, params);
        if (!ret) {
            LOG.error("updateRetryLog error xid: " + xid + " retryType type: " + retryType.getName());
            throw new KdtxException("updateRetryLog error.");
        }
    }

    /**
     * The factory is found by class name at call time, in handleCommit, so the class gets no
     * compile-time dependency on it.
     */
    private static final String FACTORY = "kd.bos.kdtx.sdk.service.SimpleActionFactory";
    private static final String GET_ACTION_INSTANCE = "getActionInstance";
    /**
     * 根据分布式事务标识重新发送事务消息或重新提交tcc事务
     *
     * @param txInfo
     */
    public void resend(TxInfo txInfo, Long seq, boolean isManualRetry) throws Exception {
        TreeSet<LocalTxLog> localTxLogs = null;
        try {
            // The route key picks the database that holds the local transaction table. A seq
            // argument narrows the logs to that branch.
            localTxLogs = LocalTxDbHelper.getLocalTxLogList(DBRoute.of(txInfo.getRouteKey()), txInfo.getFxid(), seq);
        } catch (Exception e) {
            // A failed lookup is only logged. localTxLogs stays null, so the check below ends the
            // method without resending anything.
            ExceptionLogger.error(CompensateService.class, "KdtxMonitorLog query local tx table error. tenant [{}], xid [{}] ",
                RequestContext.get().getTenantId(),txInfo.getFxid(),e);
        }
        // Nothing is resent when no logs were found or when the transaction has no route key.
        if (localTxLogs != null && localTxLogs.size() > 0 && StringUtils.isNotEmpty(txInfo.getRouteKey())) {
            Map<String, Object> dto = new HashMap<>();
            dto.put("serializer", txInfo.getSerializer());
            dto.put("routeKey", DBRoute.of(txInfo.getRouteKey()));
            // The dto is the shared header for every branch in this resend: serializer, database
            // route, the onlyInvoke flag and the xid.
            dto.put("onlyInvoke", "true");
            dto.put("xid", txInfo.getFxid());
            List<DtxParas> dtxParas = new ArrayList<>();
            for (LocalTxLog localTxLog : localTxLogs) {
                // Scheduled runs skip branches whose local log is already RECEIVED. Manual retries
                // replay every log they read, including received ones.
                if(!isManualRetry && LocalTxLogStatus.RECEIVED.getCode() == localTxLog.getStatus()) {
                    continue;
                }
                DtxParas dtxPara = new DtxParas();
                dtxPara.setXid(localTxLog.getXid());
                dtxPara.setCloudId(localTxLog.getCloudId());
                dtxPara.setAppId(localTxLog.getAppId());
                dtxPara.setResource(localTxLog.getResource());
                dtxPara.setParamType(localTxLog.getParaType());
                dtxPara.setParam(localTxLog.getParas());
                dtxPara.setBranchCode(localTxLog.getCode());
                dtxPara.setBizId(localTxLog.getBizId());
                dtxPara.setSeq(localTxLog.getSeq());
                // For a scheduled run, the total is the number of logs read, including skipped
                // ones; for example, 3 logs with 1 RECEIVED gives two paras that each carry total
                // 3. A manual retry passes 0.
                dtxPara.setTotalBranch(!isManualRetry?localTxLogs.size():0);
                dtxPara.setTaskRetry(true);
                dtxPara.setParasBytes(localTxLog.getParaBytes());
                dtxPara.setLocalStatus(localTxLog.getStatus());
                dtxParas.add(dtxPara);
            }
            if(dtxParas.size()!=0) {
                try {
                    // The action log records the seq of the first para for a manual retry and -1
                    // for a scheduled run. A failure to write it is only logged, and the resend
                    // still goes ahead.
                    DBLogger.insertActionLog(txInfo.getFxid(), isManualRetry?dtxParas.get(0).getSeq():-1, ActionType.TX_EXECUTE_DIRECT, 1, "", isManualRetry? TriggerType.MANUALLY.getCode():TriggerType.TASK.getCode());
                }catch (Exception e){
                    LOG.error("insertActionLog fail",e);
                }
                // The factory is resolved again on each resend, and every collected para is handed
                // to the commit action in a single call.
                handleCommit().handle(dto, dtxParas);
            }else{
                //当定时任务需要补偿时需要发现所有进入的分支都是init,或者不存在本地表中日志的时候，要修改事务分支的状态，否则会造成数据异常
                if(!isManualRetry) {
                    LocalTxDbHelper.allReceived(null, txInfo.getFxid());
                }
            }
        }
    }
    private SimpleAction handleCommit() {
        try {
            // Calls the static getActionInstance(ActionType) of the factory with TX_COMMIT; the
            // null target works because the method is static.
            return (SimpleAction) Class.forName(FACTORY).getMethod(GET_ACTION_INSTANCE, ActionType.class).invoke(null, ActionType.TX_COMMIT);
        } catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException("PublishedTask getActionInstance forName(" + FACTORY + '#' + GET_ACTION_INSTANCE + ") fail:" + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            String msg = String.format("getActionInstance fail:%s", e.getTargetException().getMessage());
            if (e.getTargetException() instanceof RuntimeException) {
                throw (RuntimeException) e.getTargetException();
            }
            throw new RuntimeException(msg, e.getTargetException());
        }
    }


    /**
     * 第二补偿方法
     *
     * @param xid
     */
    public static boolean mqSecondCompensate(String xid, long seq) {
        // The method returns true only from the early return when the stored count is already at
        // the maximum. Every other path, including a failure that is only logged, returns false.
        String queryCount = "SELECT rs.fid as fid,ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count FROM  t_cbs_dtx_retry_stat rs  "
            + " where fxid=? and rs.ftrigger_type = 1 and fseq=?";
        // A fid of 0 is taken to mean that no trigger-type-1 row exists yet for this xid and seq.
        long fid = 0;
        int commitCount = 0;
        // Only the first row is read, and try-with-resources closes the DataSet before any write
        // begins.
        try (DataSet dataSet = DB.queryDataSet("secondCompensate", DBRoute.basedata, queryCount, new Object[] {xid, seq})) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                fid = row.getLong("fid");
                commitCount = row.getInteger("commit_retry_count");
            }
        }
        // Once the stored count has reached the configured maximum, no more counting happens and
        // the branch is taken to be in manual handling.
        if (commitCount >= TransCoordinatorConfig.getPublishRetryMax()) {
            return true;
        }
        String insert_task_commit_retry =
            "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, " + "frollback_retry_count, fseq, fcreate_time, fupdate_time) "
                + "VALUES(?,?,?,?,?,?," + "now(),now())";

        String update_commit_retry_state =
            "UPDATE t_cbs_dtx_retry_stat SET fcommit_retry_count = fcommit_retry_count + 1, fupdate_time = NOW() "
                + "WHERE fid = ? ";
        // requiresNew gives the counter change and the possible toManual insert their own
        // transaction, separate from the caller's.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The first attempt inserts a row whose count is already 1, with this seq. Later
                // attempts increment that row by its fid.
                if (fid == 0) {
                    DB.execute(DBRoute.base, insert_task_commit_retry,
                        new Object[] {ID.genLongId(), xid, TriggerType.NORMAL.getCode(), 1, 0, seq});
                } else {
                    DB.execute(DBRoute.base, update_commit_retry_state, new Object[] {fid});
                }
                // The count is checked against its value after this attempt. For example, with a
                // maximum of 3 and a stored count of 2: 2+1>=3, so toManual runs in the same
                // transaction. The next call reads 3 and returns true early.
                if (commitCount + 1 >= TransCoordinatorConfig.getPublishRetryMax()) {
                    toManual(xid, seq);
                }
            } catch (Exception e) {
                // Any failure rolls back both the counter change and the manual row together. The
                // exception is logged, not rethrown, so the caller still gets false.
                LOG.error("mqSecondCompensate err -- xid: " + xid + " seq: " + seq, e);
                tx.markRollback();
            }
        }
        return false;
    }

    /**
     * A new trigger-type-2 row with both counters at 0 is inserted on each call, with no check for
     * an existing one. isManual, isCompensateSuccess and the exception list queries read these
     * rows.
     */
    private static void toManual(String xid, long seq) {
        String sql_to_manual = "INSERT INTO t_cbs_dtx_RETRY_STAT( FID,FXID,FTRIGGER_TYPE,FCOMMIT_RETRY_COUNT,"
            + "FROLLBACK_RETRY_COUNT,fseq,FCREATE_TIME,FUPDATE_TIME) VALUES(?,?,2,0,0,?,NOW(),NOW())";
        Object[] params = {ID.genLongId(), xid, seq};
        DB.execute(DBRoute.base, sql_to_manual, params);
    }

    /**
     * 第二阶段消息补偿表中异常是否已经转入手动
     *
     * @param xid
     * @param seq
     * @return
     */
    public static boolean isManual(String xid, long seq) {
        String sql = "select 1 from t_cbs_dtx_RETRY_STAT where fxid=? and ftrigger_type=2 and fseq=?";
        // ResultSet::next returns true when at least one trigger-type-2 row exists for this xid
        // and seq.
        return DB.query(DBRoute.basedata, sql, new Object[] {xid, seq}, ResultSet::next);
    }

    /**
     * 第二阶段消息补偿成功
     *
     * @param xid
     * @param seq
     */
    public static void compensateSuccess(String xid, long seq) {
        // No trigger type is filtered here, so both the counter row and the manual row for this
        // xid and seq are marked successful.
        String update_commit_retry_state = "UPDATE t_cbs_dtx_retry_stat SET fstatus = ?, fupdate_time = "
            + "NOW() WHERE fxid = ? and fseq=?";
        DB.execute(DBRoute.base, update_commit_retry_state, new Object[] {CompensateStatus.COMPENSATE_SUCCESS.getCode(), xid, seq});
    }

    /**
     * 手动补偿时先查询出分布式事务的状态且需要将分布式事务的相关信息转换为dto，返回给补偿服务的方法参数。
     *
     * @param xid
     * @return
     */
    private TxInfo queryTx(String xid) {
        // The scene is LEFT JOINed, so a transaction with no scene still loads, with a null name.
        // When no transaction row matches, the callback returns null.
        String sql = "SELECT trs.fstatus, tst.fname,trs.ftx_type,trs.fserializer ,trs.froutekey, trs.fcontext "
            + "  FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_tx_scenes tst on tst.fid = trs.fscenes_tx_id WHERE trs.fxid = ?";
        Object[] params = {xid};
        return DB.query(DBRoute.base, sql, params, rs -> {
            if (rs.next()) {
                TxInfo txInfo = new TxInfo();
                txInfo.setFxid(xid);
                int dbStatus = rs.getInt(1);
                // An unknown status code is skipped, and the TxInfo keeps whatever default its
                // status field has.
                if (GlobalTxStatus.get(dbStatus) != null) {
                    txInfo.setFtransStatus(dbStatus);
                }
                txInfo.setTxName(rs.getString(2));
                txInfo.setFtxType(rs.getInt(3));
                txInfo.setSerializer(rs.getString(4));
                txInfo.setRouteKey(rs.getString(5));
                // Runs for its effect only: a new request context is built from the stored JSON
                // before the coordinator handles the transaction.
                convertContextInfoToRequest(rs.getString(6));
                return txInfo;
            }
            return null;
        });
    }

    /**
     * Returns the fragment under "sql" and a positional array under "params". Each condition that
     * adds a ? adds its value in the same order.
     */
    private Map<String, Object> getWhereSqlBy(String xid, long txSceneId, int status, int secondStatus,
        String txCreatedFrom, String txCreatedTo, TxListType listType, DtxType dtxType, int txType, String bizId) {

        String wherePrefix = "WHERE (1 = 1)";
        StringBuilder wherePart = new StringBuilder(wherePrefix);
        Map<String, Object> sqlAndParams = new HashMap<>(2);
        List<Object> params = new ArrayList<>();

        // The list type picks the base condition. A null listType makes the enum switch throw
        // NullPointerException, and any value without a case throws KdtxException.
        switch (listType) {
            case EXCEPTION_TX_ALL:
                wherePart.append(getExceptionAllWhereSql());
                break;
            case EXCEPTION_TX_TO_HANDLE:
                wherePart.append(getToHandleExceptionalTxListWhereSql());
                break;
            case EXCEPTION_TX_HANDEL_SUCCESS:
                wherePart.append(getCompensatedTxListWhereSql());
                break;
            case EXCEPTION_TX_HANDEL_FAIL:
                wherePart.append(getCompensateFailedTxListWhereSql());
                break;
            case TX_ALL:
                wherePart.append(getAllTxListWhereSql());
                break;
            default:
                throw new KdtxException("listType inValid! txListType:" + listType);
        }

        if (StringUtils.isNotEmpty(xid)) {
            // An xid shorter than 19 characters is matched with LIKE %xid%, and a longer one by
            // equality.
            if (isNeedFuzzyQuery(xid)) {
                wherePart.append(" AND trs.fxid like ? ");
                params.add("%" + xid + "%");
            } else {
                wherePart.append(" AND trs.fxid=? ");
                params.add(xid);
            }
        }
        if (txSceneId != 0) {
            wherePart.append(" AND trs.fscenes_tx_id=? ");
            params.add(txSceneId);
        } 
        // Status 0 means no status filter. The codes 10 and 11 expand to fixed conditions; any
        // other value is compared with trs.fstatus directly.
        if (status != 0) {
            if (status == REPAIRED_STATUS) {
                wherePart.append(" AND (trs.fstatus = 4 AND rs.fcommit_retry_count != 0)");
            } else if (status == UNFINISHED_STATUS) {
                wherePart.append(" AND trs.fstatus not in (4,5,8)");
            } else {
                wherePart.append(" AND trs.fstatus=? ");
                params.add(status);
            }
        }
        // A txType of -1 turns off the type filter.
        if (txType != -1) {
            wherePart.append(" AND trs.ftx_type=? ");
            params.add(txType);
        }

        if (StringUtils.isNotEmpty(txCreatedFrom)) {
            LocalDateTime createdFrom = LocalDateTime.parse(txCreatedFrom, dateTimeFormatter);
            wherePart.append(" AND trs.fcreate_time >= ? ");
            params.add(createdFrom);
        }
        if (StringUtils.isNotEmpty(txCreatedTo)) {
            LocalDateTime createdTo = LocalDateTime.parse(txCreatedTo, dateTimeFormatter);
            wherePart.append(" AND trs.fcreate_time <= ? ");
            params.add(createdTo);
        }

        // The bizId filter keeps transactions with at least one branch that carries that business
        // id.
        if (StringUtils.isNotEmpty(bizId)) {
            wherePart.append(" AND trs.fxid in (select br.fxid from t_cbs_dtx_branch br where br.fbizid=?) ");
            params.add(bizId);
        }

        // A second-status filter also pins the transaction type, so both conditions are added
        // together.
        if (secondStatus != -1) {
            wherePart.append(" AND trs.fsecondstatus=? ");
            params.add(secondStatus);
            wherePart.append(" AND trs.ftx_type=2 ");
        }

        // When no condition was added, the fragment is cleared. TX_ALL with no filters then
        // produces SQL with no WHERE clause at all.
        if (wherePrefix.contentEquals(wherePart)) {
            wherePart.delete(0, wherePart.length());
        }

        sqlAndParams.put("sql", wherePart.toString());
        sqlAndParams.put("params", params.toArray());
        return sqlAndParams;
    }

    private String getExceptionAllWhereSql() {
        // Every exception list tests rs columns with equality or comparisons. Transactions without
        // a matching retry-stat row fail those tests, so the LEFT JOIN behaves like an inner join
        // for these lists.
        return " AND rs.ftrigger_type = 2 ";
    }

    private String getToHandleExceptionalTxListWhereSql() {
        // A row is "to handle" when it is a transaction-level row (fseq -1) in a
        // compensate-enabled status, or a branch row whose status is 0, and no retry has been
        // counted yet.
        String exceptionalSqlPrefix = " AND ((trs.fstatus IN ( %s ) and  rs.fseq=-1) or(rs.fseq!=-1 and rs.fstatus=0)) AND rs.fcommit_retry_count = 0 "
            + "AND rs.frollback_retry_count = 0 AND  rs.ftrigger_type = 2 ";
        return String.format(exceptionalSqlPrefix, EnumUtils.toString(GlobalTxStatus.getCompensateEnable()));
    }

    private String getCompensatedTxListWhereSql() {
        // A row counts as compensated when it is a transaction-level row in a finished status, or
        // a branch row whose status is 1, with at least one retry counted.
        String sql =
            " AND ((trs.fstatus IN ( %s ) and rs.fseq=-1) or " + "(rs.fseq!=-1 and rs.fstatus=1)) AND "
                + "(rs.fcommit_retry_count > 0 or rs.frollback_retry_count > 0) AND "
                + "rs.ftrigger_type = 2 ";
        return String.format(sql, EnumUtils.toString(GlobalTxStatus.getFinished()));
    }

    private String getCompensateFailedTxListWhereSql() {
        // A row counts as failed when it is a transaction-level row not yet finished, or a branch
        // row whose status is still 0, after at least one retry.
        String sql = " AND ((trs.fstatus NOT IN ( %s ) and rs.fseq=-1) or " + "(rs.fseq!=-1 and rs.fstatus="
            + "0)) AND (rs.fcommit_retry_count > 0 or rs.frollback_retry_count > 0) AND rs.ftrigger_type = 2 ";
        return String.format(sql, EnumUtils.toString(GlobalTxStatus.getFinished()));
    }

    private String getAllTxListWhereSql() {
        return "";
    }

    /**
     * Only TASK and MANUALLY rows fill the counters. Rows of any other trigger type leave the
     * entry's counts as they were.
     */
    private void setRetryCount(int commitRetryCount, int rollbackRetryCount, int triggerType,
        TxRetryInfo txRetryInfo) {
        if (triggerType == TriggerType.TASK.getCode()) {
            txRetryInfo.setTaskCommitRetryCount(commitRetryCount);
            txRetryInfo.setTaskRollbackRetryCount(rollbackRetryCount);
        } else if (triggerType == TriggerType.MANUALLY.getCode()) {
            txRetryInfo.setManCommitRetryCount(commitRetryCount);
            txRetryInfo.setManRollbackRetryCount(rollbackRetryCount);
        }
    }

    /**
     * Follows the same fragment-and-params contract as getWhereSqlBy, with filters on the log,
     * branch and branch-scene aliases. Branch description and class are matched fuzzily in every
     * case.
     */
    private Map<String, Object> getLogWhereSql(String xid, long txSceneId, String startTimeFrom, String startTimeTo,
        String branchXid, String branchDesc, String branchClazz, int actionType, int triggerType, int result) {

        String wherePrefix = "WHERE (1 = 1)";
        StringBuilder wherePart = new StringBuilder(wherePrefix);
        Map<String, Object> sqlAndParams = new HashMap<>(2);
        List<Object> params = new ArrayList<>();
        
        if (StringUtils.isNotEmpty(xid)) {
            if (isNeedFuzzyQuery(xid)) {
                wherePart.append(" AND trs.fxid like ? ");
                params.add("%" + xid + "%");
            } else {
                wherePart.append(" AND trs.fxid=? ");
                params.add(xid);
            }
        }
        if (txSceneId != 0) {
            wherePart.append(" AND trs.fscenes_tx_id=? ");
            params.add(txSceneId);
        }

        if (StringUtils.isNotEmpty(startTimeFrom)) {
            LocalDateTime dateTimeFrom = LocalDateTime.parse(startTimeFrom, dateTimeFormatter);
            wherePart.append(" AND tl.fcreate_time >= ? ");
            params.add(dateTimeFrom);
        }
        if (StringUtils.isNotEmpty(startTimeTo)) {
            LocalDateTime dateTimeTo = LocalDateTime.parse(startTimeTo, dateTimeFormatter);
            wherePart.append(" AND tl.fcreate_time <= ? ");
            params.add(dateTimeTo);
        }

        if (StringUtils.isNotEmpty(branchXid)) {
            wherePart.append(" AND tl.fbranch_id=? ");
            params.add(branchXid);
        }

        if (StringUtils.isNotEmpty(branchDesc)) {
            wherePart.append(" AND tsb.fname like ? ");
            params.add("%" + branchDesc + "%");
        }

        if (StringUtils.isNotEmpty(branchClazz)) {
            wherePart.append(" AND tb.fresource like ? ");
            params.add("%" + branchClazz + "%");
        }

        // For the action type, trigger type and result filters, a value of 0 means no filter.
        if (actionType != 0) {
            wherePart.append(" AND tl.faction_type=? ");
            params.add(actionType);
        }

        if (triggerType != 0) {
            wherePart.append(" AND tl.ftrigger_type=? ");
            params.add(triggerType);
        }

        if (result != 0) {
            wherePart.append(" AND tl.fresult=? ");
            params.add(result);
        }

        if (wherePrefix.contentEquals(wherePart)) {
            wherePart.delete(0, wherePart.length());
        }

        sqlAndParams.put("sql", wherePart.toString());
        sqlAndParams.put("params", params.toArray());
        return sqlAndParams;
    }

    /**
     * Scenes are read through the ORM first and merged into one TxSceneInfo per id, each with its
     * branch list. The list is filled from HashMap values, so the query's sort order is not kept.
     */
    private List<TxSceneInfo> queryAndSetTxSceneInfo(String id) {
        Map<String, TxSceneInfo> map = new HashMap<>(16);
        List<TxSceneInfo> ret = new ArrayList<>(16);
        
        Object[] params = null;
        // params is used only by the direct-SQL fallback, and filters only by the ORM query. Both
        // are null when no id is given.
        if (StringUtils.isNotEmpty(id)) {
            params = new Object[]{id};
        }
        QFilter[] filters = null;
        if (params != null && params.length > 0) {
            filters = new QFilter[]{new QFilter("id", "=", id)};
        }

        try (DataSet dataSet = ORM.create().queryDataSet("CompensateService.queryAndSetTxSceneInfo",
            "bos_kdtx_scenes", "id,code,tx_desc as name,app,remark,entryentity.id as b_id,"
                + "entryentity.b_code as b_code,entryentity.b_desc as b_name,"
                + "entryentity.b_remark as b_remark", filters, "tx_desc,entryentity.b_desc")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String txSceneId = row.getString("id");
                TxSceneInfo txSceneInfo = map.get(txSceneId);
                if (txSceneInfo == null) {
                    txSceneInfo = new TxSceneInfo();
                    txSceneInfo.setId(txSceneId);
                    txSceneInfo.setCode(row.getString("code"));
                    txSceneInfo.setName(row.getString("name"));
                    txSceneInfo.setApp(row.getString("app"));
                    txSceneInfo.setRemark(row.getString("remark"));
                    // Each row yields one branch, so a scene keeps as many branch objects as it
                    // has joined rows.
                    TxBranchSceneInfo branchSceneInfo = new TxBranchSceneInfo();
                    branchSceneInfo.setId(row.getString("b_id"));
                    branchSceneInfo.setScenesTxId(row.getString("id"));
                    branchSceneInfo.setCode(row.getString("b_code"));
                    branchSceneInfo.setName(row.getString("b_name"));
                    branchSceneInfo.setRemark(row.getString("b_remark"));
                    List<TxBranchSceneInfo> branchSceneInfoList = new ArrayList<>(4);
                    branchSceneInfoList.add(branchSceneInfo);
                    txSceneInfo.setBranchSceneInfoList(branchSceneInfoList);
                    map.put(txSceneId, txSceneInfo);
                } else {
                    TxBranchSceneInfo branchSceneInfo = new TxBranchSceneInfo();
                    branchSceneInfo.setId(row.getString("b_id"));
                    branchSceneInfo.setScenesTxId(row.getString("id"));
                    branchSceneInfo.setCode(row.getString("b_code"));
                    branchSceneInfo.setName(row.getString("b_name"));
                    branchSceneInfo.setRemark(row.getString("b_remark"));
                    txSceneInfo.getBranchSceneInfoList().add(branchSceneInfo);
                }
            }
            ret.addAll(map.values());
            return ret;
        } catch (Throwable e) {
            ExceptionLogger.error(CompensateService.class, "queryAndSetTxSceneInfo error", e);
            // The fallback reads columns by position, from 1 to 10, in the order of the SELECT in
            // getTxSceneInfoQuerySql.
            return DB.query(DBRoute.base, getTxSceneInfoQuerySql(id), params, rs -> {
                while (rs.next()) {
                    String txSceneId = rs.getString(1);
                    TxSceneInfo txSceneInfo = map.get(txSceneId);
                    if (txSceneInfo == null) {
                        txSceneInfo = new TxSceneInfo();
                        txSceneInfo.setId(txSceneId);
                        txSceneInfo.setCode(rs.getString(2));
                        txSceneInfo.setName(rs.getString(3));
                        txSceneInfo.setApp(rs.getString(4));
                        txSceneInfo.setRemark(rs.getString(5));
                        TxBranchSceneInfo branchSceneInfo = new TxBranchSceneInfo();
                        branchSceneInfo.setId(rs.getString(6));
                        // Position 7 is the branch row's fid, which holds its parent scene id.
                        branchSceneInfo.setScenesTxId(rs.getString(7));
                        branchSceneInfo.setCode(rs.getString(8));
                        branchSceneInfo.setName(rs.getString(9));
                        branchSceneInfo.setRemark(rs.getString(10));
                        List<TxBranchSceneInfo> branchSceneInfoList = new ArrayList<>(4);
                        branchSceneInfoList.add(branchSceneInfo);
                        txSceneInfo.setBranchSceneInfoList(branchSceneInfoList);
                        map.put(txSceneId, txSceneInfo);
                    } else {
                        TxBranchSceneInfo branchSceneInfo = new TxBranchSceneInfo();
                        branchSceneInfo.setId(rs.getString(6));
                        branchSceneInfo.setScenesTxId(rs.getString(7));
                        branchSceneInfo.setCode(rs.getString(8));
                        branchSceneInfo.setName(rs.getString(9));
                        branchSceneInfo.setRemark(rs.getString(10));
                        txSceneInfo.getBranchSceneInfoList().add(branchSceneInfo);
                    }
                }
                ret.addAll(map.values());
                return ret;
            });
        }
    }

    private String getTxSceneInfoQuerySql(String id) {
        String idConSql = "";
        // The WHERE clause is added under the same condition that makes params non-null, so
        // placeholders and parameters stay in step.
        if (StringUtils.isNotEmpty(id)) {
            idConSql = "WHERE ts.fid = ? ";
        }
        return "SELECT ts.fid as id, ts.fcode as code, ts.fname as name, ts.fapp as app, "
            + "ts.fremark as remark, tsb.fentryid as b_id, tsb.fid as b_scenes_tx_id, tsb.fcode as b_code, "
            + "tsb.fname as b_name, tsb.fremark as b_remark "
            + "FROM t_cbs_dtx_tx_scenes ts LEFT JOIN t_cbs_dtx_branch_scenes tsb ON ts.fid = tsb.fid " 
            + idConSql
            + "ORDER BY ts.fname, tsb.fname";
    }

    /**
     * 根据来源单据信息查询对应的分布式事务信息
     *
     * @param businessType
     * @param businessIds
     * @return
     */
    public List<TxBusinessInfo> queryBusinessInfo(String businessType, List<String> businessIds) {

        String limitSql = "";
        // The row cap comes from the system property kdtx.queryBusinessInfo.sql.limit, with a
        // default of 1000. A value of 0 or less removes the TOP fragment.
        int limit = Integer.getInteger("kdtx.queryBusinessInfo.sql.limit", 1000);
        if (limit > 0) {
            limitSql = "TOP "+limit+",0";
        }

        String sql = "SELECT %s ctb.fxid, ctb.fbusiness_id, ctb.fbusiness_type ,ctt.froutekey, ctt.ftx_type FROM t_cbs_dtx_business ctb JOIN t_cbs_dtx_transaction ctt "
            + "ON ctb.fxid=ctt.fxid WHERE ctt.fstatus in (1,2,3,6,7) ";

        sql = String.format(sql, limitSql);

        Map<String, TxBusinessInfo> businessInfos = new HashMap<>();
        //排除事务分支表中没有存在的EC状态的事务业务关联关系
        Map<String, List<String>> routeKeyXIds = new HashMap<>();
        // Ids are de-duplicated and split into groups of at most 1000, one query per group. For
        // example, 2500 ids run three queries of 1000, 1000 and 500 ids, and the TOP cap applies
        // to each query separately.
        List<String> distinctList = businessIds.stream().distinct().collect(Collectors.toList());
        List<List<String>> partition = Lists.partition(distinctList, 1000);
        for (List<String> list : partition) {
            StringBuilder builder = new StringBuilder(sql);
            List<Object> params = new ArrayList<>();
            if (StringUtils.isNotEmpty(businessType)) {
                builder.append("AND ctb.fbusiness_type=? ");
                params.add(businessType);
            }
            builder.append("AND ctb.fbusiness_id in(");
            for (int i = 0; i < list.size(); i++) {
                builder.append("?");
                params.add(list.get(i));
                if (i!= list.size()-1) {
                    builder.append(",");
                }
            }
            builder.append(")");
            DB.query(DBRoute.base, builder.toString(), params.toArray(), rs -> {
                while (rs.next()) {
                    String xid = rs.getString("fxid");
                    String bizId = rs.getString("fbusiness_id");
                    String type = rs.getString("fbusiness_type");
                    String routeKey = rs.getString("froutekey");
                    int txType = rs.getInt("ftx_type");
                    // Results are grouped by xid and business type across all groups, so ids from
                    // different groups that belong to one transaction land in the same
                    // TxBusinessInfo.
                    TxBusinessInfo businessInfo = businessInfos.computeIfAbsent(xid + "_" + type, key -> {
                        return new TxBusinessInfo();
                    });
                    businessInfo.setFxid(xid);
                    businessInfo.setFbusinessType(type);
                    List<String> ids = businessInfo.getBusinessIds();
                    if (ids == null) {
                        ids = new ArrayList<>();
                        businessInfo.setBusinessIds(ids);
                    }
                    ids.add(bizId);
                    // Only EC transactions are collected per route key, and only they are checked
                    // against the local log table afterwards.
                    if(txType == DtxType.EC.getCode()){
                        List<String> xids = routeKeyXIds.computeIfAbsent(routeKey, k -> new ArrayList<>());
                        xids.add(xid);
                    }
                }
                return null;
            });
        }
        return filterUnValidTxInfo(businessInfos, routeKeyXIds);
    }

    /**
     * 过滤无效的分布式事物
     * @param businessInfos
     * @param routeKeyXIds
     * @return
     */
    private List<TxBusinessInfo> filterUnValidTxInfo(Map<String, TxBusinessInfo> businessInfos, Map<String, List<String>> routeKeyXIds) {
        // An EC xid counts as invalid when its route's t_dtx_local_tx_log has no row for it. For
        // example, route r with xids a and b, where only a has a log row, drops b. Entries with an
        // empty route key are not checked and are kept.
        List<TxBusinessInfo> businessList = new ArrayList<>(10);
        Set<String> unValidXid = new HashSet<>();
        for(Map.Entry<String, List<String>> entry : routeKeyXIds.entrySet()){
            if(StringUtils.isEmpty(entry.getKey())) {
                continue;
            }
            // A HashSet drops duplicate xids, which appear when a transaction matched several
            // business ids.
            Set<String> unValidXidTemp = new HashSet<>(entry.getValue());
            SqlBuilder builder = new SqlBuilder();
            builder.append("select fxid from t_dtx_local_tx_log where ");
            builder.appendIn("fxid", entry.getValue().toArray());
            DB.query(DBRoute.of(entry.getKey()), builder, rs -> {
                while (rs.next()) {
                    String id = rs.getString("fxid");
                    unValidXidTemp.remove(id);
                }
                return null;
            });
            // Invalid xids from every route are combined before filtering, so a transaction is
            // dropped if any route's check found no log row for it.
            unValidXid.addAll(unValidXidTemp);
        }

        for (TxBusinessInfo businessInfo : businessInfos.values()) {
            if(!unValidXid.contains(businessInfo.getFxid())){
                businessList.add(businessInfo);
            }
        }
        return businessList;
    }

    public List<BusinessEntryInfo> queryBusinessEntry(BusinessParam param) {
        String splitPageSql = "";
        List<Object> paramList = new ArrayList<>();
        // A limitSize of 0 means no row cap. Any other value becomes "TOP n,0".
        if(param.getLimitSize()!=0){
            splitPageSql = "TOP " + param.getLimitSize() + ",0 ";
        }
        String sql = "select " + splitPageSql + "fxid,fbranch_id,fbusiness_id,fbusiness_type,fcreate_time from t_cbs_dtx_business where 1=1 ";
        if (StringUtils.isNotEmpty(param.getXid())) {
            // Applies the same 19-character rule as isNeedFuzzyQuery: shorter xids are matched
            // fuzzily, longer ones exactly.
            if (isNeedFuzzyQuery(param.getXid())) {
                sql += " AND fxid like ?";
                paramList.add("%" + param.getXid() + "%");
            } else {
                sql += " AND fxid = ?";
                paramList.add(param.getXid());
            }
        }

        if (StringUtils.isNotEmpty(param.getBusinessType())) {
            sql += " AND fbusiness_type = ?";
            paramList.add(param.getBusinessType());
        }

        if (StringUtils.isNotEmpty(param.getBusinessId())) {
            sql += " AND fbusiness_id = ?";
            paramList.add(param.getBusinessId());
        }

        if (StringUtils.isNotEmpty(param.getCreateTimeFrom())) {
            LocalDateTime dateTimeFrom = LocalDateTime.parse(param.getCreateTimeFrom(), dateTimeFormatter);
            sql += " AND fcreate_time >= ? ";
            paramList.add(dateTimeFrom);
        }
        if (StringUtils.isNotEmpty(param.getCreateTimeTo())) {
            LocalDateTime dateTimeTo = LocalDateTime.parse(param.getCreateTimeTo(), dateTimeFormatter);
            sql += " AND fcreate_time <= ? ";
            paramList.add(dateTimeTo);
        }

        return DB.query(DBRoute.base, sql, paramList.toArray(), rs -> {
            List<BusinessEntryInfo> businessInfoS = new ArrayList<>(10);
            while (rs.next()) {
                BusinessEntryInfo businessInfo = new BusinessEntryInfo();
                businessInfo.setXid(rs.getString("fxid"));
                businessInfo.setBranchId(rs.getString("fbranch_id"));
                businessInfo.setBusinessType(rs.getString("fbusiness_type"));
                businessInfo.setBusinessId(rs.getString("fbusiness_id"));
                // The creation time is read as a string, so its text comes from the driver's
                // conversion, not from a date type.
                businessInfo.setCreateTime(rs.getString("fcreate_time"));
                businessInfoS.add(businessInfo);
            }
            return businessInfoS;
        });
    }

    /**
     * 解锁订单(事务):
     * 配置时长后，删除表中的业务信息，记录一条日志
     * @param xid
     */
    public void unlockBusinessOrder(String xid) {
        // The waiting period comes from the system property kdtx.unlock.business.order.timeout,
        // with a default of 3600. The error message below reports it in seconds.
        int timeout = Integer.getInteger("kdtx.unlock.business.order.timeout", 3600);
        // The check, the delete and the log insert all run in one new transaction. The throw in
        // the else branch leaves this block through try-with-resources.
        try (TXHandle txHandle = TX.requiresNew()) {
            // The timeout is concatenated into the SQL, so only business rows created earlier than
            // now minus the timeout make the transaction unlockable.
            String lockedDataSql = "select fbusiness_id from t_cbs_dtx_business where fxid=? and  DATEADD(now(), -" + timeout + ") > fcreate_time";
            Boolean canUnlock = DB.query(DBRoute.basedata, lockedDataSql, new Object[]{xid}, rs -> {
                return rs.next();
            });
            if(canUnlock){
                // Once any row is old enough, every business row of the xid is deleted, including
                // newer ones.
                String deleteSql = "delete from t_cbs_dtx_business where fxid=?";
                DB.execute(DBRoute.basedata,deleteSql,new Object[]{xid});
                String sql = "INSERT INTO t_cbs_dtx_logs (fid, fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, ftraceid, fcreate_time)" +
                        "VALUES (?,?,?,?,?,?,?,?,NOW())";
                long id = ID.genLongId();
                // The audit row uses branch id 0, result 1, a remark naming the xid, and the
                // current trace id.
                Object[] params = {id, xid, 0, ActionType.SET_BUSINESS_INFO.getCode(), TriggerType.NORMAL.getCode(), 1,
                        "unlockBusinessOrder:delete t_cbs_dtx_business for " + xid, RequestContext.get().getTraceId()};
                DB.execute(DBRoute.base, sql, params);
            } else {
                throw new KdtxException(Resources.get("bos-kdtx-server", "unlockOrder", "Already unlocked or not yet reached the unlocking time [" + timeout + " seconds]"));
            }
        }
    }

    private boolean isNeedFuzzyQuery(String xid) {
        // The length sets the matching mode: under 19 characters means a fuzzy LIKE search, and 19
        // or more means an exact match.
        return xid.length() < 19;
    }

    /**
     * 将XID传给总控网关处理时，需要将其中的分布式事务信息保存到上下文中
     *
     */
    private void convertContextInfoToRequest(String contextStr) {
    	// Null or empty context text leaves the current request context unchanged.
    	if(StringUtils.isEmpty(contextStr)) {
    		return;
    	}
        	TempContextInfo tempContextInfo = JsonUtils.parseJson(contextStr, TempContextInfo.class);
             
            // The trace id is read from the current context before the new one is created, so the
            // new context keeps the same trace.
            String traceId = RequestContext.get().getTraceId();
            RequestContext rc = RequestContext.create(true);
            rc.setUserName(tempContextInfo.getUserName());
            rc.setUserId(String.valueOf(tempContextInfo.getUserId()));
            rc.setAccountId(tempContextInfo.getAccountId());
            // The stored tenant id fills both the tenant code and the tenant id of the new
            // context.
            rc.setTenantCode(tempContextInfo.getTenantId());
            rc.setTenantId(tempContextInfo.getTenantId());
            rc.setTraceId(traceId);
    }
}
