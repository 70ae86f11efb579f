/*
 * Runs a task on another thread with copies of the submitter's TcContext and KdtxRequestContext,
 * taken at construction. Those copies and any non-empty trace id are installed before execute()
 * runs, and TcContext is removed afterwards.
 */
package kd.bos.kdtx.server.async;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.util.StringUtils;

public abstract class AsyncRunnable implements Runnable {
    private TcContext tcContext;
    private KdtxRequestContext krc;
    private String traceId;

    public AsyncRunnable(TcContext tcContext, KdtxRequestContext krc, String traceId) {
        this.tcContext = TcContext.copy(tcContext);
        this.krc = KdtxRequestContext.copy(krc);
        // An empty trace id leaves the field null, so run() does not overwrite the worker's trace
        // id.
        if (StringUtils.isNotEmpty(traceId)) {
            this.traceId = traceId;
        }
    }

    @Override
    public void run() {
        try {
            TcContext.set(tcContext);
            KdtxRequestContext.set(krc);
            if (StringUtils.isNotEmpty(traceId)) {
                RequestContext.get().setTraceId(traceId);
            }
            execute();
        } finally {
            TcContext.remove();
        }
    }

    protected abstract void execute();

}
