/*
 * Builds the retry strategies used to schedule compensation. One is built from JVM system
 * properties as a daily retry plan. The other is read from the basedata database for a given
 * target id. Both fill the same CompensateStrategy fields, and the express string built here
 * follows the total;day:count,... form that the scheduler parses.
 */
package kd.bos.kdtx.server.tasks.homeless;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.constant.AssignType;

/**
 * 补偿原则工厂类
 */
public class CompensateStrategyFactory {

    /**
     * 默认总共持续天数
     */
    private static final int UNATTENDED_DAYS = Integer.getInteger("kdtx.unattended.days", 10);
    /**
     * 第一天重试次数
     */
    private static final int INITIAL_TIMES = Integer.getInteger("kdtx.unattended.initial.times", 1);
    /**
     * 每天递减的次数
     */
    private static final int DECLINE_INTERVAL = Integer.getInteger("kdtx.unattended.decline.interval", 1);
    /**
     * 补偿策略 code 的默认值
     */
    private static final String DEFAULT = "defaultCompensateStrategy";
    /**
     * 默认 业务场景id
     */
    private static final int DEFAULT_ID = 0;

    /**
     * 获取默认补偿策略对象
     */
    public static CompensateStrategy getDefaultCompensateStrategy() {
        StringBuilder builder = new StringBuilder();
        // The express starts with the total day count and a semicolon, then one day:count entry
        // per day.
        builder.append(UNATTENDED_DAYS)
                .append(";");
        for (int i = 0; i < UNATTENDED_DAYS; i++) {
            // The count drops by DECLINE_INTERVAL each day and is floored at 1 on the append
            // below. With initial 3 and decline 1, days 1 to 4 get 3, 2, 1 and 1.
            int times = INITIAL_TIMES - i * DECLINE_INTERVAL;
            builder.append(i + 1)
                    .append(":")
                    .append(times > 0 ? times : 1);
            // Inside the loop i stays below UNATTENDED_DAYS, so every entry, the last included, is
            // followed by a comma. With the defaults this gives 10;1:1,2:1,...,10:1, which still
            // matches the scheduler's pattern because of its optional comma.
            if (i != UNATTENDED_DAYS) {
                builder.append(",");
            }
        }
        String express = builder.toString();
        CompensateStrategy sceneCompensateStrategy = new CompensateStrategy();
        sceneCompensateStrategy.setCode(DEFAULT);
        sceneCompensateStrategy.setName(DEFAULT);
        // Scene assign type is what makes the scheduler actually insert schedule rows for this
        // strategy.
        sceneCompensateStrategy.setAssignType(AssignType.ASSIGN_SCENE.getCode());
        sceneCompensateStrategy.setTotalDay(UNATTENDED_DAYS);
        sceneCompensateStrategy.setAssignedTarget(DEFAULT_ID);
        sceneCompensateStrategy.setExpress(express);
        return sceneCompensateStrategy;
    }

    /**
     * 根据当前 scene_tx 的 id 获取自定义的补偿原则（通过当前 scene_id 判断有没有对应的补偿策略）
     */
    public static CompensateStrategy getCustomSceneCompensateStrategy(long targetId) {
        String sql = "select rs.fcode strategy_code,rs.fname,rs.ftotal_days,rs.fexpress,da.fassign_type,da.ftarget_id from t_cbs_dtx_retry_strategy rs " +
                " join t_cbs_dtx_retry_assign da on rs.fid=da.fstrategy_id where da.ftarget_id=?";
        return DB.query(DBRoute.basedata, sql, new Object[]{targetId}, rs -> {
            // Only the first joined row is read if several assignments share the target id. No row
            // yields null, which the scheduler replaces with the default strategy.
            if (rs.next()) {
                CompensateStrategy sceneCompensateStrategy = new CompensateStrategy();
                sceneCompensateStrategy.setAssignedTarget(rs.getLong("ftarget_id"));
                sceneCompensateStrategy.setCode(rs.getString("strategy_code"));
                sceneCompensateStrategy.setName(rs.getString("fname"));
                sceneCompensateStrategy.setTotalDay(rs.getInt("ftotal_days"));
                sceneCompensateStrategy.setExpress(rs.getString("fexpress"));
                sceneCompensateStrategy.setAssignType(rs.getInt("fassign_type"));
                return sceneCompensateStrategy;
            }
            return null;
        });
    }
}
