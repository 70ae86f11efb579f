/*
 * Tests AlarmUtils alarm, warning and notice messages sent through the message center for
 * transactions of a scene. txOfScene sets the scene's alarm type and notice flag, adds its alarm
 * users and begins a transaction, returning the xid; sentFor picks the sent messages whose content
 * contains that xid. The creator is the user id put in the request context before each transaction
 * begins, and the tests check that it joins the recipients.
 */
package kd.bos.kdtx.server.monitor.alarm;

import static kd.bos.kdtx.server.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.server.TestSupport;
import kd.bos.kdtx.server.service.impl.TxDispatchServiceImpl;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class AlarmUtilsTest {

    private long creator;

    @BeforeEach
    void newRequest() {
        TestSupport.newRequest();
        // nanoTime gives a creator id that differs between tests, so recipient lists don't mix.
        creator = System.nanoTime();
        RequestContext.get().setUserId(String.valueOf(creator));
    }

    /** Begins a transaction of a new scene with the alarm channel, notice flag and alarm users. */
    private String txOfScene(String alarmType, String noticeOperator, long... users) throws Exception {
        String scene = TestSupport.insertScene(null);
        sql("UPDATE t_cbs_dtx_tx_scenes SET falarm_type = ?, fnotice_operator = ? WHERE fcode = ?", alarmType, noticeOperator, scene);
        for (long user : users) {
            // Alarm user rows are keyed by the scene's fid, looked up from its code.
            sql("INSERT INTO t_cbs_dtx_alarm_user(fid, fbasedataid) VALUES ((SELECT fid FROM t_cbs_dtx_tx_scenes WHERE fcode = ?), ?)", scene, user);
        }
        // begin puts the new xid into KdtxRequestContext, read on the next line.
        new TxDispatchServiceImpl().begin(scene, "1", null, false, null);
        return KdtxRequestContext.get().getXid();
    }

    private static List<MessageInfo> sentFor(String xid) {
        // Filtering on the xid keeps other transactions' messages out of the result.
        return MessageCenterServiceHelper.getSentMessages().stream()
                .filter(m -> m.getMessageContent().toString().contains(xid)).collect(Collectors.toList());
    }

    @Test
    void anAlarmGoesToTheScenesUsersAndTheCreatorThroughTheMessageCenter() throws Exception {
        long user = System.nanoTime();
        // Alarm type sms with notice flag 1: the message goes to the scene user and then the
        // creator, and its notify type adds sms to mcenter.
        String xid = txOfScene("sms", "1", user);

        AlarmUtils.sendAlarmMessage(xid, "Payment", AlarmUtils.ACTION_COMMIT);

        MessageInfo message = sentFor(xid).get(0);
        assertEquals("alarm", message.getType());
        assertEquals("Distributed transaction alarm", message.getMessageTitle().toString());
        assertEquals("Cluster default: transaction " + xid + " of scene Payment failed to commit and needs handling.",
                message.getMessageContent().toString());
        assertEquals(List.of(user, creator), message.getUserIds());
        assertEquals("mcenter,sms", message.getNotifyType());
        assertEquals("biz_scenes", message.getEntityNumber());
        assertEquals("kdtx-server", message.getTag());
        assertEquals("systempubacc", message.getPubaccNumber());
    }

    @Test
    void warningsAndNoticesCarryTheirActionsTexts() throws Exception {
        String xid = txOfScene(null, "0", System.nanoTime());
        // The commit retry maximum set here appears in the warning text as 3; the rollback warning
        // below has no such property and shows 5.
        System.setProperty("kdtx.commit.retryMax", "3");
        try {
            AlarmUtils.sendWarnMessage(xid, "Payment", AlarmUtils.ACTION_COMMIT);
        } finally {
            System.clearProperty("kdtx.commit.retryMax");
        }
        AlarmUtils.sendWarnMessage(xid, "Payment", AlarmUtils.ACTION_ROLLBACK);
        AlarmUtils.sendNoticeMessage(xid, "Payment", AlarmUtils.ACTION_ROLLBACK);

        List<MessageInfo> sent = sentFor(xid);
        assertEquals(List.of("warning", "warning", "message"), sent.stream().map(MessageInfo::getType).collect(Collectors.toList()));
        assertTrue(sent.get(0).getMessageContent().toString().contains("fails to commit after 3 retries"));
        assertTrue(sent.get(1).getMessageContent().toString().contains("fails to roll back after 5 retries"));
        assertTrue(sent.get(2).getMessageContent().toString().contains("was rolled back by a retry"));
        // Without an alarm type the message goes through mcenter alone.
        assertEquals("mcenter", sent.get(0).getNotifyType());
    }

    @Test
    void usersPastTheLimitTransactionsWithoutUsersAndDisabledAlarmsGetNothing() throws Exception {
        long user = System.nanoTime();
        String limited = txOfScene(null, "0", user);
        // With a user limit of 1, the second identical alarm is not sent, leaving one message.
        System.setProperty("kdtx.alarm.user.limit", "1");
        try {
            AlarmUtils.sendAlarmMessage(limited, "Payment", AlarmUtils.ACTION_ROLLBACK);
            AlarmUtils.sendAlarmMessage(limited, "Payment", AlarmUtils.ACTION_ROLLBACK);
        } finally {
            System.clearProperty("kdtx.alarm.user.limit");
        }
        assertEquals(1, sentFor(limited).size());

        // A scene with no alarm users gets no message at all.
        String noUsers = txOfScene(null, "0");
        AlarmUtils.sendAlarmMessage(noUsers, "Payment", AlarmUtils.ACTION_ROLLBACK);
        assertEquals(0, sentFor(noUsers).size());

        // The notice flag is on, but the property turning alarm messages off stops the send.
        String disabled = txOfScene(null, "1", System.nanoTime());
        System.setProperty("kdtx.alarm.message.enable", "false");
        try {
            AlarmUtils.sendAlarmMessage(disabled, "Payment", AlarmUtils.ACTION_ROLLBACK);
        } finally {
            System.clearProperty("kdtx.alarm.message.enable");
        }
        assertEquals(0, sentFor(disabled).size());
    }
}
