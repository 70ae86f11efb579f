/*
 * Consumes branch-transaction messages: each body is a DtxParas whose ids and flags are copied
 * into the thread-bound KdtxRequestContext, TcContext and DtxContext before the coordinator acts
 * on the branch. The branch is registered unless BranchDao already has it. Once the registered
 * count equals totalBranch and the transaction is not yet committed, a whole-transaction commit is
 * issued. The branch commit then runs unless it is already recorded. Because each step checks the
 * DAO first, a redelivered message repeats only unfinished steps. The message is acked only on
 * success, and both TcContext and DtxContext are cleared in finally.
 */
package kd.bos.kdtx.server.mq;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.dao.BranchDao;
import kd.bos.kdtx.server.log.TCCDBLogger;
import kd.bos.kdtx.server.service.TransCoordinatorService;
import kd.bos.kdtx.server.service.impl.TransCoordinatorServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 子事务消息消费者
 *          
 */
public class BranchConsumer implements MessageConsumer {
	private static final Log logger = LogFactory.getLog(BranchConsumer.class);
	TransCoordinatorService transCoordinatorService = new TransCoordinatorServiceImpl();


	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker)  {

		try {
			DtxParas dtxParas = (DtxParas)body;
			String xid = dtxParas.getXid();
			KdtxRequestContext.get().setXid(xid);
			String branchId = dtxParas.getBranchId();
			KdtxRequestContext.get().setBranchId(branchId);
			// The context values are set before branchRegistry so that the coordinator calls run
			// with this message's xid, retry flag and transaction type on the current thread.
			TcContext.getOrCreate().setRunMqModel(true);
			DtxContext.setRunMqModel(true);
			TcContext.getOrCreate().setXid(xid);
			TcContext.getOrCreate().setTaskRetry(dtxParas.isTaskRetry());
			TcContext.getOrCreate().setTxType(dtxParas.getTxType());//此处设置事务的类型
			BranchActionParam branchActionParam = assembleParam(dtxParas);
			branchRegistry(branchActionParam,xid,dtxParas.getTotalBranch(),dtxParas.getSeq());

			// The transaction type is stored as a string; a non-numeric value throws here and the
			// message is denied or discarded.
			KdtxRequestContext.get().setDtxType(Integer.parseInt(TcContext.get().getTxType()));
			KdtxRequestContext.get().pushXidStack(xid);
			branchCommit(branchActionParam,xid,dtxParas.getSeq());
			//只有确认消息无异常才执行ack
			acker.ack(messageId);
		} catch (Exception e) {
			// 消费异常：已重发过的消息丢弃，否则拒绝
			logger.error("BranchConsumer onMessage error -- messageId: " + messageId + " resend: " + resend, e);
			// A failed first delivery is denied; a failed redelivery is discarded instead of being
			// denied again.
			if(resend)
				acker.discard(messageId);
			else
				acker.deny(messageId);
		}finally {
			TcContext.remove();
			DtxContext.remove();
		}
	}

	private BranchActionParam assembleParam(DtxParas dtxParas){
		BranchActionParam param = new BranchActionParam();
		param.setResource(dtxParas.getResource());
		param.setTxCode(dtxParas.getSceneCode());
		param.setBranchCode(dtxParas.getBranchCode());
		param.setSeq(dtxParas.getSeq());
		param.setBizId(dtxParas.getBizId());
		param.setParasBytes(dtxParas.getParasBytes());
		dtxParas.setParasBytes(null);	// param里有了paras的byte就不需要dtxParas里面的了
		// The paras JSON is built only after the bytes are cleared, so they are not serialized a
		// second time inside it.
		param.setParas(JsonUtils.getParasStr(dtxParas));
		param.setLocalStatus(dtxParas.getLocalStatus());
		return param;
	}

	private void branchRegistry(BranchActionParam branchActionParam, String xid, int totalBranch, long seq) throws Exception {
		//子事务注册
		if(!BranchDao.registered(xid, seq)) {
			transCoordinatorService.proxyHandleBranch(ActionType.BRANCH_REGISTER, branchActionParam);
		}
		// Example: with totalBranch 3, the messages for the first two branches leave a count of 2.
		// The third makes the count 3 and issues TX_COMMIT with no param, and hasTxCommited stops
		// any later message from repeating it.
		if(totalBranch == BranchDao.getCount(xid) && !TCCDBLogger.hasTxCommited(xid)){
			transCoordinatorService.proxyHandleTx(ActionType.TX_COMMIT, null);
		}
	}

	private void branchCommit(BranchActionParam branchActionParam, String xid, long seq) throws Exception {
		if(!BranchDao.committed(xid, seq)) {
			transCoordinatorService.proxyHandleBranch(ActionType.BRANCH_COMMIT, branchActionParam);
		}
	}
}
