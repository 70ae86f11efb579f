/*
 * Builds Invoker lambdas that forward a branch call to the DtxBranchDispatchService registered
 * under the app id in the call's parameters. The service is looked up again on each call, so which
 * service is used depends on the registry at call time.
 */
package kd.bos.kdtx.common.invoke.factory;

import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.InvokeType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.common.service.DtxBranchDispatchService;
import kd.bos.service.register.ServiceRegister;

/**
 * Invokers that call a branch's participant: the DtxBranchDispatchService provided by the app the
 * branch names.
 */
public class InvokerFactory {

    public interface Invoker {
        DtxResponse doInvoke(DtxParas paras) throws Exception;
    }

    public static Invoker getTCCInvoker(InvokeType invokeType) {
        return paras -> {
            DtxBranchDispatchService service = ServiceRegister.lookup(DtxBranchDispatchService.class.getSimpleName(), paras.getAppId());
            if (service == null) {
                throw new KdtxException("no branch dispatch service for app " + paras.getAppId());
            }
            // Any invoke type other than BRANCH_COMMIT, including a null one, goes to rollback.
            return invokeType == InvokeType.BRANCH_COMMIT ? service.commit(paras) : service.rollback(paras);
        };
    }
}
