package kd.bos.kdtx.common.service;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * The service each participant app provides for the coordinator to end its branches.
 */
public interface DtxBranchDispatchService {

    /**
     * Confirms (TCC) or runs (EC) the branch.
     */
    DtxResponse commit(DtxParas paras) throws Exception;

    /**
     * Cancels the branch (TCC).
     */
    DtxResponse rollback(DtxParas paras) throws Exception;
}
