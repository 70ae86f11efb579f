/*
 * Runs handlers on one shared cached thread pool, each wrapped in an ActionRunnable so the worker
 * sees the caller's TcContext, KdtxRequestContext and trace id. asyncExecute returns at once and
 * hands the worker copies taken at submission. asyncExecuteAfterCopyContext passes the live
 * contexts and blocks until the worker has installed them. A handler's exceptions are logged on
 * the worker and never reach the caller.
 */
package kd.bos.kdtx.server.async;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class ActionAsyncServiceImpl {

    public static final String ACTION_THREAD_POOL_NAME = "kdtx-action-pool";

    /**
     * Built once when the class loads, with core and max sizes from TransCoordinatorConfig; every
     * call in this class submits to this pool.
     */
    private static ExecutorService executorService = ThreadPools.newCachedExecutorService(ACTION_THREAD_POOL_NAME, TransCoordinatorConfig.getThreadCoreNum(), TransCoordinatorConfig.getThreadMaxNum());

    private static final Log LOG = LogFactory.getLog(ActionAsyncServiceImpl.class);

    public static void asyncExecute(AsyncHandler asyncHandler) {

        // The three context arguments are read on the calling thread, and the constructor without
        // a latch copies them before the task is queued.
        executorService.execute(new ActionRunnable(TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {
            @Override
            protected void execute() {
                try {
                    asyncHandler.handle();
                } catch (Exception e) {
                    // TcContext.get() runs on the worker here and reads the context that
                    // ActionRunnable installed before calling execute.
                    ExceptionLogger.error(ActionAsyncServiceImpl.class,
                            "KdtxMonitorLog start async execute {} fail {}", TcContext.get().getActionType().getName(), e.getMessage());
                }
            }
        });
    }

    /**
     * The caller waits only until the worker has installed the contexts, not until the handler
     * finishes, because the latch is counted down before execute() runs.
     */
    public static void asyncExecuteAfterCopyContext(AsyncHandler asyncHandler) {
        CountDownLatch latch = new CountDownLatch(1);
        executorService.execute(new ActionRunnable(TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId(), latch) {
            @Override
            protected void execute() {
                try {
                    asyncHandler.handle();
                } catch (Exception e) {
                    ExceptionLogger.error(ActionAsyncServiceImpl.class,
                            "KdtxMonitorLog start async execute {} fail {}", TcContext.get().getActionType().getName(),e.getMessage());
                }
            }
        });
        try {
            // If the wait is interrupted, the error is logged and the method returns, possibly
            // before the worker has installed the contexts.
            latch.await();
        } catch (InterruptedException e) {
            LOG.error("KdtxMonitorLog asyncExecuteUtilCopyContext error:",e);
        }
    }

    /**
     * Work to run on the pool. Anything it throws is caught and logged by the runnable.
     */
    public interface AsyncHandler {
        void handle() throws Exception;
    }


}
