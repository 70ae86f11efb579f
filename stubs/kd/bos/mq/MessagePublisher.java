/* Stand-in for the host platform's MQ publisher. */
package kd.bos.mq;

public interface MessagePublisher extends AutoCloseable {
    /** Publishes the message; a partition publisher delivers it only to the queue of the given app. */
    void publish(Object message, String appId);

    @Override
    void close();
}
