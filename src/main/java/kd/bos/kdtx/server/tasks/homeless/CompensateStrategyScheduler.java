/*
 * Turns a transaction's retry strategy into concrete retry time points stored in
 * t_cbs_dtx_retry_schedule. Joining an xid looks up its scene and manual-trigger create time,
 * takes the scene's custom strategy or else the default, parses the express into per-day (count,
 * minutes) pairs, and batch-inserts one row per time point. updateScheduleTask rebuilds all
 * schedules of a scene in a new transaction, and autoCompensateComplete removes an xid's rows.
 * Because isAssigned skips any xid that already has rows, rows must be deleted before an xid can
 * be rescheduled.
 */
package kd.bos.kdtx.server.tasks.homeless;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.AssignType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.Pair;

/**
 * 补偿任务处理类
 */
public class CompensateStrategyScheduler {

    private static final Log LOGGER = LogFactory.getLog(CompensateStrategyScheduler.class);

    /**
     * 格式：总共持续天数;第n天:重试次数
     */
    //e.g. 3;1:10,2:10,3:10
    private static final String PATTERN = "\\d+;(\\d+:\\d+,?)+";
    /**
     * Minutes in one day; a day's retries are spread over it, so 10 retries give 1440 / 10 = 144
     * minutes apart.
     */
    private static final int WHOLE_TIME = 1440;
    //默认开启
    public static final String ON_OFF = "kdtx.homeless.on";

    /**
     * 将xid事务加入自动补偿队列-任务
     */
    public void joinAutoCompensate(String xid) {
        // The switch is read on every call and counts as on unless the property is set to
        // something other than "true".
        if (!Boolean.parseBoolean(System.getProperty(ON_OFF, "true"))) {
            return;
        }
        //调度队列中是否已经存在该xid
        if (!isAssigned(xid)) {
            // Null means the xid has no transaction row; a missing manual stat row still returns a
            // row, with a null create time, and the xid is not in manual compensation either.
            Object[] sceneIdCreateTime = querySceneIdCreateTime(xid);
            // Both a transaction row and a manual retry stat create time are required, since the
            // schedule times are computed from that create time.
            if (sceneIdCreateTime != null && sceneIdCreateTime[1] != null) {
                // The first column was read with getLong and boxed, so the cast unboxes it.
                long sceneId = (long) sceneIdCreateTime[0];
                Date createTime = (Date) sceneIdCreateTime[1];

                //场景下没有获取到自定义补偿策略，则取默认策略
                CompensateStrategy defaultCompensateStrategy = CompensateStrategyFactory.getDefaultCompensateStrategy();
                CompensateStrategy customSceneCompensateStrategy = CompensateStrategyFactory.getCustomSceneCompensateStrategy(sceneId);
                if (customSceneCompensateStrategy == null) {
                    customSceneCompensateStrategy = defaultCompensateStrategy;
                }
                // parseExpress throws a RuntimeException for a malformed express, which ends the
                // join without inserting anything.
                Map<Integer, Pair<Integer, Integer>> dayRetryIntervals = parseExpress(customSceneCompensateStrategy.getExpress());
                //分配到场景表
                if (customSceneCompensateStrategy.getAssignType() == AssignType.ASSIGN_SCENE.getCode()) {
                    insertSceneScheduleData(xid, sceneId, createTime, dayRetryIntervals);
                }
            } else {
                LOGGER.warn("join auto compensate fail:xid={} not in manual compensation phrase", xid);
            }
        }
    }

    /**
     * 将xid事务按给定的补偿策略加入自动补偿队列-任务
     */
    private void joinAutoCompensate(String xid, CompensateStrategy customSceneCompensateStrategy) {
        //调度队列中是否已经存在该xid
        if (!isAssigned(xid)) {
            Object[] sceneIdCreateTime = querySceneIdCreateTime(xid);
            // Unlike the public overload, only the existence of the transaction row is checked
            // here.
            if (sceneIdCreateTime != null) {
                long sceneId = (long) sceneIdCreateTime[0];
                Date createTime = (Date) sceneIdCreateTime[1];

                // The strategy comes from the caller, so every xid of one scene update shares it
                // without another database lookup.
                Map<Integer, Pair<Integer, Integer>> dayRetryIntervals = parseExpress(customSceneCompensateStrategy.getExpress());
                //分配到场景表
                if (customSceneCompensateStrategy.getAssignType() == AssignType.ASSIGN_SCENE.getCode()) {
                    insertSceneScheduleData(xid, sceneId, createTime, dayRetryIntervals);
                }
            } else {
                LOGGER.warn("join auto compensate fail:xid={} not in manual compensation phrase", xid);
            }
        }
    }

    /**
     * 补偿完成回调
     */
    public void autoCompensateComplete(String xid) {
        String sql = "delete from t_cbs_dtx_retry_schedule where fxid=?";
        // Removes every scheduled time point for the xid, run through MultiDBWriteHandler rather
        // than a plain DB call.
        MultiDBWriteHandler.execute(() -> DB.execute(DBRoute.basedata, sql, new Object[]{xid}));
    }

    /**
     * 自定义补偿原则更新时刷新时间
     */
    public void updateScheduleTask(long sceneId) {
        if (!Boolean.parseBoolean(System.getProperty(ON_OFF, "true"))) {
            return;
        }
        //场景下没有获取到自定义补偿策略，则取默认策略
        CompensateStrategy defaultCompensateStrategy = CompensateStrategyFactory.getDefaultCompensateStrategy();
        CompensateStrategy customSceneCompensateStrategy = CompensateStrategyFactory.getCustomSceneCompensateStrategy(sceneId);
        if (customSceneCompensateStrategy == null) {
            customSceneCompensateStrategy = defaultCompensateStrategy;
        }
        CompensateStrategy effectCompensateStrategy = customSceneCompensateStrategy;
        // Delete and re-insert run in one new transaction, so on any exception the old schedule
        // rows are restored and the exception is rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The scene's rows are cleared first; otherwise isAssigned would find them and
                // keep each xid on its old times.
                String deleteSql = "delete from t_cbs_dtx_retry_schedule where ftarget_id=?";
                DB.execute(DBRoute.basedata, deleteSql, new Object[]{sceneId});

                // Picks manually triggered stat rows of this scene whose create time passes the
                // DATEDIFF bound. Either the global row (fseq -1) must have a compensable
                // transaction status, or a branch row (fseq not -1) must have status 0.
                String queryNeedCompensateXidSql = "select rs.fxid from t_cbs_dtx_retry_stat rs join t_cbs_dtx_transaction trs on rs.fxid = trs.fxid" +
                        " where rs.ftrigger_type = ? and DATEDIFF(rs.fcreate_time,now())< ? and trs.fscenes_tx_id = ? " +
                        " AND ((trs.fstatus IN ( %s ) and  rs.fseq=-1) or (rs.fseq!=-1 and rs.fstatus=0))";

                // The %s placeholder is filled with the list of compensable status codes.
                queryNeedCompensateXidSql = String.format(queryNeedCompensateXidSql, EnumUtils.toString(GlobalTxStatus.getCompensateEnable()));
                // The bound passed is total days times 86400; for a 10-day strategy that is
                // 864000.
                DB.query(DBRoute.basedata, queryNeedCompensateXidSql, new Object[]{TriggerType.MANUALLY.getCode(), effectCompensateStrategy.getTotalDay() * 86400, sceneId},
                        rs -> {
                    while (rs.next()) {
                        // The xid is passed through the private overload so it gets the strategy
                        // already chosen for the scene.
                        joinAutoCompensate(rs.getString(1), effectCompensateStrategy);
                    }
                    return null;
                });
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 判断是否已经加入调度队列
     */
    private boolean isAssigned(String xid) {
        String sql = "select fid from t_cbs_dtx_retry_schedule where fxid=?";
        // Any existing row for the xid counts as assigned, no matter which scene or time it
        // belongs to.
        return DB.query(DBRoute.basedata, sql, new Object[]{xid}, rs -> {
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * 插入到调度表
     */
    private void insertSceneScheduleData(String xid, long sceneId, Date createTime, Map<Integer, Pair<Integer, Integer>> dayRetryIntervals) {
        String insertSql = "insert into t_cbs_dtx_retry_schedule" +
                "(fid,fxid,ftarget_id,fschedule_time,fassign_type,fcreate_time) values(?,?,?,?,?,now())";
        List<Object[]> insertParamsList = new ArrayList<>();
        // Each parsed day adds count rows; map order does not matter because each row carries its
        // own time.
        for (Map.Entry<Integer, Pair<Integer, Integer>> entry : dayRetryIntervals.entrySet()) {
            int day = entry.getKey();
            Pair<Integer, Integer> pair = entry.getValue();
            List<Date> scheduleTimes = this.calcScheduleTime(createTime, day, pair.getKey(), pair.getValue());
            for (Date scheduleTime : scheduleTimes) {
                // Each time point gets its own generated id and is tagged with scene assign type.
                insertParamsList.add(new Object[]{ID.genLongId(), xid, sceneId, scheduleTime, AssignType.ASSIGN_SCENE.getCode()});
            }
        }
        // When the map is empty, the batch has no parameter rows.
        DB.executeBatch(DBRoute.basedata, insertSql, insertParamsList);
    }

    private Object[] querySceneIdCreateTime(String xid) {
        // The left join still returns a row for a transaction without a manual stat row, with a
        // null create time, so callers can tell "no transaction" (null) apart from "not in manual
        // compensation".
        String queryCreateTimeSql = "select trs.fscenes_tx_id,rs.fcreate_time from t_cbs_dtx_transaction trs left join t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = ? where trs.fxid =?";
        return DB.query(DBRoute.basedata, queryCreateTimeSql, new Object[]{TriggerType.MANUALLY.getCode(), xid}, rs -> {
            if (rs.next()) {
                // array[0]:sceneId, array[1]:createTime
                Object[] data = new Object[2];
                data[0] = rs.getLong(1);
                data[1] = rs.getTimestamp(2);
                return data;
            } else {
                return null;
            }
        });
    }

    /**
     * 计算第day天需要执行的times次重试的时间点：
     * 从创建时间往后推 day-1 天，再每隔 interval 分钟安排一次重试
     *
     * @param createTime 创建时间
     * @param day        第几天
     * @param times      次数
     * @param interval   间隔分钟数
     */
    private List<Date> calcScheduleTime(Date createTime, int day, int times, int interval) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(createTime);
        if (day > 1) {
            // Day 1 starts on the create date itself, and day n starts n - 1 days later at the
            // same clock time.
            calendar.add(Calendar.DAY_OF_MONTH, day - 1);
        }
        List<Date> dates = new ArrayList<>(8);
        for (int i = 0; i < times; i++) {
            // The first retry comes one interval after the day's start, not at it. For a 10:00
            // create time, day 2 with 3 retries of 480 minutes gives 18:00 on day 2, then 02:00
            // and 10:00 on the following day.
            calendar.add(Calendar.MINUTE, interval);
            dates.add(calendar.getTime());
        }
        return dates;
    }

    /**
     * 解析规则表达式样例：3;1:10,2:10,3:10
     * 模式：总共持续天数;第1天:重试次数,第2天:重试次数,第n天:重试次数
     * <p>
     * 返回 day[1]=(10,144),
     * day[2]=(10,144),
     * day[3]=(10,144)
     * 分别表示：第1天需要执行10次通知重试、第2天需要执行10次通知重试、第3天需要执行10次通知重试
     * <pre>
     *     值10表示当天需要重试10次，值 144 表示当天每隔144分钟重试一次
     * </pre>
     */
    private static Map<Integer, Pair<Integer, Integer>> parseExpress(String express) {
        Map<Integer, Pair<Integer, Integer>> dayRetryIntervals = new HashMap<>();

        // matches needs the whole string to fit, e.g. "3;1:10,2:10,3:10" passes but "3;1:10;" does
        // not.
        if (express.matches(PATTERN)) {
            int delimiter = express.indexOf(";");
            String totalDayStr = express.substring(0, delimiter);
            String detailStr = express.substring(delimiter + 1);
            Integer.parseInt(totalDayStr);
            String[] dayRetrys = detailStr.split(",");
            for (String dayRetryStr : dayRetrys) {
                String[] dayRetry = dayRetryStr.split(":");
                // When a day appears twice, the later entry replaces the earlier one in the map.
                int day = Integer.parseInt(dayRetry[0]);
                int retry = Integer.parseInt(dayRetry[1]);
                if (retry > 0) {
                    // 对于表达式2：2:0,也就是第2天重试0次，那就不要入库
                    int interval = WHOLE_TIME / retry;
                    dayRetryIntervals.put(day, new Pair<>(retry, interval));
                }
            }
        } else {
            // The bad express is put in the message, and the exception reaches the callers
            // unhandled.
            throw new RuntimeException("express format error! [" + express + "]");
        }
        return dayRetryIntervals;
    }
}
