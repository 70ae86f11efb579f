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
        // own when the handle is closed.
        try (TXHandle txHandle = TX.requiresNew()) {
            return txHandler.updateDb();
        }
    }
}
