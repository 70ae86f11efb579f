/*
 * Holds the per-thread state of one transaction-coordinator call: retry flags, transaction and
 * branch identifiers, parameters in string and byte form, async and MQ switches, the local result,
 * and parent and cascade links. The static methods bind at most one instance to the current thread
 * through a ThreadLocal. getOrCreate reuses the bound instance or makes and binds a new one, copy
 * builds an unbound field-by-field duplicate, and copyAndSet binds that duplicate. Each instance
 * field is a plain value read and written through its getter and setter, with no checks.
 */
package kd.bos.kdtx.server.context;

import java.util.List;

import kd.bos.kdtx.common.constant.ActionType;

/**
 * ThreadLocal实现可进行存储调度过程中所需数据的上下文环境
 *
 */
public class TcContext {

    /**
     * Each thread has its own slot, so a context is never seen by another thread through it. A
     * thread starts with no context, and get returns null until create, getOrCreate, set or
     * copyAndSet puts one there.
     */
    private static ThreadLocal<TcContext> current = new ThreadLocal<>();

    // 是否是任务中心触发的重试
    private boolean taskRetry;
    // 是否是手工触发的重试
    private boolean manuallyRetry;

    // 是否是手动触发的重试补偿
    private boolean autoManuallyRetry;

    private String xid;

    private String txType;

    private String txCode;

    private String branchCode;
    // 传递db bytes
    private byte[] parasBytes;

    private ActionType actionType;

    private String branchId;

    private String resource;

    // 传递db
    private String paras;

    private String contextBranchSeq;

    private String contextBusinessType;

    private List<String> contextBusinessIds;
    // 是否异步提交
    private boolean asyncCommit;
    // 是否异步回滚
    private boolean asyncRollback;

    // 调用业务侧进行cancel/confirm的id
    private String bizId;

    // 是否以MQ模式运行
    private boolean runMqModel;
    // 本地事务执行结果
    private int localStatus;

    private String dbRoute;

    private String parentBranchId;

    /**
     * This field is boxed, so it stays null until set, unlike the primitive fields, which start at
     * false or 0.
     */
    private Long cascadeSeq;

    private String parentXid;

    /**
     * Reuses the context already bound to this thread and creates and binds a fresh one only when
     * get returns null, so repeated calls on one thread return the same object.
     */
    public static TcContext getOrCreate() {
        TcContext rc = get();
        if (rc == null) {
            rc = create();
        }
        return rc;
    }

    public static TcContext create() {
        return create(true);
    }

    /**
     * With setCurrent false, the new context is only returned and the thread's bound context is
     * left as it was. copy relies on this so that making a duplicate never replaces the caller's
     * context.
     */
    public static TcContext create(boolean setCurrent) {
        TcContext rc = new TcContext();

        if (setCurrent) {
            set(rc);
        }

        return rc;
    }

    public static TcContext get() {
        return current.get();
    }

    public static void set(TcContext rc) {
        current.set(rc);
    }

    /**
     * Copies every field, so a field added to the class has to be added here too, or copies will
     * lose it. A null source gives an empty, unbound context with all fields at their defaults
     * rather than an exception.
     */
    public static TcContext copy(TcContext tc) {
        TcContext copy = create(false);

        if (tc != null) {
            copy.setTaskRetry(tc.taskRetry);
            copy.setManuallyRetry(tc.manuallyRetry);
            copy.setAutoManuallyRetry(tc.autoManuallyRetry);
            copy.setXid(tc.xid);
            copy.setTxType(tc.txType);
            copy.setTxCode(tc.txCode);
            copy.setBranchCode(tc.branchCode);
            copy.setActionType(tc.actionType);
            copy.setBranchId(tc.branchId);
            copy.setResource(tc.resource);
            copy.setParas(tc.paras);
            copy.setContextBranchSeq(tc.contextBranchSeq);
            copy.setContextBusinessType(tc.contextBusinessType);
            // The list, and the byte array below, are passed by reference, so the copy and the
            // source share the same instances and a change to their contents shows in both.
            copy.setContextBusinessIds(tc.contextBusinessIds);
            copy.setAsyncCommit(tc.asyncCommit);
            copy.setAsyncRollback(tc.asyncRollback);
            copy.setBizId(tc.bizId);
            copy.setRunMqModel(tc.runMqModel);
            copy.setParentBranchId(tc.parentBranchId);
            copy.setParentXid(tc.parentXid);
            copy.setCascadeSeq(tc.cascadeSeq);
            copy.setParasBytes(tc.parasBytes);
            copy.setLocalStatus(tc.localStatus);
            copy.setDbRoute(tc.dbRoute);
        }

        return copy;
    }

    /**
     * Replaces whatever context this thread had with the copy. The replaced context is not
     * restored later, so a caller that needs it back must keep a reference and set it again.
     */
    public static TcContext copyAndSet(TcContext tc) {
        TcContext copy = copy(tc);
        set(copy);
        return copy;
    }

    /**
     * Clears this thread's slot. On pooled threads, skipping this leaves the previous call's
     * context visible to the next task that calls get or getOrCreate.
     */
    public static void remove() {
        current.remove();
    }

    /**
     * True when either the task-center flag or the manual flag is set. autoManuallyRetry does not
     * count, so a context with only that flag set reports false.
     */
    public boolean isRetry() {
        return isTaskRetry() || isManuallyRetry();
    }

    public boolean isTaskRetry() {
        return this.taskRetry;
    }

    public void setTaskRetry(boolean taskRetry) {
        this.taskRetry = taskRetry;
    }

    public boolean isManuallyRetry() {
        return this.manuallyRetry;
    }

    public void setManuallyRetry(boolean manuallyRetry) {
        this.manuallyRetry = manuallyRetry;
    }

    public boolean isAutoManuallyRetry() {
        return autoManuallyRetry;
    }

    public void setAutoManuallyRetry(boolean autoManuallyRetry) {
        this.autoManuallyRetry = autoManuallyRetry;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public String getTxCode() {
        return txCode;
    }

    public void setTxCode(String txCode) {
        this.txCode = txCode;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getParas() {
        return paras;
    }

    public void setParas(String paras) {
        this.paras = paras;
    }

    public String getContextBranchSeq() {
        return contextBranchSeq;
    }

    public void setContextBranchSeq(String contextBranchSeq) {
        this.contextBranchSeq = contextBranchSeq;
    }

    public String getContextBusinessType() {
        return contextBusinessType;
    }

    public void setContextBusinessType(String contextBusinessType) {
        this.contextBusinessType = contextBusinessType;
    }

    public List<String> getContextBusinessIds() {
        return contextBusinessIds;
    }

    public void setContextBusinessIds(List<String> contextBusinessIds) {
        this.contextBusinessIds = contextBusinessIds;
    }

    public boolean isAsyncCommit() {
        return asyncCommit;
    }

    public void setAsyncCommit(boolean asyncCommit) {
        this.asyncCommit = asyncCommit;
    }

    public boolean isAsyncRollback() {
        return asyncRollback;
    }

    public void setAsyncRollback(boolean asyncRollback) {
        this.asyncRollback = asyncRollback;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public boolean isRunMqModel() {
        return runMqModel;
    }

    public void setRunMqModel(boolean runMqModel) {
        this.runMqModel = runMqModel;
    }

    public String getParentBranchId() {
        return parentBranchId;
    }

    public void setParentBranchId(String parentBranchId) {
        this.parentBranchId = parentBranchId;
    }

    public Long getCascadeSeq() {
        return cascadeSeq;
    }

    public void setCascadeSeq(Long cascadeSeq) {
        this.cascadeSeq = cascadeSeq;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public int getLocalStatus() {
        return localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public String getDbRoute() {
        return dbRoute;
    }

    public void setDbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public String getParentXid() {
        return parentXid;
    }

    public void setParentXid(String parentXid) {
        this.parentXid = parentXid;
    }
}
