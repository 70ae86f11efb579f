package kd.bos.kdtx.server.action.tx;

import kd.bos.kdtx.server.action.BaseAction;

/**
 * An action on the global transaction as a whole, such as begin, commit or rollback.
 */
public interface TxAction extends BaseAction{


    /**
     * 事务动作
     * @param paras 相关参数
     * @throws Exception
     */
    void handle(Object... paras) throws Exception;

}
