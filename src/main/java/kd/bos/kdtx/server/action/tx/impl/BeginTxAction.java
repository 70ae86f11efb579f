/*
 * Starts a global transaction. Nesting limits are checked first. A new xid is then generated, set
 * on TcContext, and persisted through a NotFoundState. Finally the xid is published on the request
 * context and pushed onto the xid stack that getNestTxSize counts. An empty xid aborts with
 * XID_EMPTY before anything is saved.
 */
package kd.bos.kdtx.server.action.tx.impl;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.entity.TxInfo;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.exception.TxBeginException;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.server.action.tx.TxAction;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.dao.BranchDao;
import kd.bos.kdtx.server.state.TcState;
import kd.bos.kdtx.server.state.impl.NotFoundState;
import kd.bos.kdtx.server.xid.XIDGenerator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 开启一个分布式事务
 * @see {@link BaseTcState.saveTx()}
 *  @see {@link BaseAction}
 */
public class BeginTxAction implements TxAction {

    private static final Log LOG = LogFactory.getLog(BeginTxAction.class);

    @Override
    public void handle(Object... paras) throws Exception {

        // Runs before any xid is generated, so a rejected nesting leaves nothing persisted.
        txNestCheck();
        TcState notFoundState = new NotFoundState();
        String xid = XIDGenerator.getXIDGenerator().generate();
        if(!StringUtils.isEmpty(xid))
        {
            // Set before saveTx, which takes no arguments, so the new xid is already in context
            // when the transaction is saved.
            TcContext.getOrCreate().setXid(xid);
            notFoundState.saveTx();     //保存分布式事务
            // The type is read from TcContext as a string and parsed; a non-numeric value throws
            // NumberFormatException after the row has been saved.
            int dtxType = Integer.parseInt(TcContext.get().getTxType());
            KdtxRequestContext.get().setXid(xid);
            KdtxRequestContext.get().setDtxType(dtxType);
            // The push raises the stack size by one, which the nesting check here and the depth-1
            // test in the commit path both count.
            KdtxRequestContext.get().pushXidStack(xid);
        } else {
            throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
        }
    }

    /**
     * A branch id on the request context means this begin runs inside a branch of another
     * transaction; a top-level begin skips all of these checks.
     */
    private void txNestCheck()
    {
        //1.检查事务嵌套层数
        if(KdtxRequestContext.get().getBranchId() != null)
        {
            // For example, with two open levels and a configured limit of 2, the next level is 3
            // and the begin fails with DTX_NEST_LEVEL_TOO_MUCH.
            int nextNestSize = getNestTxSize() + 1;
            AssertUtils.assertTrueAndLog(nextNestSize<= TransCoordinatorConfig.getTransactionLevel(), "KdtxMonitorLog nest level is too much,support " + TransCoordinatorConfig.getTransactionLevel() + " level but found " + nextNestSize, new TxBeginException(DtxErrorCodeConstants.DTX_NEST_LEVEL_TOO_MUCH));
            //2.检查事务嵌套支持的类型
            int curTxType = Integer.parseInt(TcContext.get().getTxType());

            // The parent transaction is found through the enclosing branch id, and its xid is
            // recorded as the parent of the new one.
            TxInfo parentTxInfo = BranchDao.getTxInfoByBranchId(KdtxRequestContext.get().getBranchId());
            AssertUtils.assertTrueAndLog(parentTxInfo != null, "KdtxMonitorLog can't find tx by parent branch id " + KdtxRequestContext.get().getBranchId(), new TxBeginException(DtxErrorCodeConstants.BRANCH_ID_NOT_MATCH_TRANSACTION));

            TcContext.getOrCreate().setParentXid(parentTxInfo.getFxid());

            int parentTxType = parentTxInfo.getFtxType();
            //NOT TCC NOT TCC
            AssertUtils.assertTrueAndLog(curTxType != DtxType.TCC.getCode() && parentTxType != DtxType.TCC.getCode(), "KdtxMonitorLog nesting is not supported,parent branch_id=" + KdtxRequestContext.get().getBranchId(), new TxBeginException(DtxErrorCodeConstants.NOT_SUPPORT_NEST_TCC));
        }
    }


}
