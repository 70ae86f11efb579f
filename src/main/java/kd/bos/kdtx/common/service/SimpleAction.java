package kd.bos.kdtx.common.service;

import java.util.List;
import java.util.Map;

import kd.bos.kdtx.common.DtxParas;

/**
 * An action on the branches of a reliable message (SIMPLEEC) transaction.
 */
public interface SimpleAction {

    /**
     * @param dto      the transaction: xid, serializer, routeKey (its DBRoute) and onlyInvoke
     * @param dtxParas the branches to act on
     */
    void handle(Map<String, Object> dto, List<DtxParas> dtxParas) throws Exception;
}
