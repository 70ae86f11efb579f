/*
 * Stand-in for the host platform's distributed transaction request context, which the platform's RPC
 * carries from the caller: the xid, branch id and type, the stack of xids begun in this request and
 * those already dealt with (committed or rolled back), held per thread.
 */
package kd.bos.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

public class KdtxRequestContext {
    private static final ThreadLocal<KdtxRequestContext> CURRENT = new ThreadLocal<>();

    private String xid;
    private String branchId;
    private int dtxType;
    private Deque<String> xidStack = new ArrayDeque<>();
    private Set<String> dealtXids = new LinkedHashSet<>();

    public static KdtxRequestContext get() {
        KdtxRequestContext krc = CURRENT.get();
        if (krc == null) {
            krc = new KdtxRequestContext();
            CURRENT.set(krc);
        }
        return krc;
    }

    public static void set(KdtxRequestContext krc) {
        CURRENT.set(krc);
    }

    public static KdtxRequestContext copy(KdtxRequestContext krc) {
        KdtxRequestContext copy = new KdtxRequestContext();
        if (krc != null) {
            copy.xid = krc.xid;
            copy.branchId = krc.branchId;
            copy.dtxType = krc.dtxType;
            copy.xidStack = new ArrayDeque<>(krc.xidStack);
            copy.dealtXids = new LinkedHashSet<>(krc.dealtXids);
        }
        return copy;
    }

    public static KdtxRequestContext copyAndSet(KdtxRequestContext krc) {
        KdtxRequestContext copy = copy(krc);
        set(copy);
        return copy;
    }

    /** Marks a begun xid of this request as dealt with, so it no longer counts as open. */
    public static void popDealedTx(String xid) {
        KdtxRequestContext krc = get();
        if (krc.xidStack.contains(xid)) {
            krc.dealtXids.add(xid);
        }
    }

    public void pushXidStack(String xid) {
        xidStack.push(xid);
    }

    public int getXidStackSize() {
        return xidStack.size();
    }

    public int getWaitCommitStackSize() {
        return dealtXids.size();
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public int getDtxType() {
        return dtxType;
    }

    public void setDtxType(int dtxType) {
        this.dtxType = dtxType;
    }
}
