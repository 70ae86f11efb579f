/*
 * Tests that KdtxTaskService.start schedules its tasks only when the system property "kdtx.server"
 * is "true". A status-1 transaction stays untouched after a start without the property, and
 * reaches status 5 after a start with it. All properties set here are cleared in a finally block,
 * because system properties are shared by every test in the JVM.
 */
package kd.bos.kdtx.server.tasks;

import static kd.bos.kdtx.server.TestSupport.await;
import static kd.bos.kdtx.server.TestSupport.insertTx;
import static kd.bos.kdtx.server.TestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.kdtx.server.TestSupport;

class KdtxTaskServiceTest {

    @Test
    void startSchedulesTheTasksOnlyOnTheDtxServer() throws Exception {
        TestSupport.newRequest();
        String xid = insertTx(TestSupport.insertScene(null), 1, 0, 0, null);
        // The sleep makes the transaction older than the zero prepare timeout set below.
        Thread.sleep(5);
        // Key and value pairs: one tenant account, a prepare timeout of 0, a long task delay and
        // the homeless tasks off.
        String[] settings = {"kd.accounts", "t1:100001", "kdtx.prepare.timeout", "0", "kdtx.task.delay", "3600", "kdtx.homeless.on", "false"};
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        try {
            new KdtxTaskService().start();
            Thread.sleep(500);
            // Half a second on, the transaction is still at status 1, so nothing ran.
            assertEquals(1, one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid));

            System.setProperty("kdtx.server", "true");
            new KdtxTaskService().start();
            // On the server the prepare handling rolls the timed-out transaction back to status 5.
            await(() -> Integer.valueOf(5).equals(one("SELECT fstatus FROM t_cbs_dtx_transaction WHERE fxid = ?", xid)));
        } finally {
            System.clearProperty("kdtx.server");
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty(settings[i]);
            }
        }
    }
}
