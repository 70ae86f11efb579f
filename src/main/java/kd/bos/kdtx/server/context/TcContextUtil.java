/*
 * Keeps a process-wide, thread-safe map from xid to TcContext, so one thread can fetch a context
 * that another registered; putIfAbsent keeps the first context for each xid until remove clears
 * it.
 */
package kd.bos.kdtx.server.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcContextUtil {

    private static Map<String, TcContext> tcMap = new ConcurrentHashMap<>(4);

    public static void putTcContext(String xid, TcContext tcContext) {
        tcMap.putIfAbsent(xid, tcContext);
    }

    public static TcContext getTcContext(String xid) {
        return tcMap.get(xid);
    }

    public static void remove(String xid) {
        tcMap.remove(xid);
    }
}
