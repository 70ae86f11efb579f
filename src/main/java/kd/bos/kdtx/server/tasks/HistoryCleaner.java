/*
 * Deletes the records of finished distributed transactions. The scheduled path counts expired
 * transactions once, then repeatedly reads up to 1000 of the oldest and groups their xids by route
 * key. Each group goes to a cleaner that deletes the transaction rows first, then the branch, log,
 * retry statistics, TCC section and business rows from the base database. It also deletes local
 * log and TCC rows from the business database named by the route key. cleanSimpleECHistory applies
 * a similar deletion to a single completed type-2 transaction, with no age limit.
 */
package kd.bos.kdtx.server.tasks;

import com.google.common.base.Joiner;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @Title: HistoryCleaner
 */
public class HistoryCleaner {

    /**
     * Page size used to turn the count into the number of select passes.
     */
    private static final long LIMIT = 1000;

    private static final Log logger = LogFactory.getLog(HistoryCleaner.class);


    public void clean() throws Exception {
		clean((routeKey, expiredList) -> {
			if (expiredList != null && expiredList.length > 0) {
				// deleteExpiredData always returns true, so the dependent tables are cleared
				// whenever the transaction delete does not throw; an exception there propagates
				// out of clean.
				String deleteSql = "DELETE FROM t_cbs_dtx_transaction WHERE fxid IN (%s)";
				boolean ret = deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
				if (ret) {
					deleteSql = "DELETE FROM t_cbs_dtx_branch WHERE fxid IN (%s)";
					deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
					deleteSql = "DELETE FROM t_cbs_dtx_logs WHERE fxid IN (%s)";
					deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
					deleteSql = "DELETE FROM t_cbs_dtx_retry_stat WHERE fxid IN (%s)";
					deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
					deleteSql = "DELETE FROM t_cbs_dtx_tcc_section WHERE fxid IN (%s)";
					deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
					deleteSql = "DELETE FROM t_cbs_dtx_business WHERE fxid IN (%s)";
					deleteExpiredData(expiredList, deleteSql, DBRoute.basedata);
					//本地服务事务日志表t_dtx_local_tx_log存储于业务库。
					deleteSql = "DELETE FROM t_dtx_local_tx_log WHERE fxid IN (%s)";
					// Business-database deletes need a route key, so a null or empty key skips
					// them. Their failures are only logged, so the pass continues.
					if (StringUtils.isNotEmpty(routeKey)) {
						try {
							deleteExpiredData(expiredList, deleteSql, DBRoute.of(routeKey));
						} catch (Exception e) {
							logger.warn(e);
						}
					}
					//TCC事务存储表t_dtx_local_tcc存储于业务库。
					deleteSql = "DELETE FROM t_dtx_local_tcc WHERE fxid IN (%s)";
					if (StringUtils.isNotEmpty(routeKey)) {
						try {
							deleteExpiredData(expiredList, deleteSql, DBRoute.of(routeKey));
						} catch (Exception e) {
							logger.warn(e);
						}
					}
				}
			}
		});
    }

    /**
     * 定时清除，已经成功或者已经回滚
     */
	private void clean(BiConsumer<String,Object[]> cleaner) {
		// A row qualifies once fupdate_time is older than the expiry period and it is one of two
		// kinds. Either it is a non-type-2 transaction in status 4, 5 or 8, or it is a type-2
		// transaction with second status 2 or 5 and no retry statistics row with fseq >= 0 and
		// fstatus 0.
		String whereSql = "WHERE (DATEADD(now(), -" + getExpiredSeconds() + ") > ts.fupdate_time) and((ts.fstatus in (4, 5, 8) and ts.ftx_type !=2)  or (ts.ftx_type =2 and fsecondstatus in(2,5) and  ts.fxid not in (select rs.fxid from t_cbs_dtx_retry_stat  rs where rs.fseq>=0 and rs.fstatus=0)))";
		String countSql = "SELECT count(ts.fid) FROM t_cbs_dtx_transaction ts " + whereSql;
		String selectSql = "SELECT TOP 1000, %d ts.fxid ,ts.froutekey FROM t_cbs_dtx_transaction ts " + whereSql + "ORDER BY fupdate_time";
		clean(countSql, selectSql, cleaner);

	}

	private void clean(String countSql, String selectSql,BiConsumer<String,Object[]> cleaner) {

        // The count is taken once and fixes the number of passes; rows that expire during the
        // passes are left for the next run.
        long count = DB.query(DBRoute.basedata, countSql, null, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong(1);
                }
                return 0L;
            }
        });
        if (count == 0L) {
            return;
        }

        // Ceiling division: 2500 rows give (2499 / 1000) + 1 = 3 passes, 1000 rows give 1 and 1001
        // give 2.
        long totalPage = (count - 1) / LIMIT + 1;
        for (long curPage = 1L; curPage <= totalPage; curPage++) {
            // The select is not offset by curPage; each pass reads the oldest matching rows again
            // and relies on the previous pass having deleted its batch.
            String exeSql = String.format(selectSql, 0);
			Map<String,List<String>> transactionInfo = new HashMap<>();
			try (DataSet ds = DB.queryDataSet("HistoryCleaner", DBRoute.basedata, exeSql, null)) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					String routeKey = row.getString("froutekey");
					// Rows with a null route key are grouped under the null key, which HashMap
					// accepts; the cleaner then skips the business-database deletes for them.
					transactionInfo.computeIfAbsent(routeKey, e -> new ArrayList<>()).add(row.getString("fxid"));
				}
			} catch (Exception e) {
				// A failed select only skips this pass; the remaining passes still run.
				ExceptionLogger.error(HistoryCleaner.class, "SELECT t_cbs_dtx_transaction error. loop continue", e);
				continue;
			}
			if (transactionInfo.size() == 0) {
				continue;
			}
			//遍历每个库
			for (String routeKey : transactionInfo.keySet()) {
				// Each route key gets its own call so that business-database deletes go to the
				// matching route; the base-database deletes run once per group.
				cleaner.accept(routeKey, transactionInfo.get(routeKey).toArray());
			}
		}
    }

    /**
     * Builds the placeholder list for an IN clause, e.g. 3 gives "?,?,?". The only caller passes
     * non-empty arrays, so an empty list is never produced.
     */
    private String constructPlaceHolder(int len) {
        List<String> placeHolders = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            placeHolders.add("?");
        }
        return Joiner.on(",").join(placeHolders);
    }

    /**
     * Formats the placeholders into the %s slot and binds the xids in order; returns true whenever
     * execute does not throw.
     */
    private boolean deleteExpiredData(Object[] expiredList, String deleteSql, DBRoute dbRoute) {
        String exeSql = String.format(deleteSql, constructPlaceHolder(expiredList.length));
        DB.execute(dbRoute, exeSql, expiredList);
        return true;
    }

    private long getExpiredSeconds() {
        // Configured days times 86400, e.g. 7 days gives 604800 seconds, which the where clause
        // subtracts from now().
        return TransCoordinatorConfig.getTaskClearExpiredTime() * TimeUnit.DAYS.toSeconds(1);
    }

	/**
	 * 手动清除已经完成的简化版EC事务的历史数据
	 */
	public static void cleanSimpleECHistory(String xid) {

		// Same completion test as the type-2 branch of the scheduled clean, but for one xid and
		// with no age condition.
		String needDeleteSql="SELECT ts.froutekey FROM t_cbs_dtx_transaction ts where ts.fxid=? and ts.ftx_type =2 and ts.fsecondstatus in(2,5) and ts.fxid not in (select rs.fxid from t_cbs_dtx_retry_stat  rs where rs.fseq>=0  and rs.fstatus=0)";

		// Null when no row matches, and also when the matching row's route key is null; in either
		// case nothing is deleted.
		String routeKey = DB.query(DBRoute.basedata, needDeleteSql, new Object[]{xid}, rs -> rs.next() ? rs.getString(1) : null);

		if (routeKey != null) {
			clean(routeKey, xid);
		}
	}

	private static void clean(String routeKey, String xid) {
		String deleteSql = "DELETE FROM t_cbs_dtx_transaction WHERE fxid =?";
		// Dependent rows are removed only when this delete returns true. Unlike the scheduled
		// path, the business-database delete here is not wrapped, so its failure stops the
		// remaining deletes and reaches the caller.
		boolean ret = DB.execute(DBRoute.basedata, deleteSql, new Object[]{xid});
		if (ret) {
			//本地服务事务日志表t_dtx_local_tx_log存储于业务库。
			deleteSql = "DELETE FROM t_dtx_local_tx_log WHERE fxid = ?";
			DB.execute(DBRoute.of(routeKey), deleteSql, new Object[]{xid});
			deleteSql = "DELETE FROM t_cbs_dtx_branch WHERE fxid = ?";
			DB.execute(DBRoute.basedata, deleteSql, new Object[]{xid});
			deleteSql = "DELETE FROM t_cbs_dtx_logs WHERE fxid = ?";
			DB.execute(DBRoute.basedata, deleteSql, new Object[]{xid});
			deleteSql = "DELETE FROM t_cbs_dtx_retry_stat WHERE fxid = ?";
			DB.execute(DBRoute.basedata, deleteSql, new Object[]{xid});
			deleteSql = "DELETE FROM t_cbs_dtx_tcc_section WHERE fxid = ?";
			DB.execute(DBRoute.basedata, deleteSql, new Object[]{xid});
			deleteSql = "DELETE FROM t_cbs_dtx_business WHERE fxid= ?";
			DB.execute(DBRoute.basedata, deleteSql, new Object[]{xid});
		}
	}
}
