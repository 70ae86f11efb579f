/* Stand-in for the host platform's MQ partition strategies. */
package kd.bos.mq.support.partition;

public enum PartitionStrategy {
    APP_ID
}
