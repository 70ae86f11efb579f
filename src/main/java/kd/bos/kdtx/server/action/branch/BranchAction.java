/*
 * Contract for actions that the coordinator runs for a single branch; each receives the branch
 * parameters and inherits the shared state lookups.
 */
package kd.bos.kdtx.server.action.branch;

import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.server.action.BaseAction;

public interface BranchAction extends BaseAction {

    /**
     * 下层事务动作处理
     * @param branchActionParam 方法参数
     * @throws Exception
     */
    void handle(BranchActionParam branchActionParam) throws Exception;

}
