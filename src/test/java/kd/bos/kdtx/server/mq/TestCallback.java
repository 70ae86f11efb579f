package kd.bos.kdtx.server.mq;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.kdtx.common.invoke.DtxResult;

/**
 * An app's callback classes: each records the xid it was called back for; an xid starting with
 * "fail" makes it throw.
 */
public class TestCallback {

    /**
     * Shared by all instances and written from consumer threads, hence a copy-on-write list.
     */
    public static final List<String> CALLED = new CopyOnWriteArrayList<>();

    public void callback(DtxResult result) {
        if (result.getXid().startsWith("fail")) {
            throw new IllegalStateException("callback refuses " + result.getXid());
        }
        CALLED.add("top:" + result.getXid());
    }

    /**
     * A non-static inner class: creating it needs an enclosing TestCallback instance, unlike the
     * top-level class.
     */
    public class Inner {
        public void callback(DtxResult result) {
            CALLED.add("inner:" + result.getXid());
        }
    }
}
