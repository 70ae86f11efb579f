/*
 * Returns a platform-generated long ID as a decimal string, wrapping any failure in KdtxException
 * with the cause kept.
 */
package kd.bos.kdtx.server.xid.strategy;

import kd.bos.id.ID;
import kd.bos.kdtx.common.exception.KdtxException;

/**
 * 默认事务XID生成策略
 */
public class DefaultXIDGenerateStrategy implements XIDGenerateStrategy {
    @Override
    public String generate() {
        try {
            return Long.toString(ID.genLongId());
        } catch (Exception e) {
            throw new KdtxException("DefaultXIDGenerate Fail! ", e);
        }
    }

}
