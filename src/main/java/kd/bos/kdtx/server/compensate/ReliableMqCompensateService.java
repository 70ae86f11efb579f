/*
 * Records a message-driven transaction branch and its coordinator entries so the branch can be
 * compensated later. createMqManualTrans opens a new transaction, sets up the local log table on
 * the routed database, and writes a RECEIVED local log row there. It then opens a second new
 * transaction that writes the global transaction row, two retry-stat rows and a business row on
 * the base route. Any exception marks the open handle for rollback and is rethrown, and the inner
 * transaction ends before the outer one.
 */
package kd.bos.kdtx.server.compensate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.kdtx.common.constant.DtxModel;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.LocalTxLogStatus;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.entity.TxSceneInfo;
import kd.bos.kdtx.common.mq.ReliableCommonService;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;

public class ReliableMqCompensateService {

    /**
     * Loaded reflectively, so there is no compile-time link to this initialiser; if the class is
     * absent, initLocalTable throws a RuntimeException.
     */
    private static final String LOCAL_TABLE_INIT_CLASS_NAME = "kd.bos.kdtx.sdk.init.TableInitConfig";
    private static final String LOCAL_TABLE_INIT_METHOD = "initLocalTable";
    private static final String BIZTYPE = "kdtx-branch-bizId";

    /**
     * routeKey picks the database for the local log row and is also stored as froutekey on the
     * global row. A RequestContext must be present, because the global row reads tenant and
     * account from it. A failure in any insert except the business row propagates after both
     * handles are marked for rollback.
     */
    public static void createMqManualTrans(String routeKey, String xid, String cloudId, String appId, String resource, String bizId, String sceneCode,String serializer,byte[] paramBytes){

        //子事务在外层事务中写入，主事务相关记录在内层新事务中写入
        try(TXHandle txHandle = TX.requiresNew())
        {
            try
            {
                //初始化子事务表
                initLocalTable(routeKey);
                //插入本地事务表
                insertManualLocalTranTable(routeKey,xid,cloudId,appId,resource,bizId,paramBytes);

                // Nested requiresNew gives the base-route rows their own transaction, which rolls
                // back if any of the three inserts throws. Because this is the last step of the
                // outer try, its failure also rolls back the local log row.
                try(TXHandle handle = TX.requiresNew())
                {
                    try
                    {
                        insertManualTransactionTable(xid, routeKey, sceneCode, serializer);
                        insertManualRetryStatTable(xid);
                        insertManualBusinessTable(xid, bizId);
                    }
                    catch(Exception e)
                    {
                        handle.markRollback();
                        throw e;
                    }
                }
            }
            catch(Exception e)
            {
                txHandle.markRollback();
                throw e;
            }
        }
    }


    /**
     * fseq is fixed at 0 and the text parameter columns are empty strings, so the payload travels
     * only in fparas_bytes. fid comes from ID.genLongId, so repeated calls for one xid add
     * separate rows.
     */
    private static void insertManualLocalTranTable(String routeKey, String xid, String cloudId, String appId, String resource, String bizId, byte[] paramBytes)
    {
        String insertLocal="INSERT INTO t_dtx_local_tx_log(fid,fxid,fseq,fcloud_id,fapp_id,fresource,fpara_type,fparas,fcode,fbizid, fcreate_time , fparas_bytes,fstatus) VALUES (?,?,?,?,?,?,?,?,?,?,now() ,?,?)";
        Object[] params =
                {
                         ID.genLongId()//fid
                        ,xid//fxid
                        , 0 //fseq
                        , cloudId//fcloud_id
                        , appId//fapp_id
                        , resource//fresource
                        , ""//fpara_type
                        , ""//fparas
                        , ""//fcode
                        , bizId//fbizid
                        , paramBytes
                        , LocalTxLogStatus.RECEIVED.getCode()//fstatus
                };
        DB.execute(DBRoute.of(routeKey),insertLocal,params);
    }

    /**
     * Calls the static initLocalTable(int, DBRoute) with the SIMPLEEC type code, before the first
     * insert on that route.
     */
    private static void initLocalTable(String routeKey)
    {
        try
        {
            Class<?> initConfigClazz = Class.forName(LOCAL_TABLE_INIT_CLASS_NAME);
            Method initLocalTable = initConfigClazz.getMethod(LOCAL_TABLE_INIT_METHOD, int.class, DBRoute.class);
            initLocalTable.invoke(null, DtxType.SIMPLEEC.getCode(), DBRoute.of(routeKey));
        }
        catch(IllegalAccessException | NoSuchMethodException | ClassNotFoundException e)
        {
            throw new RuntimeException("CompensateService initLocalTable forName(kd.bos.kdtx.sdk.init.TableInitConfig#initLocalTable) fail:" + e.getMessage(), e);
        }
        catch(InvocationTargetException e)
        {
            // Runtime exceptions from the initialiser are rethrown unchanged; checked ones are
            // wrapped with their message and original cause.
            String msg = String.format("initLocalTable fail:%s", e.getTargetException().getMessage());
            if(e.getTargetException() instanceof RuntimeException)
            {
                throw (RuntimeException)e.getTargetException();
            }
            else
            {
                throw new RuntimeException(msg, e.getTargetException());
            }
        }
    }

    private static void insertManualTransactionTable(String xid, String routeKey, String sceneCode, String serializer)
    {

        // Looks up or creates the scene for sceneCode. Its id must be a numeric string, because it
        // is parsed to long below; otherwise a NumberFormatException aborts the inner transaction.
        TxSceneInfo txSceneInfo = ReliableCommonService.createMqSceneIfNeed(sceneCode);

        String sql =
                "INSERT INTO t_cbs_dtx_transaction(fid, fxid, ftx_type, fscenes_tx_id, fstatus, ftenant_id, faccount_id, frollback_reason, fmodel, fparent_xid, fsource_branch_id, fserializer, froutekey, fsecondstatus, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),now())";
        // The row starts with COMMITTED status and the SIMPLEEC type. faccount_id is parsed to
        // long from the context's account id, which therefore must be numeric.
        Object[] params =
                {
                        ID.genLongId()//fid
                        , xid
                        , DtxType.SIMPLEEC.getCode()//ftx_type  分布式事务类型
                        , Long.parseLong(txSceneInfo.getId())//fscenes_tx_id
                        , GlobalTxStatus.COMMITTED.getCode()//fstatus 全局事务状态
                        , RequestContext.get().getTenantId()//ftenant_id
                        , Long.parseLong(RequestContext.get().getAccountId())//faccount_id
                        , ""// frollback_reason
                        , DtxModel.RPC.getCode()//fmodel
                        , ' '//fparent_xid
                        , ' '//fsource_branch_id
                        , serializer//fserializer
                        , routeKey//froutekey
                        , LocalTxLogStatus.RECEIVED.getCode()
                };
        DB.execute(DBRoute.base,sql,params);

    }

    private static void insertManualRetryStatTable(String xid)
    {

        String insert_task_commit_retry =
                "INSERT INTO t_cbs_dtx_retry_stat(fid, fxid, ftrigger_type, fcommit_retry_count, frollback_retry_count, fseq, fcreate_time, fupdate_time) VALUES(?,?,?,?,?,?,now(),now())";
        // The normal-trigger row starts with its commit retry count already at the publish retry
        // maximum (default 5) rather than 0.
        Object[] normalParam =
                {
                        ID.genLongId()//fid
                        , xid//fxid
                        , TriggerType.NORMAL.getCode()//ftrigger_type
                        , TransCoordinatorConfig.getPublishRetryMax()// fcommit_retry_count 直接写为发布消息的最大重试次数
                        , 0//frollback_retry_count
                        , 0//fseq
                };
        DB.execute(DBRoute.base,insert_task_commit_retry,normalParam);

        // A second row for the manual trigger, with every counter at 0, inserted with the same SQL
        // and xid.
        Object[] manualParam =
                {
                        ID.genLongId()//fid
                        , xid//fxid
                        , TriggerType.MANUALLY.getCode()//ftrigger_type
                        , 0//fcommit_retry_count
                        , 0//frollback_retry_count
                        , 0//fseq
                };
        DB.execute(DBRoute.base,insert_task_commit_retry,manualParam);

    }

    private static void insertManualBusinessTable(String xid, String businessId)
    {
        String busSql="INSERT INTO t_cbs_dtx_business(fid,fxid,fbranch_id,fbusiness_id,fbusiness_type,fcreate_time) VALUES(?,?,?,?,?,now())";
        // Any exception from this insert is caught and discarded, so a failed business row neither
        // rolls back the inner transaction nor reaches the caller.
        try
        {
            Object[] busParams =
                    {
                             ID.genLongId()//fid
                            , xid//fxid
                            , ""//fbranch_id
                            , businessId//fbusiness_id
                            , BIZTYPE//fbusiness_type
                    };
            DB.execute(DBRoute.base,busSql,busParams);
        }
        catch(Exception ignore)
        {

        }
    }
}
