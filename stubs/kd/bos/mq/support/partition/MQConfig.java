/* Stand-in for the host platform's MQ consumer configuration, given as XML. */
package kd.bos.mq.support.partition;

public interface MQConfig {
    String generateConfig();
}
