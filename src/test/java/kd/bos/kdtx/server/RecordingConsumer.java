package kd.bos.kdtx.server;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * An app's consumer that keeps each message it receives and acks it.
 */
public class RecordingConsumer implements MessageConsumer {

    /**
     * Static, so messages from earlier tests stay until the queue is cleared.
     */
    public static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<>();

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        RECEIVED.add(body);
        // Acked only after it is recorded, so no acked message goes unrecorded.
        acker.ack(messageId);
    }
}
