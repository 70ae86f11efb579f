/*
 * Builds a daily archive of distributed-transaction statistics in the sys database, inside one
 * required transaction. archive runs three steps in a fixed order. fixCrossDayNotRepair turns
 * cross-day rows into per-scene fix records and deletes their op rows. saveNotRepairXid copies the
 * unrepaired xids of the archive window into t_cbs_dtx_not_repair, and saveArchiveInfo writes one
 * row of counters per scene. getDateRange gives both the xid query and the counter queries a
 * window that starts the day after the last archived day and ends today, and ArchiveInfo gathers a
 * scene's counters from seven count queries.
 */
package kd.bos.kdtx.server.tasks;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.server.constant.SqlFragment;

/**
 * 报表归档任务
 *
 */
public class ReporterArchivist {

    public void archive() {
        // TX.required makes all three steps commit or roll back together; any exception marks the
        // rollback and is rethrown to the caller.
        try (TXHandle txHandle = TX.required()){
            try {
                // The steps run in this order in one transaction, so the later queries see the
                // writes of the earlier steps.
                fixCrossDayNotRepair();
                saveNotRepairXid();
                saveArchiveInfo();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 处理跨天的未修复数据
     */
    private void fixCrossDayNotRepair(){
        // Both lists get one entry per query row, so their lengths are always equal: delOpParam
        // holds the xid, and fixOpParam holds the scene id with the row's creation day.
        List<Object[]> fixOpParam = new ArrayList<>(10), delOpParam = new ArrayList<>(10);
        DB.query(DBRoute.of("sys"), SqlFragment.CROSS_DAY_REPAIR, rs -> {
            while(rs.next()){
                String xid = rs.getString("xid");
                Timestamp createDate = rs.getTimestamp("create_date");
                // Only the calendar day of create_date is kept; a null create_date throws here and
                // rolls back the whole archive.
                LocalDate archiveDate = LocalDate.from(createDate.toLocalDateTime());
                long sceneId = rs.getLong("sceneId");
                /* 删除op行 */
                delOpParam.add(new Object[]{xid});
                /* 修复后进场景用于补偿操作的统计 */
                fixOpParam.add(new Object[]{sceneId, archiveDate});
            }
            return null;
        });
        // Checking one list is enough because both have the same size; the fix batch is written
        // before the delete batch.
        if(!fixOpParam.isEmpty()){
            DB.executeBatch(DBRoute.of("sys"), SqlFragment.FIX_NOT_REPAIR, fixOpParam);
            DB.executeBatch(DBRoute.of("sys"), SqlFragment.DELETE_REPAIRED, delOpParam);
        }
    }

    /**
     * 查询所有未修复的xid
     * @return List<id, xid, createDate>
     */
    private List<Object[]> getNotRepairXid() {
        List<Object[]> results = new ArrayList<>();
        Object[] dateRange = getDateRange();
        DB.query(DBRoute.of("sys"), SqlFragment.NOT_REPAIR_XID, dateRange, rs -> {
            while (rs.next()) {
                // A new id is drawn for every row, even for xids that saveNotRepairXid later skips
                // because they are already stored.
                long id = generateFid(SqlFragment.NOT_REPAIR_TABLE);
                String xid = rs.getString("xid");
                Timestamp createDate = rs.getTimestamp("create_date");
                Object[] result = new Object[3];
                result[0] = id;
                result[1] = xid;
                result[2] = createDate;
                // The triple id, xid, create_date is passed unchanged as the batch parameters of
                // SAVE_NOT_REPAIR_XID, so its order must match that statement.
                results.add(result);
            }
            return null;
        });
        return results;
    }

    /**
     * Returns {start, end} as LocalDate values: end is today, and start is the day after the last
     * archived date, or yesterday if nothing is archived yet. For example, if the last archive day
     * was three days ago, the window runs from two days ago to today; with no archive it runs from
     * yesterday to today.
     */
    private Object[] getDateRange() {
        LocalDate nowDate = LocalDate.now();
        LocalDate preDate = nowDate.minusDays(1);
        Timestamp lastArchiveDate = DB.query(DBRoute.of("sys"), SqlFragment.LAST_ARCHIVE_DATE, rs -> {
            Timestamp timestamp = null;
            // Each row overwrites the previous value, so the last row returned wins; an empty
            // result leaves null and keeps the yesterday default.
            while (rs.next()) {
                timestamp = rs.getTimestamp("lastDate");
            }
            return timestamp;
        });
        if(lastArchiveDate != null){
            preDate = LocalDate.from(lastArchiveDate.toLocalDateTime().plusDays(1));
        }
        return new Object[]{preDate, nowDate};
    }

    /**
     * Merges seven per-scene count queries over the same window into one ArchiveInfo per scene id.
     * A scene missing from a query keeps 0 for that counter. If a query returns a scene twice, the
     * later row replaces the earlier value rather than adding to it. Example: scene 7 with totals
     * 10 and successes 8, and no other rows, yields total 10, success 8 and five zero counters.
     */
    private Map<String, ArchiveInfo> getSceneViewInfo() {
        Map<String, ArchiveInfo> resultMap = new HashMap<>();
        // One params array is shared by all seven queries, so every counter covers the same
        // window.
        Object[] params = getDateRange();
        DB.query(DBRoute.of("sys"), SqlFragment.TOTAL_COUNT, params, rs -> {
            while (rs.next()) {
                String sceneId = rs.getString("sceneId");
                if (resultMap.containsKey(sceneId)) {
                    resultMap.get(sceneId).setTotal(rs.getInt("totals"));
                } else {
                    ArchiveInfo archiveInfo = new ArchiveInfo();
                    archiveInfo.setTotal(rs.getInt("totals"));
                    resultMap.put(sceneId, archiveInfo);
                }
            }
            return null;
        });
        DB.query(DBRoute.of("sys"), SqlFragment.SUCCESS_COUNT, params, rs -> {
            while (rs.next()) {
                String sceneId = rs.getString("sceneId");
                if (resultMap.containsKey(sceneId)) {
                    resultMap.get(sceneId).setSuccess(rs.getInt("successes"));
                } else {
                    ArchiveInfo archiveInfo = new ArchiveInfo();
                    archiveInfo.setSuccess(rs.getInt("successes"));
                    resultMap.put(sceneId, archiveInfo);
                }
            }
            return null;
        });
        DB.query(DBRoute.of("sys"), SqlFragment.EXCEPTION_COUNT, params, rs -> {
            while (rs.next()) {
                String sceneId = rs.getString("sceneId");
                if (resultMap.containsKey(sceneId)) {
                    resultMap.get(sceneId).setException(rs.getInt("exceptions"));
                } else {
                    ArchiveInfo archiveInfo = new ArchiveInfo();
                    archiveInfo.setException(rs.getInt("exceptions"));
                    resultMap.put(sceneId, archiveInfo);
                }
            }
            return null;
        });
        DB.query(DBRoute.of("sys"), SqlFragment.ROLLBACK_COUNT, params, rs -> {
            while (rs.next()) {
                String sceneId = rs.getString("sceneId");
                if (resultMap.containsKey(sceneId)) {
                    resultMap.get(sceneId).setRollback(rs.getInt("rollbacks"));
                } else {
                    ArchiveInfo archiveInfo = new ArchiveInfo();
                    archiveInfo.setRollback(rs.getInt("rollbacks"));
                    resultMap.put(sceneId, archiveInfo);
                }
            }
            return null;
        });
        DB.query(DBRoute.of("sys"), SqlFragment.AUTO_REPAIR_COUNT, params, rs -> {
            while (rs.next()) {
                String sceneId = rs.getString("sceneId");
                if (resultMap.containsKey(sceneId)) {
                    resultMap.get(sceneId).setAutoRepair(rs.getInt("autoRepairs"));
                } else {
                    ArchiveInfo archiveInfo = new ArchiveInfo();
                    archiveInfo.setAutoRepair(rs.getInt("autoRepairs"));
                    resultMap.put(sceneId, archiveInfo);
                }
            }
            return null;
        });
        DB.query(DBRoute.of("sys"), SqlFragment.MANUAL_REPAIR_COUNT, params, rs -> {
            while (rs.next()) {
                String sceneId = rs.getString("sceneId");
                if (resultMap.containsKey(sceneId)) {
                    resultMap.get(sceneId).setManualRepair(rs.getInt("manualRepairs"));
                } else {
                    ArchiveInfo archiveInfo = new ArchiveInfo();
                    archiveInfo.setManualRepair(rs.getInt("manualRepairs"));
                    resultMap.put(sceneId, archiveInfo);
                }
            }
            return null;
        });
        DB.query(DBRoute.of("sys"), SqlFragment.NOT_REPAIR_COUNT, params, rs -> {
            while (rs.next()) {
                String sceneId = rs.getString("sceneId");
                if (resultMap.containsKey(sceneId)) {
                    resultMap.get(sceneId).setNotRepair(rs.getInt("notRepairs"));
                } else {
                    ArchiveInfo archiveInfo = new ArchiveInfo();
                    archiveInfo.setNotRepair(rs.getInt("notRepairs"));
                    resultMap.put(sceneId, archiveInfo);
                }
            }
            return null;
        });
        return resultMap;
    }


    /**
     * Inserts the unrepaired xids of the window, skipping any xid already in t_cbs_dtx_not_repair.
     * Each xid is checked on its own against the table, so an xid listed twice in one run is
     * inserted twice.
     */
    private void saveNotRepairXid() {
        List<Object[]> xids = getNotRepairXid();
        if(!xids.isEmpty()){
            List<Object[]> filterXids = xids.stream()
                    .filter(objects -> !this.isExistedXid(objects[1]))
                    .collect(Collectors.toList());
            DB.executeBatch(DBRoute.of("sys"), SqlFragment.SAVE_NOT_REPAIR_XID, filterXids);
        }
    }

    /**
     * Returns true when at least one row matches, because ResultSet.next reports whether a first
     * row exists.
     */
    private boolean isExistedXid(Object xid) {
        String sql = "select fxid from t_cbs_dtx_not_repair where fxid = ?";
        return DB.query(DBRoute.of("sys"), sql, new Object[]{xid}, ResultSet::next);
    }

    private void saveArchiveInfo() {
        Map<String, ArchiveInfo> archiveInfoMap = getSceneViewInfo();
        List<Object[]> values = new ArrayList<>(10);
        for(Map.Entry<String, ArchiveInfo> entry : archiveInfoMap.entrySet()){
            String sceneId = entry.getKey();
            ArchiveInfo archiveInfo = entry.getValue();
            // The archive row is always stamped with yesterday's date, whatever day the queried
            // window starts on.
            Date nowDate = Date.valueOf(LocalDate.now().minusDays(1));
            // The order must match the placeholders of SAVE_ARCHIVE_DATA: the id, then the seven
            // counters (exception before rollback), then the scene id and the date. Long.parseLong
            // throws on a non-numeric scene id, which rolls back the whole archive.
            Object[] value = new Object[]{
                    generateFid(SqlFragment.ARCHIVE_TABLE),
                    archiveInfo.getTotal(),
                    archiveInfo.getSuccess(),
                    archiveInfo.getException(),
                    archiveInfo.getRollback(),
                    archiveInfo.getAutoRepair(),
                    archiveInfo.getManualRepair(),
                    archiveInfo.getNotRepair(),
                    Long.parseLong(sceneId),
                    nowDate
            };
            values.add(value);
        }
        // With no scenes there is no insert, so an empty window records nothing.
        if(!values.isEmpty()){
            DB.executeBatch(DBRoute.of("sys"), SqlFragment.SAVE_ARCHIVE_DATA, values);
        }

    }

    private long generateFid(String table){
        return DB.genLongId(table);
    }

    /**
     * A mutable holder for one scene's seven counters. Each counter starts at 0, so a counter that
     * no query returns is stored as 0 rather than null.
     */
    private static class ArchiveInfo {
        private Integer total = 0;
        private Integer success = 0;
        private Integer rollback = 0;
        private Integer exception = 0;
        private Integer autoRepair = 0;
        private Integer manualRepair = 0;
        private Integer notRepair = 0;

        ArchiveInfo() {

        }

        public Integer getTotal() {
            return total;
        }

        public void setTotal(Integer total) {
            this.total = total;
        }

        public Integer getSuccess() {
            return success;
        }

        public void setSuccess(Integer success) {
            this.success = success;
        }

        public Integer getRollback() {
            return rollback;
        }

        public void setRollback(Integer rollback) {
            this.rollback = rollback;
        }

        public Integer getException() {
            return exception;
        }

        public void setException(Integer exception) {
            this.exception = exception;
        }

        public Integer getAutoRepair() {
            return autoRepair;
        }

        public void setAutoRepair(Integer autoRepair) {
            this.autoRepair = autoRepair;
        }

        public Integer getManualRepair() {
            return manualRepair;
        }

        public void setManualRepair(Integer manualRepair) {
            this.manualRepair = manualRepair;
        }

        public Integer getNotRepair() {
            return notRepair;
        }

        public void setNotRepair(Integer notRepair) {
            this.notRepair = notRepair;
        }
    }

}
