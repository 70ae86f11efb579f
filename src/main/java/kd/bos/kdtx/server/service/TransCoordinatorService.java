package kd.bos.kdtx.server.service;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.TxActionParam;

/**
 * The proxy methods wrap the handle methods with context setup and action logging; the handle
 * methods do the work itself.
 */
public interface TransCoordinatorService {

    /**
     * 代理方式调用事务控制服务-事务级，调用实际的处理方法
     * @param actionType
     * @param param
     * @throws Exception
     */
    void proxyHandleTx(ActionType actionType, TxActionParam param) throws Exception;

    /**
     * 事务级调用实际处理方法
     * @param actionType
     * @param param
     * @throws Exception
     */
    void handleTx(ActionType actionType, TxActionParam param) throws Exception;

    /**
     * 代理方式调用事务控制服务-分支级，调用实际的处理方法
     * @param actionType
     * @param param
     * @throws Exception
     */
    void proxyHandleBranch(ActionType actionType, BranchActionParam param) throws Exception;

    /**
     * 分支级调用实际处理方法
     * @param actionType
     * @param param
     * @throws Exception
     */
    void handleBranch(ActionType actionType, BranchActionParam param) throws Exception;

    /**
     * Shared guard for all four entry points; a null action type fails with a KdtxException before
     * any work.
     */
    default void assertActionTypeNotNull(ActionType actionType) {
        if(actionType == null) {
            throw new KdtxException("action type can not be null");
        }
    }

}
