package kd.bos.kdtx.common.context;

/**
 * Whether the current thread handles a transaction in the MQ model.
 */
public class DtxContext {

    /**
     * A thread that never called set holds null, not false.
     */
    private static final ThreadLocal<Boolean> RUN_MQ_MODEL = new ThreadLocal<>();

    public static void setRunMqModel(boolean runMqModel) {
        // Pooled threads keep this value for their next task unless remove() is called when done.
        RUN_MQ_MODEL.set(runMqModel);
    }

    public static void remove() {
        RUN_MQ_MODEL.remove();
    }
}
