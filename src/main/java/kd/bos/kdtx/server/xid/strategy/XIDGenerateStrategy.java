package kd.bos.kdtx.server.xid.strategy;

/**
 * 事务XID生成策略
 */
public interface XIDGenerateStrategy {
    /**
     * 生成XID
     * @return 生成的XID
     */
    String generate();
}
