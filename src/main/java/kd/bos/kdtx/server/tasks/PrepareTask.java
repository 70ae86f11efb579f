/*
 * Handles global transactions stuck in prepare status, fstatus 1, whose last update is older than
 * the configured prepare timeout. It gives StatusTemplate a thread name, a lock key and the
 * selectSql query, and handles each TxInfo passed to doJob. A TCC transaction is committed if its
 * local TCC record exists at its route. Otherwise it is rolled back, unless a long-try flag for
 * the xid is in the distributed cache. For EC and SIMPLEEC transactions, the local transaction
 * logs at the scene's route are replayed: either published through MQ, or registered as branches
 * and then committed. If there are no logs, the transaction is rolled back.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Map;
import java.util.TreeSet;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.DtxModel;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.localtx.LocalTxLog;
import kd.bos.kdtx.common.mq.PublishManager;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.kdtx.server.tasks.template.StatusTemplate;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.StringUtils;

/**
 * Prepare 状态超过阈值的事务处理
 */
public class PrepareTask extends StatusTemplate {

    /**
     * One cache client shared by all instances; here it is read only for the per-xid long-try
     * flag.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("kdtx", new DistributeCacheHAPolicy(true, false));

    private static final String THREAD_NAME = "PrepareTask-Thread";

    private static final String LOCK_KEY = "kdtx.prepare-task";

    /**
     * Joins a transaction to its scene through the scene id and returns the scene's route key for
     * one xid.
     */
    private static final String SQL_ROUTE_KEY = "select ts.froutekey from t_cbs_dtx_transaction  tc left join t_cbs_dtx_tx_scenes  ts on tc.fscenes_tx_id=ts.fid where tc.fxid=?";

    public PrepareTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        // The query is built once in the constructor, so the prepare timeout is read at
        // construction time. setSql is final, so no subclass override runs before construction
        // finishes.
        setSql();
    }

    @Override
    protected final void setSql() {
        // The left join with a retry-stat row of trigger type 3 may find no match; ISNULL turns
        // the missing counts into 0. The timeout value is concatenated straight into the DATEADD
        // offset.
        selectSql =
                "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, trs.fserializer as fserializer, trs.fcontext as fcontext, rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3"
                        + " WHERE trs.fstatus = 1"
                        + " and (DATEADD(now(), -" + TransCoordinatorConfig.getTaskPrepareTimeout()
                        + ") > trs.fupdate_time)";
    }

    @Override
    protected void recordRetryInfo(TxInfo txDo) {
    }

    @Override
    protected void doJob(TxInfo txInfo) {
        // The coordinator calls below receive only an action and null. The xid, retry flag and
        // type are therefore placed on the thread contexts before any of them runs.
        KdtxRequestContext.get().setXid(txInfo.getFxid());
        TcContext.getOrCreate().setXid(txInfo.getFxid());
        TcContext.getOrCreate().setTaskRetry(true);
        TcContext.getOrCreate().setTxType(txInfo.getFtxType() + "");

        // Any other transaction type falls through both branches and is left unchanged.
        if (txInfo.getFtxType() == DtxType.TCC.getCode()) {
            TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
            try {
                if (isTccLocalTxCommitted(txInfo)) {
                    // 如果本地事务已经提交，则直接提交全局事务
                    transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT, null);
                } else {
                    // If this flag is present for the xid, the transaction is neither committed
                    // nor rolled back in this run.
                    String longTryFlag = cache.get("kdtx_branchLongTry_" + txInfo.getFxid());
                    if (StringUtils.isEmpty(longTryFlag)) {// 不处于长try阶段时回滚
                        transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
                    }
                }
            } catch (Exception e) {
                // The failure is logged and not thrown out of doJob.
                ExceptionLogger.error(PrepareTask.class, "handle kdtx rollback error.", e);
            }
        } else if (txInfo.getFtxType() == DtxType.EC.getCode() || txInfo.getFtxType() == DtxType.SIMPLEEC.getCode()) {
            // Scene info is read under the keys routeKey, txCode and model.
            Map<String, String> sceneInfo = getSceneInfo(txInfo.getFxid());
            String routeKey = sceneInfo.get("routeKey");
            doConsistent(routeKey, txInfo.getFxid(), sceneInfo.get("txCode"), sceneInfo.get("model"),
                    txInfo.getFtxType() + "");
        }
    }

    @Override
    protected void warn(TxInfo txDo) {

    }

    /**
     * Replays or rolls back an EC transaction from its local transaction logs; every failure is
     * logged rather than thrown.
     */
    private void doConsistent(String routeKey, String xid, String txCode, String model, String txType) {
        //初始发布者
        MessagePublisher publisher = null;
        try {
            TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
            // Without a route key the log table cannot be reached, so the whole transaction is
            // rolled back. The finally block still runs, with no publisher to close.
            if (StringUtils.isEmpty(routeKey)) { // 稳妥起见全局回滚
                transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
                ExceptionLogger.error(PrepareTask.class,
                        "dtx doConsistent error. routeKey is null, " + "xid [{}] ,will rollback ", xid);
                return;
            }
            TreeSet<LocalTxLog> localTxLogs = LocalTxDbHelper.getLocalTxLogList(DBRoute.of(routeKey), xid, null);
            if (localTxLogs != null && localTxLogs.size() > 0) {
                // 流程中存在子事务，都需要进行重试，否则回滚
                if (StringUtils.isNotEmpty(routeKey)) {
                    for (LocalTxLog localTxLog : localTxLogs) {
                        // Each replayed log gets a freshly generated branch id on the request
                        // context.
                        String branchId = Long.toString(ID.genLongId());
                        KdtxRequestContext.get().setBranchId(branchId);
                        DtxParas dtxParas = new DtxParas();
                        dtxParas.setCloudId(localTxLog.getCloudId());
                        dtxParas.setAppId(localTxLog.getAppId());
                        dtxParas.setResource(localTxLog.getResource());
                        dtxParas.setParamType(localTxLog.getParaType());
                        dtxParas.setParam(localTxLog.getParas());
                        dtxParas.setSceneCode(txCode);
                        dtxParas.setBranchCode(localTxLog.getCode());
                        dtxParas.setBizId(localTxLog.getBizId());
                        dtxParas.setSeq(localTxLog.getSeq());
                        // Every branch reports the total number of logs in the set, for example 3
                        // when three logs were found.
                        dtxParas.setTotalBranch(localTxLogs.size());
                        dtxParas.setTaskRetry(true);
                        dtxParas.setTxType(txType);
                        dtxParas.setParasBytes(localTxLog.getParaBytes());
                        dtxParas.setLocalStatus(localTxLog.getStatus());
                        // 如果是最大努力送达模式
                        if (DtxModel.MQ.getCode().equals(model)) {
                            if (publisher == null) {
                                // Created lazily, once per call, and reused for all logs; the
                                // finally block closes it.
                                publisher = PublishManager.getPublisher(txCode);
                            }
                            dtxParas.setXid(xid);
                            publisher.publish(dtxParas, dtxParas.getAppId());
                        } else {
                            BranchActionParam param = new BranchActionParam();
                            param.setResource(localTxLog.getResource());
                            param.setTxCode(txCode);
                            param.setBranchCode(localTxLog.getCode());
                            param.setSeq(localTxLog.getSeq());
                            param.setBizId(localTxLog.getBizId());
                            param.setParasBytes(localTxLog.getParaBytes());
                            // The raw bytes travel separately in param, so they are cleared before
                            // dtxParas is serialized into the JSON paras string.
                            dtxParas.setParasBytes(null);
                            param.setParas(JsonUtils.getParasStr(dtxParas));
                            param.setLocalStatus(localTxLog.getStatus());
                            transCoordinatorService.proxyHandleBranch(ActionType.BRANCH_REGISTER, param);
                        }
                    }
                    // The commit is issued only after every branch has been registered. The MQ
                    // model publishes and issues no commit here.
                    if (!DtxModel.MQ.getCode().equals(model)) {// 忽略异步发送
                        transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT, null);
                    }
                }
            } else { // 任务找不到TX_LOG_TABLE
                // No local logs were found for the xid at the route, so the transaction is rolled
                // back.
                transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
            }
        } catch (Exception e) {
            // The tenant comes from the current RequestContext.
            ExceptionLogger.error(PrepareTask.class, "handle Tcc doConsistent error. tenant [{}], xid [{}] ",
                    RequestContext.get().getTenantId(), xid, e);
        } finally {
            //关闭发布者
            if (publisher != null) {
                publisher.close();
            }
        }
    }

    /**
     * 检查本地事务表是否已经提交
     */
    private boolean isTccLocalTxCommitted(TxInfo txInfo) {
        // Uses the transaction row's own froutekey, not the scene route key that the EC path uses.
        String routeKey = txInfo.getRouteKey();
        // 没有 routeKey 时视为未提交
        if(StringUtils.isEmpty(routeKey)){
            return false;
        }

        // 查询本地事务表中是否存在记录
        String sql = "SELECT fid FROM t_dtx_local_tcc WHERE fxid = ?";
        Object[] param = new Object[] {txInfo.getFxid()};
        // True as soon as one row for the xid exists, however many rows there are.
        return DB.query(DBRoute.of(routeKey), sql, param, rs->{
            if (rs.next()) {
                return true;
            }
            return false;
        });
    }

}
