/*
 * Runs the commit phase of a global transaction. It calls each branch's commit endpoint in order
 * and records progress in the branch table and an action log. Each branch is moved to COMMITTING,
 * invoked, and then moved to COMMITTED with its response or to COMMIT_FAILED. The loop stops at
 * the first failure, which is rethrown as a KdtxException. In normal mode every branch that is
 * preparing, committing or commit-failed is processed, and each one receives the stored result of
 * the branch before it. In MQ mode only the given branch is committed, and no action log is
 * written.
 */
package kd.bos.kdtx.server.state.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.BranchStatus;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.entity.TxBranchInfo;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.invoke.BranchBizException;
import kd.bos.kdtx.common.invoke.Attachment;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.invoke.factory.InvokerFactory;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.context.TcContextUtil;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.state.LookupLocalUtils;
import kd.bos.kdtx.server.state.adapter.UpdateBranchAdapter;
import kd.bos.kdtx.server.tx.MultiDBWriteHandler;
import kd.bos.monitor.sdk.KDCounter;

/**
 * 提交中
 */
public class CommittingState extends UpdateBranchAdapter {

    /**
     * Incremented once per commit call, labelled "TCC" for TCC transactions and "EC" for every
     * other type.
     */
    public static final KDCounter counterTry = KDCounter.build("kdtx_commit_try", "KDTX try to commit counter", "tx_type");

    public static final KDCounter counterError = KDCounter.build("kdtx_commit_error", "KDTX commit error counter", "tx_type");

    private static final int TIMEOUT = getTimeout();

    private static final int LOOP_MAX_COUNT = getLoopMaxCount();

    public CommittingState() {
        this.name = GlobalTxStatus.COMMITTING.getName();
        this.state = GlobalTxStatus.COMMITTING;
    }

    /**
     * Statuses a branch may start committing from: a fresh PREPARING branch, a COMMIT_FAILED
     * branch being retried, or a branch left in COMMITTING.
     */
    private static final BranchStatus[] PCC_STATUS = {BranchStatus.PREPARING, BranchStatus.COMMIT_FAILED,BranchStatus.COMMITTING};

    private static final BranchStatus[] COMMITTING_STATUS = {BranchStatus.COMMITTING};

    @Override
    public void commit(TxBranchInfo branchInfo) throws Exception {
        // 预存xid，finally中清除committingMap时使用
        String committingXid = KdtxRequestContext.get().getXid();
        // branchInfo不为空时为MQ模式
        boolean isMqModel = branchInfo!=null;
        try{
            // The matching committingMapRemove sits in the outer finally, so the entry is cleared
            // even if the branch query or a branch commit throws.
            committingMapAdd(committingXid, isMqModel);
            boolean shouldFail=false;
            List<String> failBranchIds = new ArrayList<>(8);
            //由于这个是事务提交，所有要提交分支都要获取TCC参数
            List<TxBranchInfo> txBranchInfoList = new ArrayList<>();
            if(!isMqModel){
                txBranchInfoList.addAll(queryBranches(PCC_STATUS));
            }else{
                txBranchInfoList.add(branchInfo);
            }
            String remark= null;
            TxInfo txInfo = getTransactionInfo();
            Attachment attachment = generateAttachment(txInfo);
            String txType = txInfo.getFtxType()==DtxType.TCC.getCode() ? "TCC" : "EC";
            counterTry.labels(txType).inc();
            for (TxBranchInfo txBranchInfo : txBranchInfoList) {
                long sid = txBranchInfo.getId();
                KdtxRequestContext.get().setBranchId(txBranchInfo.getBranchId());               
                // 备份real上下文
                TcContext bakTcContext = TcContext.copy(TcContext.get());
                //更新分支状态-提交中
                updateBranch(sid, BranchStatus.COMMITTING, PCC_STATUS);
                // On a retry, the child branches of this branch are set to DISCARD before it is
                // invoked again.
                updateCascadeBranchStatus(TcContext.get().getXid(), txBranchInfo.getBranchId());
                long logId = -1;
                // Action-log rows are written only outside MQ mode; otherwise logId stays -1 and
                // the finally block skips updateActionLog.
                if(branchInfo == null){
                    logId = TCCDBLogger.insertActionLog(ActionType.BRANCH_COMMIT, txBranchInfo.getBranchId());
                }
                int result=0;
                try{
                    //非MQ模式下查询上一分支的返回结果并传入
                    KdtxRequestContext.get().setBranchId(txBranchInfo.getBranchId());
                    // Outside MQ mode the branch receives the stored result of the nearest
                    // lower-sequence branch; in MQ mode it receives null.
                    byte[] lastReturn = invoke(txBranchInfo.getParas(),txBranchInfo.getParasBytes(),
                            branchInfo==null?getLastReturn(txBranchInfo.getSeq()):null, attachment);
                    updateSecondStatusPublished(txInfo, txBranchInfo.getSeq());
                    //更新分支状态-提交完成
                    updateBranch(sid, BranchStatus.COMMITTED, lastReturn, COMMITTING_STATUS);
                    result=1;
                }catch (Exception e){
                    // The result is 1 on success, -1 on failure and 0 if neither step was reached;
                    // the finally block writes it to the action log.
                    result = -1;
                    // The extracted business stack becomes both the action-log remark and the text
                    // of the thrown exception.
                    remark = BranchBizException.extractBizExceptionStack(e);
                    //更新分支状态-提交失败
                    updateBranch(sid, BranchStatus.COMMIT_FAILED, COMMITTING_STATUS);
                    shouldFail = true;
                    failBranchIds.add(txBranchInfo.getBranchId());
                    ExceptionLogger.error(CommittingState.class,"KdtxMonitorLog branch commit! xid: "+ txBranchInfo.getXid()+" branchId: "+
                            txBranchInfo.getBranchId(), e);
                    counterError.labels(txType).inc();
                    // Breaking here means later branches are left untouched, so failBranchIds
                    // holds at most one id.
                    break;
                }finally {
                    // 恢复real上下文
                    restoreParentContext(txBranchInfo.getBranchId());
                    if(branchInfo == null){
                        TCCDBLogger.updateActionLog(logId, ActionType.BRANCH_COMMIT, result, remark);
                    }
                    KdtxRequestContext.get().setBranchId(null);
                    // Puts back the copy taken before this branch, so each branch starts from the
                    // same TcContext.
                    TcContext.set(bakTcContext);
                }
            }
            // Reached only after the loop ends without an exception; it turns the recorded failure
            // into a KdtxException.
            if( shouldFail ){
                throw new KdtxException("branch commit failed! Fail branch id: "+failBranchIds.toString()+"; one fail reason:" +
                        ""+remark);
            }
        }finally {
            // 切换状态清除
            committingMapRemove(committingXid,isMqModel);
        }
    }

    /**
     * lookUpLocal模式下若分支存在子事务，恢复父事务上下文
     */
    private void restoreParentContext(String branchId) {
        TcContext parentContext = TcContextUtil.getTcContext(KdtxRequestContext.get().getXid());
        // Acts only in lookup-local mode when a context is cached for the request xid. That
        // context is made current only if a transaction row names this branch as its source,
        // meaning a child transaction exists.
        if(LookupLocalUtils.isLookUplocal() && parentContext != null){
            String branchHasChildTx = "select fxid from t_cbs_dtx_transaction where fsource_branch_id=?";
            boolean existChildTx = DB.query(DBRoute.basedata, branchHasChildTx,
                    new Object[]{branchId}, ResultSet::next);
            if(existChildTx){
                TcContext.set(parentContext);
            }
        }
    }

    /**
     *  updateCascadeBranchStatus
     *  重试时将当前分支的级联分支更新为 DISCARD状态
     * */
    private   void updateCascadeBranchStatus(String xid,String currentBranchId)throws Exception{
        if(TcContext.get().isRetry()){
            List<TxBranchInfo> cascadeBranch=getCascadeBranch(xid,currentBranchId);
            // A null or empty list of cascade branches skips the DISCARD update.
            if(cascadeBranch!=null && cascadeBranch.size()>0){
                updateCascadeBranch(xid, currentBranchId,BranchStatus.DISCARD);
            }
        }
    }

    private   boolean updateCascadeBranch(String xid,String parentBranchId ,BranchStatus branchStatus) throws Exception {
        List<Object> paramList = new ArrayList<>();
        paramList.add(branchStatus.getCode());
        paramList.add(xid );
        paramList.add(parentBranchId);

        Object[] params = paramList.toArray();
        String sql = "UPDATE t_cbs_dtx_branch SET fstatus = ?," +
                " fupdate_time = NOW() WHERE fxid = ? AND fparent_branch_id =? ";
        int count = MultiDBWriteHandler.execute(() -> DB.update(DBRoute.base, sql, params));
        // Returns true only when exactly one child-branch row was updated.
        if(count==1){
            return true;
        }else{
            return false;
        }
    }

    /**
     * For example, a 5000 ms timeout and 3 retries give 5000*3+60000 = 75000.
     */
    private static int getTimeout(){
        int txCommitRetries = DtxConfig.getTxCommitRetries();
        int txCommitTimeout = DtxConfig.getTxCommitTimeout();
        return txCommitTimeout * txCommitRetries + 60000;
    }

    /**
     * For example, a 5000 ms timeout and 3 retries give (5000/1000)*3+120 = 135; integer division
     * drops any sub-second part.
     */
    private static int getLoopMaxCount(){
        int txCommitRetries = DtxConfig.getTxCommitRetries();
        int txCommitTimeout = DtxConfig.getTxCommitTimeout();
        return (txCommitTimeout / 1000) * txCommitRetries + 120;
    }
    private byte[] invoke(String paras,byte[] parasBytes,  byte[] lastReturn,Attachment attachment) throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        // paras holds JSON for DtxParas; the previous result, raw bytes and attachment are set on
        // it before the BRANCH_COMMIT invoker runs.
        DtxParas tccParas = objectMapper.readValue(paras, DtxParas.class);
        tccParas.setLastReturn(lastReturn);
        tccParas.setParasBytes(parasBytes);
        tccParas.setAttachment(attachment);
        DtxResponse tccResponse = InvokerFactory.getTCCInvoker(InvokeType.BRANCH_COMMIT).doInvoke(tccParas);
        byte[] ret = null;
        // The response is serialized only when it is non-null and the kdtx.support.lastReturn
        // system property (default "true") parses as true; otherwise null is stored as the branch
        // result.
        if(tccResponse != null && Boolean.parseBoolean(System.getProperty("kdtx.support.lastReturn", "true"))){
            ret = JsonUtils.serialization(tccResponse);
        }
        return ret;
    }

    private byte[] getLastReturn(long seq){
        // A sequence of zero or below has no earlier branch, so null is returned without a query.
        if(seq<=0){
            return null;
        }else{
            String xid = TcContext.get().getXid();
            Object[] params = new Object[]{xid,xid,seq };
            // Picks the branch with the largest fseq below the given one. For example, with
            // branches at seq 1, 2 and 4, seq 4 reads the result of seq 2. Null is returned when
            // there is no such row.
            String querySql = "SELECT fresult FROM t_cbs_dtx_branch WHERE fxid = ? and fseq = "
                    + "( SELECT MAX(fseq) FROM t_cbs_dtx_branch WHERE fxid = ? AND FSEQ < ? );";
            return DB.query(DBRoute.base, querySql, params, resultSet-> {
                if(resultSet.next()){
                    return resultSet.getBytes(1);
                }else{
                    return null;
                }
            });
        }
    }

    private Attachment generateAttachment(TxInfo txInfo){
        Attachment attachment = new Attachment();
        // Only the transaction's serializer is passed on to the branches.
        attachment.setSerializer(txInfo.getSerializer());
        return attachment;
    }

}
