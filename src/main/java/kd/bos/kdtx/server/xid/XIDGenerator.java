/*
 * Hands out global transaction XIDs through one shared instance, which passes each request to its
 * strategy: always the default one.
 */
package kd.bos.kdtx.server.xid;

import kd.bos.kdtx.server.xid.strategy.DefaultXIDGenerateStrategy;
import kd.bos.kdtx.server.xid.strategy.XIDGenerateStrategy;

/**
 * 根据生成策略生成全局事务XID
 */
public class XIDGenerator {
    private XIDGenerateStrategy xidGenerateStrategy = new DefaultXIDGenerateStrategy();

    /**
     * The JVM initializes this class on the first getXIDGenerator call, so creation is lazy and
     * thread-safe.
     */
    private static class Holder {
        private static XIDGenerator xidGenerator = new XIDGenerator();
    }

    private XIDGenerator(){}

    public static XIDGenerator getXIDGenerator() {
        return Holder.xidGenerator;
    }

    public String generate() {
        return xidGenerateStrategy.generate();
    }

}
