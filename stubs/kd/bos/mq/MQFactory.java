/*
 * Stand-in for the host platform's MQ: an in-process broker. register reads an MQConfig's XML
 * (root/region/queue[name, appid]/consumer[class, concurrency]) and creates each consumer class with
 * that many threads. A simple publisher delivers a copy of the message to every consumer of its
 * queue; a partition publisher only to consumers whose queue appid equals the app id published with.
 * ack ends a message, deny redelivers it once with resend=true, discard drops it.
 */
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.mq.support.partition.MQConfig;
import kd.bos.mq.support.partition.PartitionStrategy;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final List<String> outcomes = new CopyOnWriteArrayList<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public void register(MQConfig config) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(config.generateConfig().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList regions = root.getElementsByTagName("region");
            for (int r = 0; r < regions.getLength(); r++) {
                Element region = (Element) regions.item(r);
                NodeList queues = region.getElementsByTagName("queue");
                for (int q = 0; q < queues.getLength(); q++) {
                    Element queue = (Element) queues.item(q);
                    NodeList consumers = queue.getElementsByTagName("consumer");
                    for (int c = 0; c < consumers.getLength(); c++) {
                        Element consumer = (Element) consumers.item(c);
                        subscriptions.add(new Subscription(region.getAttribute("name"), queue.getAttribute("name"),
                                queue.getAttribute("appid"),
                                (MessageConsumer) Class.forName(consumer.getAttribute("class")).getDeclaredConstructor().newInstance(),
                                Executors.newFixedThreadPool(Integer.parseInt(consumer.getAttribute("concurrency")), task -> {
                                    Thread thread = new Thread(task, "mq-" + queue.getAttribute("name"));
                                    thread.setDaemon(true);
                                    return thread;
                                })));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("bad mq config: " + e.getMessage(), e);
        }
    }

    /** The consumer instances registered for a queue under the app id its config declares. */
    public List<MessageConsumer> getConsumers(String region, String queue, String appId) {
        return subscriptions.stream().filter(s -> s.region.equals(region) && s.queue.equals(queue) && s.appId.equals(appId)).map(s -> s.consumer).toList();
    }

    /** How each delivery ended, in order: "ack", "deny" or "discard" with the message id. */
    public List<String> getOutcomes() {
        return outcomes;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new Publisher(region, queue, false);
    }

    public MessagePublisher createPartitionPublisher(String region, String queue, PartitionStrategy strategy) {
        return new Publisher(region, queue, true);
    }

    private static byte[] serialize(Object message) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
            out.flush();
            return bytes.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException("message is not serializable: " + e.getMessage(), e);
        }
    }

    private void deliver(Subscription subscription, byte[] body, String messageId, boolean resend) {
        subscription.executor.execute(() -> {
            Object message;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
                message = in.readObject();
            } catch (Exception e) {
                outcomes.add("discard:" + messageId);
                return;
            }
            subscription.consumer.onMessage(message, messageId, resend, new MessageAcker() {
                @Override
                public void ack(String id) {
                    outcomes.add("ack:" + id);
                }

                @Override
                public void deny(String id) {
                    outcomes.add("deny:" + id);
                    if (!resend) {
                        deliver(subscription, body, id, true);
                    }
                }

                @Override
                public void discard(String id) {
                    outcomes.add("discard:" + id);
                }
            });
        });
    }

    private record Subscription(String region, String queue, String appId, MessageConsumer consumer, ExecutorService executor) {
    }

    private class Publisher implements MessagePublisher {
        private final String region;
        private final String queue;
        private final boolean partition;

        Publisher(String region, String queue, boolean partition) {
            this.region = region;
            this.queue = queue;
            this.partition = partition;
        }

        @Override
        public void publish(Object message, String appId) {
            byte[] body = serialize(message);
            for (Subscription s : subscriptions) {
                if (s.region.equals(region) && s.queue.equals(queue) && (!partition || s.appId.equals(appId))) {
                    deliver(s, body, UUID.randomUUID().toString(), false);
                }
            }
        }

        @Override
        public void close() {
            // an in-process publisher holds no connection
        }
    }
}
