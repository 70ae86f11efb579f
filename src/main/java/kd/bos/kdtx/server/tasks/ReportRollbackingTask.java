/*
 * Reports the accounts currently held in the rollbacking map under ROLLBACKING status. It passes a
 * copy of the map to the inherited report and logs any exception instead of throwing it.
 */
package kd.bos.kdtx.server.tasks;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.state.AccountInfo;
import kd.bos.kdtx.server.state.BaseTcState;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReportRollbackingTask extends AbstractReportTask {

	private static final Log logger = LogFactory.getLog(ReportRollbackingTask.class);

	@Override
	public void run() {
		try {
			ConcurrentHashMap<String, AccountInfo> rollbackingMap = BaseTcState.getRollbackingMap();
			// A null or empty map means nothing is reported.
			if (rollbackingMap == null || rollbackingMap.size() == 0) {
				return;
			}
			// A copy taken now, so later changes to the shared map do not reach this report.
			ConcurrentHashMap<String, AccountInfo> reportMap = new ConcurrentHashMap<>();
			reportMap.putAll(rollbackingMap);
			report(reportMap, GlobalTxStatus.ROLLBACKING);
		} catch (Exception e) {
			logger.error("ReportRollbackingTask error.", e);
		}
	}

}
