package kd.bos.kdtx.server.tx;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * 在单独开启的新事务中执行写操作
 */
public class MultiDBWriteHandler {

    public interface TxHandler<T> {
        T updateDb();
    }

    public static <T> T execute(TxHandler<T> txHandler) {
        // requiresNew suspends any caller transaction, so this write commits or rolls back on its
        // own.
        TXHandle required = TX.requiresNew();
        Throwable ex = null;
        try {
            return txHandler.updateDb();
        } catch (Throwable e) {
            ex = e;
            throw e;
        } finally {
            // Closing the handle ends the new transaction; a close failure after an error is
            // attached as suppressed so the original error is rethrown.
            if (required != null) {
                if (ex != null)
                    try {
                        required.close();
                    } catch (Throwable exx) {
                        ex.addSuppressed(exx);
                    } else {
                    required.close();
                }
            }
        }
    }
}
