/*
 * Retries the commit of pending distributed transactions by overriding the StatusTemplate hooks
 * setSql, recordRetryInfo, doJob and warn. The query picks rows in status 2 or 7 that are under
 * the retry maximum and have no retry statistics of trigger type 2. Each such row must also be
 * either older than the commit timeout or already retried. Every attempt is counted in
 * t_cbs_dtx_retry_stat under the task trigger type. Once an attempt reaches the maximum, the xid
 * is moved to manual handling, and a commit that fails at that point raises an alarm.
 */
package kd.bos.kdtx.server.tasks;

import java.util.Map;

import kd.bos.context.KdtxRequestContext;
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

/**
 * @Title: CommitTask
 */
public class CommitTask extends StatusTemplate {

	private final static String THREAD_NAME = "CommitTask-Thread";

	private final static String LOCK_KEY = "kdtx.commit-task";

	public CommitTask() {
		super.setThreadName(THREAD_NAME);
		super.setLockKey(LOCK_KEY);

		// selectSql is built once here, so the timeout and retry maximum are read from
		// configuration at construction; later changes need a new task instance.
		setSql();
	}

	@Override
	protected final void setSql() {
		// ISNULL defaults both counters to 0 for transactions with no trigger-type-3 statistics
		// row. The already-retried branch lets a transaction that has failed before be picked
		// again without waiting for the timeout.
		selectSql = "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type, trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time, trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, trs.fserializer as fserializer, trs.fcontext as fcontext, rs.fid as rs_fid, ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count FROM t_cbs_dtx_transaction trs LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3 WHERE trs.fstatus in (2, 7) and (DATEADD(now(), -"
				+ TransCoordinatorConfig.getTaskCommitTimeout()
				+ ") > trs.fupdate_time or rs.fcommit_retry_count > 0) and (rs.fcommit_retry_count is null or rs.fcommit_retry_count < "
				+ TransCoordinatorConfig.getTaskCommitRetryMax()
				+ ") and not exists (select 1 from t_cbs_dtx_retry_stat rs2 where  rs2.fxid=trs.fxid and rs2.ftrigger_type=2) ORDER BY trs.fcreate_time";
	}

	@Override
	protected void recordRetryInfo(TxInfo txDo) {
		final String insert_task_commit_retry = "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,now(),now())";
		final String update_commit_retry_state = "UPDATE t_cbs_dtx_retry_stat SET fcommit_retry_count = fcommit_retry_count + 1, fupdate_time = NOW() WHERE fid = ?";

		// A retry statistics id of 0 is taken to mean there is no row yet, so the first attempt
		// inserts one with commit count 1 and rollback count 0; later attempts increment it.
		long retryStatId = ((TxInfoExtra) txDo).getRetryStatId();
		String xid = txDo.getFxid();

		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (retryStatId == 0) {

					boolean ret = DB.execute(DBRoute.base, insert_task_commit_retry, new Object[] { ID.genLongId(), xid, TriggerType.TASK.getCode(), 1, 0 });
					if (!ret) {
						throw new KdtxException("insertRetryLog error");
					}

				} else {
					boolean ret = DB.execute(DBRoute.base, update_commit_retry_state, new Object[] { retryStatId });
					if (!ret) {
						throw new KdtxException("execute update db error.");
					}
				}

				// The count was read when the row was selected, so +1 accounts for this attempt.
				// With a maximum of 5, a row read with count 4 reaches 5 and goes to toManual, and
				// the select's below-maximum condition then drops it.
				if (((TxInfoExtra) txDo).getCommitRetryCount() + 1 >= TransCoordinatorConfig.getTaskCommitRetryMax()) {
					toManual(txDo.getFxid());
				}
			} catch (Exception e) {
				// Any failure, including one from toManual, rolls back the insert or increment and
				// is rethrown, so that attempt is not counted.
				tx.markRollback();
				throw e;
			}
		}
	}

	@Override
	protected void doJob(TxInfo txInfo) {

		// proxyHandleTx is given no xid, so these context values are what tie the commit to this
		// transaction.
		KdtxRequestContext.get().setXid(txInfo.getFxid());
		KdtxRequestContext.get().pushXidStack(txInfo.getFxid());
		TcContext.getOrCreate().setXid(txInfo.getFxid());

		final TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();
		try {
			// The task-retry flag marks this commit as coming from the scheduled task.
			TcContext.getOrCreate().setTaskRetry(true);
			transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT, null);

		} catch (Exception e) {
			// Failures are not rethrown: the alarm check runs and the error is logged.
			warn(txInfo);
			ExceptionLogger.error(CommitTask.class, "handleKdtx commit error.", e);
		} finally {
			// Clears the xid and branch id on the request context whether or not the commit
			// succeeded.
			KdtxRequestContext.get().setXid(null);
			KdtxRequestContext.get().setBranchId(null);
		}
	}

	/**
	 * 如果重试次数超过指定次数，告警
	 * 
	 * @param txDo
	 */
	@Override
	protected void warn(TxInfo txDo) {
		// Uses the same threshold as recordRetryInfo, so the alarm fires only when the failing
		// attempt is the last one allowed.
		if (((TxInfoExtra) txDo).getCommitRetryCount() + 1 >= TransCoordinatorConfig.getTaskCommitRetryMax()) {

			// The scene lookup runs synchronously on this thread; only the message send is handed
			// to an executor.
			Map<String, String> sceneInfo = getSceneInfo(txDo.getFxid());

			// Which executor runs the send is chosen by configuration.
			if (TransCoordinatorConfig.isStandardThreadPool()) {
				AsyncServiceImpl.executeTask(() -> AlarmUtils.sendWarnMessage(txDo.getFxid(), sceneInfo.get("name"), AlarmUtils.ACTION_COMMIT));
			} else {
				ActionAsyncServiceImpl.asyncExecute(() -> AlarmUtils.sendWarnMessage(txDo.getFxid(), sceneInfo.get("name"), AlarmUtils.ACTION_COMMIT));
			}
		}
	}
}
