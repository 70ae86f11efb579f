package kd.bos.kdtx.server.async;

import java.util.concurrent.CountDownLatch;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.util.StringUtils;

/**
 * Carries the submitting thread's contexts into a pool thread. Without a latch they are copied at
 * construction; with one, the submitter waits until the worker has installed them.
 */
public abstract class ActionRunnable implements Runnable {

    private TcContext tcContext;
    private KdtxRequestContext krc;
    private String traceId;
    private CountDownLatch latch;

    public ActionRunnable(TcContext tcContext, KdtxRequestContext krc, String traceId) {
        this.tcContext = TcContext.copy(tcContext);
        this.krc = KdtxRequestContext.copy(krc);
        this.traceId = traceId;
    }

    public ActionRunnable(TcContext tcContext, KdtxRequestContext krc, String traceId, CountDownLatch latch) {
        this.tcContext = tcContext;
        this.krc = krc;
        this.traceId = traceId;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            // Contexts must be set before the latch is released, so the waiting submitter cannot
            // change them underneath the copy.
            TcContext.copyAndSet(tcContext);
            KdtxRequestContext.copyAndSet(krc);
            if (StringUtils.isNotEmpty(traceId)) {
                RequestContext.get().setTraceId(traceId);
            }
            if(latch != null){//用于桥接，async方式处理action
                latch.countDown();
            }
            execute();
        } finally {
            TcContext.remove();
        }
    }

    protected abstract void execute();
}
