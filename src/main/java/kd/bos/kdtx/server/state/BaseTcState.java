/*
 * Holds the shared logic for coordinator states: SQL reads of transactions and branches, and
 * writes of business ids for the xid held in the thread's TcContext. It also keeps three static
 * maps of transactions now committing or rolling back, shared by every state object in the JVM and
 * keyed by xid with the account and tenant. The first add starts a single-thread scheduler that
 * runs the commit and rollback report tasks at a fixed delay. Map adds and removes take effect
 * only while the system property kdtx.longdtx.report.startup is true, which is the default.
 */
package kd.bos.kdtx.server.state;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.Status;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.exception.BranchCommitFailException;
import kd.bos.kdtx.common.util.EnumUtils;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tasks.ReportCommittingTask;
import kd.bos.kdtx.server.tasks.ReportRollbackingTask;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.util.StringUtils;

/**
 * 事务协调器状态抽象类
 */
public abstract class BaseTcState implements TcState {
    /**
     * Created at most once, by startReportSchedule, and never replaced afterwards.
     */
    private static ScheduledExecutorService scheduledExecutorService;
    /**
     * Maps each xid whose commit is in progress to the account and tenant that started it.
     */
    private static ConcurrentHashMap<String, AccountInfo> committingMap = new ConcurrentHashMap<>();
    /**
     * Counts the MQ-mode commits still open per xid; the committingMap entry stays until this
     * count drops to zero.
     */
    private static ConcurrentHashMap<String, AtomicInteger> mqModelCommitting = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, AccountInfo> rollbackingMap = new ConcurrentHashMap<>();

    protected String name;

    protected int txType;

    protected GlobalTxStatus state;

    /**
     * Returns true without any query when the sign code is null or empty. Otherwise it looks for
     * another transaction with the same sign code, in one of the given statuses, created before
     * this xid's transaction. Example: B, with sign code S and a matching status, was created
     * before A, so checking A finds B's fid and returns true. The loop keeps the last fid read,
     * and 0 means no row.
     */
    public boolean existTransaction(TxInfo txInfo, GlobalTxStatus... globalTxStatuses) {
        String signCode = txInfo.getFsignCode();
        if (StringUtils.isEmpty(signCode)) {
            return true;
        }
        String xid = txInfo.getFxid();
        String sql = "SELECT TOP 1 ctt.fid FROM t_cbs_dtx_transaction ctt WHERE ctt.fsign_code = ? AND ctt.fstatus IN ( %s ) AND ctt.fxid != ? AND ctt.fcreate_time < (SELECT ct.fcreate_time FROM t_cbs_dtx_transaction ct WHERE ct.fxid = ?) ";
        String status = EnumUtils.toString(globalTxStatuses);
        // The statuses are formatted into the IN list, so the query needs at least one status.
        sql = String.format(sql, status);
        Object[] params = new Object[]{signCode, xid, xid};
        long txId = DB.query(DBRoute.base, sql, params, resultSet -> {
            long id = 0;
            while (resultSet.next()) {
                id = resultSet.getLong("fid");
            }
            return id;
        });
        return txId > 0;
    }

    /**
     * Requires a TcContext on the thread. If no row matches the xid, it returns a TxInfo with only
     * the xid set.
     */
    public TxInfo getTransactionInfo() {
        String xid = TcContext.get().getXid();
        String sql = "select ftx_type, fscenes_tx_id ,fserializer,ftx_type,froutekey from t_cbs_dtx_transaction where fxid = ?";
        TxInfo txInfo = new TxInfo();
        return DB.query(DBRoute.base, sql, new Object[]{xid}, resultSet -> {
            if (resultSet.next()) {
                txInfo.setFtxType(resultSet.getInt("ftx_type"));
                txInfo.setFscenesTxId(resultSet.getLong("fscenes_tx_id"));
                txInfo.setSerializer(resultSet.getString("fserializer"));
                txInfo.setFtxType(resultSet.getInt("ftx_type"));
                txInfo.setRouteKey(resultSet.getString("froutekey"));
            }
            txInfo.setFxid(xid);
            return txInfo;
        });
    }

    /**
     * Returns the children of branchId in this transaction, in any status and in no set order,
     * without the byte parameters.
     */
    protected List<TxBranchInfo> getCascadeBranch(String xid, String branchId) {
        Object[] params = new Object[]{xid, branchId};
        String sql = "SELECT fresource, fparas, fid, fstatus, fbranch_id, fseq FROM t_cbs_dtx_branch WHERE fxid = ? AND (fparent_branch_id = ?) ";
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<TxBranchInfo> ret = new ArrayList<>(8);
            while (rs.next()) {
                TxBranchInfo txBranchInfo = new TxBranchInfo();
                txBranchInfo.setResource(rs.getString(1));
                txBranchInfo.setParas(rs.getString(2));
                txBranchInfo.setId(rs.getLong(3));
                txBranchInfo.setBranchStatus(rs.getInt(4));
                txBranchInfo.setBranchId(rs.getString(5));
                txBranchInfo.setSeq(rs.getLong(6));
                ret.add(txBranchInfo);
            }
            return ret;
        });
    }

    /**
     * Reads only top-level branches, meaning the parent is null, empty or a single space, in the
     * given statuses, sorted by ascending fseq. Columns are read by position, so the select list
     * order must match the getters.
     */
    protected List<TxBranchInfo> queryBranches(BranchStatus... branchStatuses) {
        String xid = TcContext.get().getXid();
        String status = EnumUtils.toString(branchStatuses);
        Object[] params = new Object[]{xid};
        String sql = "SELECT fresource, fparas, fid, fstatus, fbranch_id, fseq,fparas_bytes FROM t_cbs_dtx_branch WHERE fxid = ? AND (fparent_branch_id is null or fparent_branch_id = '' or fparent_branch_id = ' ') AND fstatus IN ( %s )  ORDER BY fseq ASC ";
        sql = String.format(sql, status);
        return DB.query(DBRoute.base, sql, params, rs -> {
            List<TxBranchInfo> ret = new ArrayList<>(8);
            while (rs.next()) {
                TxBranchInfo txBranchInfo = new TxBranchInfo();
                txBranchInfo.setResource(rs.getString(1));
                txBranchInfo.setParas(rs.getString(2));
                txBranchInfo.setId(rs.getLong(3));
                txBranchInfo.setBranchStatus(rs.getInt(4));
                txBranchInfo.setBranchId(rs.getString(5));
                txBranchInfo.setSeq(rs.getLong(6));
                txBranchInfo.setParasBytes(rs.getBytes(7));
                ret.add(txBranchInfo);
            }
            return ret;
        });
    }


    /**
     * Reads the nested child transactions started from this branch, newest first. It throws
     * BranchCommitFailException if a row's status is COMMIT_FAILED, and returns normally when no
     * row has that status.
     */
    public void assertNestChildCommitFailed(String xid, String branchId) {
        String sql = "SELECT top 1, 0 fxid, fstatus FROM t_cbs_dtx_transaction WHERE fparent_xid = ? AND fsource_branch_id= ? ORDER BY fcreate_time DESC";
        try (DataSet dataSet = DB.queryDataSet("assertNestChildCommitFailed", DBRoute.base, sql, new Object[]{xid, branchId})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String childXid = row.getString("fxid");
                int status = row.getInteger("fstatus");
                if (status == GlobalTxStatus.COMMIT_FAILED.getCode()) {
                    throw new BranchCommitFailException("the transaction[" + xid + "]'s branch[" + branchId + "]has nest child transaction[" + childXid + "] not completed");
                }
            }
        }
    }


    public GlobalTxStatus getState() {
        return this.state;
    }

    public void setTxType(int txType) {
        this.txType = txType;
    }

    /**
     * Records the committing account under the xid, replacing any earlier entry. In MQ mode it
     * also raises the xid's counter; two MQ commits of xid X leave the counter at 2.
     */
    protected void committingMapAdd(String xid, boolean mqModel) {
        if (this.isReport()) {
            this.startReportSchedule();
            committingMap.put(xid, this.getCurrentAccount());
            if (mqModel) {
                AtomicInteger count = mqModelCommitting.computeIfAbsent(xid, (k) ->
                {
                    return new AtomicInteger(0);
                });
                count.incrementAndGet();
            }

        }
    }

    protected void rollbackingMapAdd(String xid) {
        if (this.isReport()) {
            this.startReportSchedule();
            rollbackingMap.put(xid, this.getCurrentAccount());
        }
    }

    /**
     * Continuing that example, the first MQ-mode remove lowers the counter to 1 and returns early,
     * keeping both entries. The second lowers it to 0 and removes both. A non-MQ remove, or an xid
     * with no counter, removes both at once whatever the count.
     */
    protected void committingMapRemove(String xid, boolean mqModel) {
        if (this.isReport()) {
            if (mqModel && mqModelCommitting.containsKey(xid)) {
                AtomicInteger count = mqModelCommitting.get(xid);
                if (count.decrementAndGet() != 0) {
                    return;
                }
            }

            committingMap.remove(xid);
            mqModelCommitting.remove(xid);
        }
    }

    protected void rollbackingMapRemove(String xid) {
        if (this.isReport()) {
            rollbackingMap.remove(xid);
        }
    }

    public static ConcurrentHashMap<String, AccountInfo> getCommittingMap() {
        return committingMap;
    }

    public static ConcurrentHashMap<String, AccountInfo> getRollbackingMap() {
        return rollbackingMap;
    }

    public static ConcurrentHashMap<String, AtomicInteger> getMqCommittingMap() {
        return mqModelCommitting;
    }

    /**
     * The account, tenant and timestamp are taken at the moment of the add; the report tasks see
     * this snapshot.
     */
    private AccountInfo getCurrentAccount() {
        AccountInfo account = new AccountInfo();
        account.setAccountId(RequestContext.get().getAccountId());
        account.setTenantId(RequestContext.get().getTenantId());
        account.setCreated(new Date());
        return account;
    }

    private boolean isReport() {
        // Read on every call, so the switch can be changed at runtime. Any value other than true,
        // in any letter case, turns reporting off.
        String isReport = System.getProperty("kdtx.longdtx.report.startup", "true");
        return Boolean.parseBoolean(isReport);
    }

    /**
     * Double-checked locking on the class means concurrent first adds create only one scheduler.
     * Both tasks start at once and repeat after getLongDtxReportDelay seconds on the thread named
     * kdtx-longtx-report.
     */
    private void startReportSchedule() {
        if (scheduledExecutorService == null) {
            synchronized (BaseTcState.class) {
                if (scheduledExecutorService == null) {
                    scheduledExecutorService = Executors.newScheduledThreadPool(1, (r) ->
                    {
                        return new Thread(r, "kdtx-longtx-report");
                    });
                    scheduledExecutorService.scheduleWithFixedDelay(new ReportCommittingTask(), 0L, TransCoordinatorConfig.getLongDtxReportDelay(), TimeUnit.SECONDS);
                    scheduledExecutorService.scheduleWithFixedDelay(new ReportRollbackingTask(), 0L, TransCoordinatorConfig.getLongDtxReportDelay(), TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * 保存事务的业务信息
     */
    protected void saveBusinessInfo(TxSceneInfo txSceneInfo) {
        // The business type comes from the context first, then from the scene. A TCC transaction
        // with neither gets TCC_DEFAULT_LOCK_TYPE. Any other type with neither keeps the empty
        // value and is inserted as it is.
        String businessType = TcContext.get().getContextBusinessType();
        String xid = TcContext.get().getXid();
        if (StringUtils.isEmpty(businessType)) {
            businessType = txSceneInfo.getBusinessType();
            if (StringUtils.isEmpty(businessType) && this.isTccType()) {
                businessType = "TCC_DEFAULT_LOCK_TYPE";
            }
        }
        String insertBusSql = "INSERT INTO t_cbs_dtx_business(fid,fxid,fbusiness_id,fbusiness_type,fcreate_time) VALUES(?,?,?,?,now())";

        List<Object[]> paramList = new ArrayList<>(1000);
        List<String> contextBusinessIds = TcContext.get().getContextBusinessIds();
        // Ids already stored for this xid and type are skipped, and distinct removes duplicates
        // within the context list, so a repeated save inserts nothing twice.
        List<String> repeatBusinessIds = getRepeatBusinessIds(xid, contextBusinessIds, businessType);
        List<String> distinctList = contextBusinessIds.stream().distinct().filter(id -> !repeatBusinessIds.contains(id)).collect(Collectors.toList());
        // Batches hold at most 1000 rows. For example, 2500 new ids are inserted as batches of
        // 1000, 1000 and 500.
        List<List<String>> partition = Lists.partition(distinctList, 1000);
        for (List<String> list : partition) {
            // paramList is reused for every chunk, so it is cleared first; otherwise each batch
            // would resend the rows already inserted.
            paramList.clear();
            for (String businessId : list) {
                // Each row gets a fresh generated long id together with the xid, business id and
                // type.
                Object[] busParams = new Object[]{ID.genLongId(),xid, businessId, businessType};
                paramList.add(busParams);
            }
            // A failed batch ends the loop. Later batches are not inserted and the exception
            // reaches the caller.
            MultiDBWriteHandler.execute(() -> DB.executeBatch(DBRoute.base,insertBusSql,paramList));
        }
    }

    /**
     * Finds which of the given business ids already have rows for this xid and type, using one IN
     * clause over the whole list.
     */
    private List<String> getRepeatBusinessIds(String xid, List<String> contextBusinessIds, String businessType) {
        String queryRepeatSql = "select fbusiness_id from t_cbs_dtx_business where fxid = ? and fbusiness_type = ? and ";
        SqlBuilder builder = new SqlBuilder();
        builder.append(queryRepeatSql, new Object[]{xid, businessType});
        builder.appendIn("fbusiness_id", contextBusinessIds.toArray());
        return DB.query(DBRoute.base, builder, rs -> {
            List<String> repeatList = new ArrayList<>(8);
            while (rs.next()) {
                repeatList.add(rs.getString(1));
            }
            return repeatList;
        });
    }

    /**
     * Uses the TcContext's tx type string when one is present, parsed as an int; a non-numeric
     * value throws NumberFormatException. Otherwise it falls back to the request context's dtx
     * type.
     */
    private boolean isTccType() {
        int txType;
        if (TcContext.get() != null && StringUtils.isNotEmpty(TcContext.get().getTxType())) {
            txType = Integer.parseInt(TcContext.get().getTxType());
        } else {
            txType = KdtxRequestContext.get().getDtxType();
        }
        return txType == DtxType.TCC.getCode();
    }

}
