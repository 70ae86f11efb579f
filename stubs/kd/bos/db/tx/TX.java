/*
 * Stand-in for the host platform's transactions: the thread's DB calls run on the connection of its
 * innermost open handle.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, null);
            HANDLES.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new IllegalStateException("transaction start failed: " + e.getMessage(), e);
        }
    }

    public static TXHandle required() {
        TXHandle current = HANDLES.get().peek();
        return current == null ? requiresNew() : new TXHandle(current.connection, current);
    }

    /** The connection of the innermost open transaction, or null outside one. */
    public static Connection currentConnection() {
        TXHandle current = HANDLES.get().peek();
        return current == null ? null : current.connection;
    }

    static void pop(TXHandle handle) {
        HANDLES.get().remove(handle);
    }
}
