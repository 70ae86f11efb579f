/*
 * Retries the rollback of distributed transactions in status 3 or 6, as a StatusTemplate subclass
 * that supplies a thread name, a lock key and a selection query. doJob drives one rollback through
 * TransCoordinatorServiceImpl. recordRetryInfo counts rollback attempts in t_cbs_dtx_retry_stat
 * and moves a transaction to manual handling at the limit. warn sends an alarm at that same limit,
 * and both checks compare the stored count plus one with getTaskRollbackRetryMax.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.server.async.ActionAsyncServiceImpl;
import kd.bos.kdtx.server.async.AsyncServiceImpl;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.monitor.alarm.AlarmUtils;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.kdtx.server.tasks.template.StatusTemplate;

public class RollbackTask extends StatusTemplate {

    private static final String THREAD_NAME  = "RollbackTask-Thread";
    private static final String LOCK_KEY = "kdtx.rollback-task";

    public RollbackTask() {
        super.setThreadName(THREAD_NAME);
        super.setLockKey(LOCK_KEY);
        setSql();
    }

    @Override
    protected final void setSql() {
        // Config values are fixed into the SQL text each time setSql runs, and the constructor
        // calls it. A row qualifies when its status is 3 or 6, its rollback count is below the
        // maximum, and no retry-stat row of trigger type 2 exists for its xid. It must also either
        // be older than the rollback timeout since its last update or have a rollback retry
        // already counted. The LEFT JOIN keeps transactions with no type-3 stat row, whose counts
        // read as 0 through ISNULL.
        selectSql = "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, "
                + "trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, trs.fserializer as fserializer, trs.fcontext as fcontext, "
                + "rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count "
                + "FROM t_cbs_dtx_transaction trs "
                + "LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3 "
                + "WHERE trs.fstatus in (3, 6) and (DATEADD(now(), -" + TransCoordinatorConfig.getTaskRollbackTimeout()
                + ") > trs.fupdate_time or rs.frollback_retry_count > 0) "
                + "and (rs.frollback_retry_count is null or rs.frollback_retry_count < "
                + TransCoordinatorConfig.getTaskRollbackRetryMax() + ") "
                + "and not exists (select 1 from t_cbs_dtx_retry_stat rs2 where  rs2.fxid=trs.fxid and rs2.ftrigger_type=2)";
    }

    @Override
    protected void recordRetryInfo(TxInfo txDo) {
        String insert_task_rollback_retry = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";
        String update_rollback_retry_state = "UPDATE t_cbs_dtx_retry_stat SET frollback_retry_count = frollback_retry_count + 1, fupdate_time = NOW() WHERE fid = ?";
        // A stat id of 0 means no retry-stat row exists yet: the first failure inserts one with
        // commit count 0 and rollback count 1, and later failures increment it.
        long retryStatId = ((TxInfoExtra)txDo).getRetryStatId();
        String xid = txDo.getFxid();
        // requiresNew gives the counter its own transaction, separate from the caller's. Any
        // failure, including a false result from DB.execute, is caught here and only rolls this
        // transaction back, so nothing reaches the caller.
        try (TXHandle tx = TX.requiresNew()) {
            // 失败的时候回滚事务
            try {
                if (retryStatId == 0L) {
                    // 第一次没有记录
                    boolean ret = DB.execute(DBRoute.base, insert_task_rollback_retry,
                            new Object[]{ID.genLongId(), xid, TriggerType.TASK.getCode(), 0, 1});
                    if (!ret) {
                        throw new KdtxException("insertRetryLog error");
                    }
                } else {
                    // 更新
                    boolean ret = DB.execute(DBRoute.base, update_rollback_retry_state, new Object[]{retryStatId});
                    if (!ret) {
                        throw new KdtxException("execute update db error.");
                    }
                }

                // 判断是否回滚失败
                if (((TxInfoExtra)txDo).getRollbackRetryCount() + 1 >= TransCoordinatorConfig.getTaskRollbackRetryMax()) {
                    // 回滚重试次数达到上限转为人工处理
                    toManual(txDo.getFxid());
                }

            } catch (Exception e) {
                tx.markRollback();
            }
        }
    }

    @Override
    protected void doJob(TxInfo txInfo) {
        // The xid and the task-retry flag are placed in TcContext before the rollback call, which
        // receives only the action type.
        TcContext.getOrCreate().setXid(txInfo.getFxid());
        TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
        try {
            TcContext.getOrCreate().setTaskRetry(true);
            transCoordinatorService.proxyHandleTx(ActionType.TX_ROLLBACK, null);
        } catch (Exception e) {
            warn(txInfo);
            ExceptionLogger.error(RollbackTask.class, "handleKdtx commit error", e);
        }
    }

    @Override
    protected void warn(TxInfo txDo) {
        // 回滚重试次数达到上限时发送告警
        if (((TxInfoExtra)txDo).getRollbackRetryCount() + 1 >= TransCoordinatorConfig.getTaskRollbackRetryMax()) {
            // Only an attempt that reaches the limit raises an alarm. Scene info is fetched on the
            // calling thread, so the async task only sends the message; the config flag picks the
            // standard pool or the action executor.
            Map<String, String> sceneInfo = getSceneInfo(txDo.getFxid());
            if (TransCoordinatorConfig.isStandardThreadPool()) {
                AsyncServiceImpl.executeTask(() -> {
                    AlarmUtils.sendWarnMessage(txDo.getFxid(), sceneInfo.get("name"), AlarmUtils.ACTION_ROLLBACK);
                });
            } else {
                ActionAsyncServiceImpl.asyncExecute(() -> {
                    AlarmUtils.sendWarnMessage(txDo.getFxid(), sceneInfo.get("name"), AlarmUtils.ACTION_ROLLBACK);
                });
            }
        }
    }

}
