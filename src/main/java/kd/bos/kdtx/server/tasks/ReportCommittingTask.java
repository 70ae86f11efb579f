/*
 * Reports the accounts currently held in the committing map under COMMITTING status. It copies the
 * map into a new ConcurrentHashMap and passes the copy to the inherited report. Errors are logged
 * and not thrown.
 */
package kd.bos.kdtx.server.tasks;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ThreadLifeCycleManager;

public class ReportCommittingTask extends AbstractReportTask {

	private static final Log logger = LogFactory.getLog(ReportCommittingTask.class);
	
	@Override
	public void run() {
		try {
			// Starts the thread lifecycle for this run, ended in finally; the rollbacking report
			// task does not call it.
			ThreadLifeCycleManager.start();
			
			ConcurrentHashMap<String, AccountInfo> committingMap = BaseTcState.getCommittingMap();
			// Nothing to report. The finally block still ends the lifecycle that was started.
			if (committingMap == null || committingMap.size() == 0) {
				return;
			}
			// The report works on a copy, so entries added to or removed from the shared map
			// during reporting do not affect it.
			ConcurrentHashMap<String, AccountInfo> reportMap = new ConcurrentHashMap<>();
			reportMap.putAll(committingMap);
			report(reportMap, GlobalTxStatus.COMMITTING);
		} catch (Exception e) {
			logger.error("ReportCommittingTask error.", e);
		} finally {
			ThreadLifeCycleManager.end();
		}
	}

}
