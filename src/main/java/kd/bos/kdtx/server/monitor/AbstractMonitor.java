/*
 * Base class holding a transaction id and message that subclasses set through setters.
 */
package kd.bos.kdtx.server.monitor;

public abstract class AbstractMonitor {
    protected long xid  = 0L;
    protected String message  = "";

    public void setXid(final long xid) {
        this.xid = xid;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
