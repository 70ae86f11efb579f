/*
 * Sends transaction commits ("actions") and tasks to background pools. Each kind has two pools: a
 * plain ThreadPoolExecutor and a resource-balancer KDThreadPoolExecutor.
 * Configs.isKdtxResourceBalanceEnable() picks one on every call. Actions are wrapped in
 * AsyncRunnable and tasks in ActionRunnable; both carry the caller's contexts and trace id to the
 * worker. The plain pools use bounded queues with DiscardPolicy, so a submission to a saturated
 * pool is dropped without an error reaching the caller.
 */
package kd.bos.kdtx.server.async;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.exception.ExceptionLogger;
import kd.bos.kdtx.server.config.TransCoordinatorConfig;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.resource.balancer.Configs;
import kd.bos.resource.balancer.KDThreadPoolFactory;
import kd.bos.resource.balancer.allocator.threadpool.DiscardPolicyRejectedHandler;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolEnum;
import kd.bos.resource.balancer.allocator.threadpool.KDThreadPoolExecutor;
import kd.bos.thread.ThreadLifeCycleManager;

public class AsyncServiceImpl {

    private static final Log LOG = LogFactory.getLog(AsyncServiceImpl.class);

    public static final String ACTION_THREAD_POOL_NAME = "kdtx-commit-pool";

    public static final String TASK_THREAD_POOL_NAME = "kdtx-task-pool";

    /**
     * Plain pool for actions, sized from the commit thread settings and created in the static
     * block.
     */
    private static ExecutorService actionExecutorService;

    /**
     * Plain pool for tasks, sized from the task thread settings.
     */
    private static ExecutorService taskExecutorService;

    /**
     * 资源接管时TX线程池
     */
    private static KDThreadPoolExecutor resourceBalanceActionExecutor;

    /**
     * 资源接管时TASK线程池
     */
    private static KDThreadPoolExecutor resourceBalanceTaskExecutor;

    static {
        // If any step throws, the exception is only logged, and every pool assigned after that
        // step stays null.
        try {
            int core = TransCoordinatorConfig.getCommitThreadCoreNum();
            int max = TransCoordinatorConfig.getCommitThreadMaxNum();
            // ThreadPoolExecutor rejects a max below core, so max is raised to core. For example,
            // core 8 and max 4 become 8 and 8.
            if (core > max) {
                max = core;
            }
            // Because the queue is bounded, threads above core start only once the queue is full.
            // Threads above core are released after 60 idle seconds. With the queue full and all
            // max threads busy, DiscardPolicy drops the task silently.
            actionExecutorService = new ThreadPoolExecutor(core, max,
                    60L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(TransCoordinatorConfig.getCommitThreadQueueSize()),
                    new AsyncThreadFactory(ACTION_THREAD_POOL_NAME),
                    new ThreadPoolExecutor.DiscardPolicy());
            // 初始化资源接管时的TX线程池
            resourceBalanceActionExecutor = KDThreadPoolFactory.getOrCreate(
                    KDThreadPoolEnum.KDTX_COMMIT.getResourceName(),
                    core,
                    max);
            // The balancer pool gets a discarding rejection handler, matching the DiscardPolicy
            // used by the plain pool.
            resourceBalanceActionExecutor.setRejectedExecutionHandler(new DiscardPolicyRejectedHandler());

            // The core and max variables are reused for the task pools and clamped by the same
            // rule.
            core = TransCoordinatorConfig.getTaskThreadCoreNum();
            max = TransCoordinatorConfig.getTaskThreadMaxNum();
            if (core > max) {
                max = core;
            }
            taskExecutorService = new ThreadPoolExecutor(core, max,
                    60L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(TransCoordinatorConfig.getTaskThreadQueueSize()),
                    new AsyncThreadFactory(TASK_THREAD_POOL_NAME),
                    new ThreadPoolExecutor.DiscardPolicy());
            // 初始化资源接管时的TASK线程池
            resourceBalanceTaskExecutor = KDThreadPoolFactory.getOrCreate(
                    KDThreadPoolEnum.KDTX_TASK.getResourceName(),
                    core,
                    max);
            resourceBalanceTaskExecutor.setRejectedExecutionHandler(new DiscardPolicyRejectedHandler());
        } catch (Exception e) {
            LOG.error("异步处理提交的服务执行静态代码块异常", e);
        }
    }

    /**
     * The flag is read on every call, so changing it moves later submissions to the other pool.
     * The contexts and trace id are read on the calling thread.
     */
    public static void executeAction(AsyncHandler asyncHandler) {
        if (Configs.isKdtxResourceBalanceEnable()) {
            // This branch submits the AsyncRunnable directly, without
            // ThreadLifeCycleManager.wrapRunnable.
            resourceBalanceActionExecutor.execute(new AsyncRunnable(TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {
                @Override
                protected void execute() {
                    try {
                        asyncHandler.handle();
                    } catch (Exception e) {
                        // Failures are logged under ActionAsyncServiceImpl's class.
                        // TcContext.get() here reads the context that AsyncRunnable installed on
                        // this worker.
                        ExceptionLogger.error(ActionAsyncServiceImpl.class,
                                "AsyncServiceImpl.executeAction: KdtxMonitorLog start async execute {} fail {}",
                                TcContext.get().getActionType().getName(), e.getMessage());
                    }
                }
            });
        } else {
            // Only the plain-pool branch wraps the runnable with ThreadLifeCycleManager.
            actionExecutorService.execute(ThreadLifeCycleManager.wrapRunnable(new AsyncRunnable(
                    TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {
                @Override
                protected void execute() {
                    try {
                        asyncHandler.handle();
                    } catch (Exception e) {
                        ExceptionLogger.error(ActionAsyncServiceImpl.class,
                                "AsyncServiceImpl.executeAction: KdtxMonitorLog start async execute {} fail {}",
                                TcContext.get().getActionType().getName(), e.getMessage());
                    }
                }
            }));
        }
    }

    /**
     * Task variant; it uses ActionRunnable without a latch, which copies the contexts at
     * submission, so later changes on the submitting thread do not reach the task.
     */
    public static void executeTask(AsyncHandler asyncHandler) {
        // Resource-balancer branch for tasks. As with actions, it submits without wrapRunnable.
        if (Configs.isKdtxResourceBalanceEnable()) {
            resourceBalanceTaskExecutor.execute(new ActionRunnable(
                    TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {
                @Override
                protected void execute() {
                    try {
                        asyncHandler.handle();
                    } catch (Exception e) {
                        ExceptionLogger.error(ActionAsyncServiceImpl.class,
                                "AsyncServiceImpl.executeTask: KdtxMonitorLog start async execute {} fail {}",
                                TcContext.get().getActionType().getName(), e.getMessage());
                    }
                }
            });
        } else {
            // The plain task pool gets the wrapped runnable and the same discard-on-saturation
            // behavior as the action pool.
            taskExecutorService.execute(ThreadLifeCycleManager.wrapRunnable(new ActionRunnable(
                    TcContext.get(), KdtxRequestContext.get(), RequestContext.get().getTraceId()) {
                @Override
                protected void execute() {
                    try {
                        asyncHandler.handle();
                    } catch (Exception e) {
                        ExceptionLogger.error(ActionAsyncServiceImpl.class,
                                "AsyncServiceImpl.executeTask: KdtxMonitorLog start async execute {} fail {}",
                                TcContext.get().getActionType().getName(), e.getMessage());
                    }
                }
            }));
        }
    }

    /**
     * Names threads as prefix plus counter. Because poolNumber is static, the static block's two
     * factories get 1 and 2, giving "kdtx-commit-pool1-thread-1" and "kdtx-task-pool2-thread-1".
     */
    private static class AsyncThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        AsyncThreadFactory(String name) {
            // Uses the security manager's thread group when one is installed, and otherwise the
            // group of the thread running the static initializer.
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = name + poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the JVM default in place.
            Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            // New threads inherit daemon status and priority from the creating thread. These
            // checks force non-daemon, normal-priority workers whatever thread creates them.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /**
     * Work to run on a pool. The runnable catches and logs anything it throws.
     */
    public interface AsyncHandler {
        void handle() throws Exception;
    }


}
