/*
 * Reads pending distributed transactions for the current account and hands each one to a subclass
 * job. execute runs the query in selectSql, maps every row into a TxInfoExtra, and closes the
 * result before any processing. Then, for each transaction, it calls recordRetryInfo, sets the
 * KDTX xid and, when stored context exists, the user of the current RequestContext, and calls
 * doJob. After each transaction it clears the KDTX and Tc contexts. getSceneInfo and toManual are
 * helpers for subclasses: one looks up scene details for an xid, the other records a retry row and
 * queues the xid for automatic compensation.
 */
package kd.bos.kdtx.server.tasks.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.kdtx.common.entity.TempContextInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.entity.TxInfoExtra;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.tasks.homeless.CompensateStrategyScheduler;
import kd.bos.util.StringUtils;

/**
 * 状态任务模板
 **/
public abstract class StatusTemplate extends LockTemplate {


    //SQL语句
    protected String selectSql="";

    //lockKey
    protected String lockKey="";

    //lockID
    private String lockId="";

    public final static String PROJECT_NAME = "bos-kdtx-server";

    //补偿处理器
    static private final CompensateStrategyScheduler compensateStrategyScheduler = new CompensateStrategyScheduler();

    //分页查询sql的前缀
    protected final static String SQL_PREFIX = "" +
            "SELECT trs.fid as trs_fid, trs.fxid as fxid, trs.ftx_type as ftx_type," +
            " trs.ftenant_id as ftenant_id, trs.faccount_id as faccount_id, trs.fcreate_time as fcreate_time," +
            " trs.fupdate_time as fupdate_time, trs.froutekey as froutekey, trs.fserializer as fserializer, trs.fcontext as fcontext, rs.fid as rs_fid," +
            " ISNULL(rs.fcommit_retry_count, 0) as commit_retry_count, ISNULL(rs.frollback_retry_count, 0) as rollback_retry_count" +
            " FROM t_cbs_dtx_transaction trs" +
            " LEFT JOIN t_cbs_dtx_retry_stat rs on rs.fxid = trs.fxid and rs.ftrigger_type = 3" +
            " WHERE ";

    /**
     * The LEFT JOIN keeps the transaction when it has no scene, in which case the scene columns
     * come back null.
     */
    private final static String SQL_SCENE_INFO =
                    "select ts.fphone,ts.fname,tc.froutekey,ts.fcode,tc.fmodel " +
                    "from t_cbs_dtx_transaction  tc " +
                    "left join t_cbs_dtx_tx_scenes  ts on tc.fscenes_tx_id=ts.fid " +
                    "where tc.fxid=?";

    /**
     * Inserts a retry-stat row with trigger type 2, zero counts and seq -1; SQL_PREFIX joins only
     * trigger type 3 rows, so these rows do not change the counts read in execute.
     */
    private final static String SQL_TO_MANUAL =
                                    "INSERT INTO t_cbs_dtx_RETRY_STAT( FID,FXID,FTRIGGER_TYPE," +
                                    "FCOMMIT_RETRY_COUNT,FROLLBACK_RETRY_COUNT,fseq,FCREATE_TIME,FUPDATE_TIME) " +
                                    "VALUES(?,?,2,0,0,-1,NOW(),NOW())";

    @Override
    public void execute(){
        // Every row is read into this list first, so the DataSet is closed before any job runs.
        List<TxInfoExtra> txDOList = new ArrayList<>();
        //查询任务
        try(DataSet ds = DB.queryDataSet("StatusTemplate", DBRoute.base,this.selectSql,null)){

            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext() ) {
                Row row = iter.next();
                TxInfoExtra txInfo = new TxInfoExtra();
                txInfo.setFid( row.getLong( "trs_fid"));
                txInfo.setFxid( row.getString( "fxid"));
                txInfo.setFtenantId( row.getString( "ftenant_id"));
                txInfo.setFaccountId(row.getLong("faccount_id"));
                txInfo.setFcreateTime(row.getDate("fcreate_time"));
                txInfo.setFupdateTime( row.getDate("fupdate_time"));
                txInfo.setRetryStatId( row.getLong( "rs_fid"));
                // Both counts come through ISNULL in SQL_PREFIX, so they read 0 when no type-3
                // retry row joins.
                txInfo.setCommitRetryCount( row.getInteger( "commit_retry_count"));
                txInfo.setRollbackRetryCount(  row.getInteger("rollback_retry_count"));
                txInfo.setFtxType( row.getInteger("ftx_type"));
                txInfo.setRouteKey(row.getString("froutekey"));
                txInfo.setSerializer(row.getString("fserializer"));
                // An empty or null context column becomes a null TempContextInfo, which
                // setRequestContext then ignores.
                txInfo.setTempContextInfo(convertContextInfo(row.getString("fcontext")));
                txDOList.add(txInfo);
            }
        }catch (Exception e){
            // A failed query abandons this account's whole batch; no transaction is processed.
            ExceptionLogger.error(StatusTemplate.class,"SELECT t_cbs_dtx_transaction error",e);
            return;
        }
        txDOList.forEach( txDO -> {
            // Each transaction is handled on its own: an exception is logged and the loop moves on
            // to the next one.
            try {
                // This runs before doJob, so the retry record is written even when doJob then
                // fails.
                recordRetryInfo(txDO);

                //设置kdtx请求上下文参数
                KdtxRequestContext.get().setXid(txDO.getFxid());
                setRequestContext(txDO.getTempContextInfo());

                doJob(txDO);
            }catch (Exception e){
                ExceptionLogger.error(StatusTemplate.class,"execute job error.",e);
            }finally {
                //清除KDTX上下文
                KdtxRequestContext.set(null);
                // Both thread-local contexts are cleared, so the next transaction does not inherit
                // this xid.
                TcContext.set(null);
            }
        } );
    }


    /**
     * 设置 sql语句
     */
    protected abstract void setSql();

    /**
     *   记录最近一次超时补偿记录到t_cbs_dtx_retry_stat表中。
     */
    protected abstract void recordRetryInfo(TxInfo txDO);

    /**
     * 执行任务
     */
    protected abstract void doJob(TxInfo txDO);

    /**
     * 预警
     */
    protected abstract void warn(TxInfo txInfo);

    /**
     * 查询场景信息
     */
    protected Map<String,String> getSceneInfo(String xid){
        // Only the first matching row is read; the map stays empty when there is none, and
        // otherwise has the keys phone, name, routeKey, txCode and model.
        Map<String,String> map = new HashMap<>();
        try(DataSet ds = DB.queryDataSet("StatusTemplate", DBRoute.base,SQL_SCENE_INFO,new Object[]{xid})){
            if(ds != null && ds.hasNext()){
                Row row = ds.next();
                map.put("phone",row.getString("fphone"));
                map.put("name",row.getString("fname"));
                map.put("routeKey",row.getString("froutekey"));
                map.put("txCode",row.getString("fcode"));
                map.put("model",row.getString("fmodel"));
            }
        }
        return map;
    }

    /**
     * 执行上下文转换
     */
    private TempContextInfo convertContextInfo(String contextStr){
        if(StringUtils.isEmpty(contextStr)){
            return null;
        }
        return JsonUtils.parseJson(contextStr,TempContextInfo.class);
    }

    /**
     * 提交到补偿队列
     */
    protected void toManual(String xid){
        // Each call gets a new id; if the insert throws, the xid is not queued for compensation.
        Object[] params = {ID.genLongId(),xid};
        DB.execute( DBRoute.base,SQL_TO_MANUAL,params);
        //自动提交到补偿队列
        compensateStrategyScheduler.joinAutoCompensate(xid);
    }

    /**
     * 设置RequestContext上下文参数
     */
    private void setRequestContext(TempContextInfo tempContextInfo){
        if( tempContextInfo == null){
            return;
        }
        // A user id already present is never overwritten; the user is filled in only when a
        // context exists and its user id is empty.
        if(RequestContext.get() != null && StringUtils.isEmpty(RequestContext.get().getUserId())){
            // The stored user id is turned into its String form with String.valueOf.
            RequestContext.get().setUserId(String.valueOf(tempContextInfo.getUserId()));
            RequestContext.get().setUserName(tempContextInfo.getUserName());
        }

    }
}
